/*
 * Manages one shared MQTT connection through static entry points that all route to a lazily
 * created singleton. register validates the config, then registerClient builds the Paho client and
 * options, connects and subscribes, while publish wraps content in a small JSON envelope before
 * sending. As the Paho callback, the singleton filters incoming messages by client ID and hands
 * accepted ones to the listener on the main thread. On connection loss it notifies the listener
 * and starts a scheduler that reconnects and resubscribes until the client is connected again or
 * unregistered, all paths sharing the client, options, config and listener fields.
 */
package app.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushManager implements MqttCallback {

    public static PushManager instance;
    public MqttConnectOptions connectOptions;
    public MqttClient client;
    public PushConfig config;
    public static Context appContext;
    public static final String mqttTag = "itv.mqtt";
    public PushListener listener;

    public String topic;
    public PushMessage lastMessage;
    public PushException connectionError;
    public DeliveryToken deliveryToken;

    public String versionTag = "-ver:2017070601-";
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public ScheduledExecutorService reconnectScheduler = null;

    /**
     * Goes through getInstance, so it creates the singleton if needed, and reports false while no
     * client exists, such as before register or after unregister.
     */
    public static Boolean isConnected() {
        return getInstance().client == null ? false : getInstance().client.isConnected();
    }

    /**
     * Creates the single instance on first use; every static method here reaches the connection
     * through it.
     */
    public static PushManager getInstance() {
        if (PushManager.instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            boolean bool = info != null && info.isConnectedOrConnecting();
            Log.d("CrystalPush", "bool=" + bool);
            return bool;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("CrystalPush", "Exception=" + e.toString());
        }
        return false;
    }

    private void logInfo(String str) {
        Log.i("CrystalPush", str);
    }

    /**
     * Returns 1 when Paho accepts the publish and 0 when there is no client, it is disconnected,
     * or publish throws; messages are never sent retained.
     */
    private int publishMessage(String topic, String message, int qos) {
        if (client == null) {
            return 0;
        } else {
            if (!isConnected()) {
                Log.d(mqttTag, "mqtt connected error");
                return 0;
            }
            try {
                this.client.publish(topic, message.getBytes(), qos, false);
                return 1;
            } catch (MqttPersistenceException e) {
                logInfo(e.getMessage());
                e.printStackTrace();
                return 0;
            } catch (MqttException e) {
                logInfo(e.getMessage());
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Uses QoS 1; see publishWithQos for the payload format.
     */
    public static int publish(String clientId, String topic, String content) {
        return publishWithQos(clientId, topic, content, 1);
    }

    //{"clientid":"", "content":"xx"}
    public static int publishWithQos(String clientId, String topic, String content, int Qos) {
        // content is inserted unquoted, so it must already be valid JSON: an empty clientId with
        // content "hi" (quotes included) gives {"clientid":"*","content":"hi"}, and the * lets
        // every receiver's isForClient accept it.
        content = "{\"" + "clientid" + "\":\"" + (TextUtils.isEmpty(clientId) ? "*" : clientId) + "\",\"content\":" + content + "}";
        return getInstance().publishMessage(topic, content, Qos);
    }

    /**
     * Returns 1 once connect and subscribe finish, or -999 on any exception after clearing client
     * and options; config and listener stay as set.
     */
    private int registerClient(PushConfig config, PushListener listener) {
        logInfo("CrystalPushManager register start" + versionTag);
        int errorCode = 0;
        this.config = config;
        try {
            logInfo("CrystalPushManager register (new MqttClient)");

            this.listener = listener;
            // Host is joined to the port as-is, so any URI scheme Paho needs must already be part
            // of host.
            this.client = new MqttClient(config.getHost() + ":" + config.getPort(), config.getClientId(), new MemoryPersistence());
            this.connectOptions = new MqttConnectOptions();
            // A persistent config asks the broker to keep the session between connections.
            this.connectOptions.setCleanSession(!config.isPersistent());
            if (!TextUtils.isEmpty(config.getUserName()))
                this.connectOptions.setUserName(config.getUserName());
            if (!TextUtils.isEmpty(config.getPassword()))
                this.connectOptions.setPassword(config.getPassword().toCharArray());

            // Timeout in seconds for the blocking connect call.
            this.connectOptions.setConnectionTimeout(10);


            this.connectOptions.setKeepAliveInterval(config.getKeepAliveInterval());
            if (config.hasWill()) {
                // The will is sent with QoS 1 and retained, so later subscribers to the will topic
                // still see it.
                this.connectOptions.setWill(config.getWillTopic(), config.getWillPayload(), 1, true);
            }

            // Set before connect so that a loss or a message arriving right after subscribe
            // already reaches this object.
            this.client.setCallback(this);
            this.client.connect(this.connectOptions);

            // 订阅消息
            subscribe(config.getTopics());

            logInfo("CrystalPushManager register end");
            logInfo("CrystalPushManager register ErrorCode=" + (errorCode = 1));

            return errorCode;
        } catch (Exception e) {

            this.client = null;
            this.connectOptions = null;
            logInfo("CrystalPushManager register ErrorCode=" + (errorCode = -999));
            e.printStackTrace();
            return errorCode;
        }
    }

    /**
     * Checks in order and returns the first failing code: -1 empty host, -2 port outside 1024 to
     * 65535 (1883 passes, 80 gives -2), -3 null topics, -4 empty client ID; otherwise returns
     * registerClient's result. The context is stored even when a check fails.
     */
    public static int register(PushConfig config, PushListener listener, Context context) {
        appContext = context;
        int errorCode = 0;
        try {
            if (TextUtils.isEmpty(config.getHost())) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=" + (errorCode = -1));
                return errorCode;
            }
            if (config.getPort() < 1024 || config.getPort() > 65535) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=" + (errorCode = -2));
                return errorCode;
            }
            if (config.getTopics() == null) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=" + (errorCode = -3));
                return errorCode;
            }
            if (TextUtils.isEmpty(config.getClientId())) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=" + (errorCode = -4));
                return errorCode;
            }
            return getInstance().registerClient(config, listener);
        } catch (Exception e) {
            Log.d("CrystalPush", "CrystalPushManager register ErrorCode=" + (errorCode = -999));
            e.printStackTrace();
            return errorCode;
        }
    }

    /**
     * Builds a one-topic config and runs the same checks as register.
     */
    public static int registerWithTopic(String host, int port, String topic, String clientId, String userName, String password, boolean persistent, PushListener listener, Context context) {
        PushConfig config = new PushConfig(host, port, new String[]{topic}, clientId, userName, password, persistent);
        return register(config, listener, context);
    }

    public static int registerWithTopics(String host, int port, String topics[], String clientId, String userName, String password, boolean persistent, PushListener listener, Context context) {
        PushConfig config = new PushConfig(host, port, topics, clientId, userName, password, persistent);
        return register(config, listener, context);
    }

    /**
     * Runs on the Paho callback thread after a loss: sleeps three seconds, then returns if a
     * scheduler is still running, so repeated losses share one retry loop.
     */
    private void startReconnectMonitor() throws InterruptedException {
        Thread.sleep(3000);
        if (reconnectScheduler != null && !reconnectScheduler.isShutdown())
            return;
        reconnectScheduler = Executors.newSingleThreadScheduledExecutor();
        // retries the connection every 10 seconds until it is back, then stops itself
        reconnectScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Once connected or unregistered, the task shuts its scheduler down and clears the
                // field so the next loss starts a fresh one.
                MqttClient current = getClient(PushManager.this);
                // A null client means unregister ran, so the loop stops instead of reconnecting.
                if (current != null && !current.isConnected()) {
                    reconnect(PushManager.this);
                } else {
                    getScheduler(PushManager.this).shutdown();
                    setScheduler(PushManager.this, null);
                }
            }
        }, 0, 10 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Subscribes at Paho's default QoS 1 when connected; otherwise it only logs, and the topics
     * stay unsubscribed until the next successful connect.
     */
    private void subscribe(String topics[]) throws Exception {
        if (client != null && client.isConnected()) {
            client.subscribe(topics);

        } else {
            logInfo("Connection errorNo connection");
        }
    }

    /**
     * Like unsubscribeMany, does nothing without a client and only prints Paho failures.
     */
    public static void unsubscribe(String topic) {
        PushManager.getInstance().doUnsubscribe(topic);
    }

    public static void unsubscribeMany(String topics[]) {
        PushManager.getInstance().doUnsubscribeMany(topics);

    }

    /**
     * Returns false if disconnect throws, leaving client and listener set; on success a running
     * retry loop sees the null client and shuts itself down.
     */
    private Boolean disconnectClient() {
        try {
            logInfo("CrystalPushManager unregister start");
            if (this.client != null) {
                this.client.disconnect();
                this.client = null;
            }
            this.connectOptions = null;
            this.listener = null;
            logInfo("CrystalPushManager unregister end");
            return true;
        } catch (Exception e) {
            logInfo("CrystalPushManager unregister Error");
            e.printStackTrace();
            return false;
        }
    }

    public static Boolean unregister() {
        return getInstance().disconnectClient();
    }

    private void doUnsubscribe(String topic) {
        if (client != null) {
            try {
                client.unsubscribe(topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    private void doUnsubscribeMany(String topics[]) {
        if (client != null) {
            try {
                client.unsubscribe(topics);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a Paho thread: records the error with code 32110, tells the listener on that same
     * thread rather than the main one, then starts the retry loop; if the listener throws, the
     * exception is printed and no retry loop starts.
     */
    @Override
    public void connectionLost(Throwable connectionError) {
        try {
            this.connectionError = new PushException(connectionError.getMessage());
            this.connectionError.setCode(32110);
            Log.i("CrystalPush", "connectionLost " + this.connectionError.getMessage() + ",will reconnect later");

            if (listener != null)
                listener.onConnectionLost(this.connectionError);
            startReconnectMonitor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * topic and lastMessage are updated before the client ID filter, so they also record messages
     * addressed to other clients; nothing is recorded while no listener is set.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (listener != null) {
            final String arrivedTopic = topic;
            final PushMessage arrivedMessage = new PushMessage(message);
            this.topic = topic;
            this.lastMessage = arrivedMessage;
            if (!arrivedMessage.isForClient(this.config.getClientId()))
                return;

            // The listener runs on the main thread with the topic and message captured at post
            // time.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("CrystalPush", "messageArrived");
                        // The listener is read when the runnable runs, not when it was posted, so
                        // it reflects changes made in between.
                        getListener(PushManager.this).onMessage(arrivedTopic, arrivedMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * These static accessors let the anonymous runnables read and change a manager's fields, with
     * values read at call time.
     */
    public static PushListener getListener(PushManager manager) {
        return manager.listener;
    }

    public static MqttClient getClient(PushManager manager) {
        return manager.client;
    }

    public static void reconnect(PushManager manager) {
        manager.connect();
    }

    public static void setScheduler(PushManager manager, ScheduledExecutorService reconnectScheduler) {
        manager.reconnectScheduler = reconnectScheduler;
    }

    public static ScheduledExecutorService getScheduler(PushManager manager) {
        return manager.reconnectScheduler;
    }

    /**
     * Reuses the options from registerClient and subscribes again, since a clean session keeps no
     * subscriptions across connections; a failure is printed and the scheduler retries on its next
     * tick.
     */
    private void connect() {
        try {
            this.client.connect(connectOptions);
            subscribe(this.config.getTopics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
