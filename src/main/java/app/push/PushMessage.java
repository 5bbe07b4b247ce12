/*
 * Wraps a received MQTT message, parsing its payload as UTF-8 JSON into a client ID and content,
 * and forwards QoS, retain and payload calls to the wrapped message.
 */
package app.push;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.json.JSONObject;

public class PushMessage {
    public String clientId = "";
    public String content = "";
    public MqttMessage message = null;

    public PushMessage(MqttMessage message) {
        this.message = message;
        try {
            String payload = new String(message.getPayload(), "utf-8");
            JSONObject obj = new JSONObject(payload);
            // optString yields an empty string for a missing key, and a failed parse leaves both
            // fields empty, so such a message never matches the non-empty client ID register
            // requires.
            content = obj.optString("content");
            clientId = obj.optString("clientid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkQos(int qos) {
        MqttMessage.validateQos(qos);
    }

    public void clearPayload() {
        message.clearPayload();
    }

    /**
     * Encodes with the platform default charset.
     */
    public byte[] getContentBytes() {
        return this.content.getBytes();
    }

    public int getQos() {
        return message.getQos();
    }

    public boolean isDuplicate() {
        return message.isDuplicate();
    }

    public boolean isRetained() {
        return message.isRetained();
    }


    public void setPayload(byte[] payload) {
        message.setPayload(payload);
    }

    public void setQos(int qos) {
        message.setQos(qos);
    }

    public void setRetained(boolean retained) {
        message.setRetained(retained);
    }

    /**
     * Accepts a message addressed to * or exactly to the given ID; a mismatch is only logged.
     */
    public boolean isForClient(String clientId) {
        boolean ok = ("*".equals(this.clientId) || this.clientId.equals(clientId));
        if (ok == false)
            try {
                Log.d("CrystalPush", "CrystalMessage clientdiff message.clientid=" + this.clientId + ",config.clientid=" + clientId);
            } catch (Exception e) {
                Log.d("CrystalPush", "clientid null");
                e.printStackTrace();
            }
        return ok;
    }

    @Override
    public String toString() {
        return content;
    }
}
