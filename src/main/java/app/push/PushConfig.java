/*
 * Holds the connection settings that PushManager reads when it builds the MQTT client and connect
 * options: broker address, topics, credentials, session mode, keep-alive and an optional last-will
 * message. Fields are public, so direct writes bypass the setters, and some getters fill in
 * defaults when read. The will fields can only be set through setters or direct writes, since
 * neither constructor takes them.
 */
package app.push;

import android.text.TextUtils;

public class PushConfig {
    //server address
    public String host;
    //server port
    public int port;
    //topic
    public String topics[];
    //client id
    public String clientId;
    //username
    public String userName;
    //password
    public String password;
    //is persistent connection
    public boolean persistent;

    public boolean willEnabled;
    public String willPayload;
    public String willTopic;
    public int keepAliveInterval;


    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    /**
     * A zero or negative interval is replaced by 120 and written back to the field, so later reads
     * also return 120; PushManager hands this value to the connect options as the keep-alive in
     * seconds.
     */
    public int getKeepAliveInterval() {
        if (keepAliveInterval <= 0)
            keepAliveInterval = 120;
        return keepAliveInterval;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean hasWill() {
        return willEnabled;
    }

    /**
     * An empty payload falls back to the client ID and stores it, so client ID abc yields the
     * bytes of abc; encoding uses the platform default charset.
     */
    public byte[] getWillPayload() {
        if (TextUtils.isEmpty(willPayload)) {
            willPayload = clientId;
        }
        return willPayload.getBytes();
    }

    /**
     * The fallback topic is returned but not stored, unlike the payload default above.
     */
    public String getWillTopic() {
        if (TextUtils.isEmpty(willTopic)) {
            return "monitor_subject";
        }
        return willTopic;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String[] getTopics() {
        return topics;
    }

    public String getUserName() {
        return userName;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setWillEnabled(boolean willEnabled) {
        this.willEnabled = willEnabled;
    }

    public void setWillPayload(String willPayload) {
        this.willPayload = willPayload;
    }

    public void setWillTopic(String willTopic) {
        this.willTopic = willTopic;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTopics(String topics[]) {
        this.topics = topics;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public PushConfig(String host, int port, String topic[], String clientId, String userName, String password, boolean persistent) {
        super();
        this.host = host;
        this.port = port;
        this.topics = topic;
        this.clientId = clientId;
        this.userName = userName;
        this.password = password;
        this.persistent = persistent;
    }

    /**
     * Wraps the single topic in a one-element array so both constructors fill the same topics
     * field.
     */
    public PushConfig(String host, int port, String topic, String clientId, String userName, String password, boolean persistent) {
        this(host, port, new String[]{topic}, clientId, userName, password, persistent);
    }

}
