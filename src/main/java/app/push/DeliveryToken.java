/*
 * Adapts a Paho delivery token for this package, passing topic and completion queries through to
 * the wrapped token and exposing a delivery failure as a plain Exception.
 */
package app.push;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

/**
 * Wrapper around an IMqttDeliveryToken.
 */
public class DeliveryToken {
    public IMqttDeliveryToken token = null;

    public DeliveryToken(IMqttDeliveryToken token) {
        super();
        this.token = token;
    }

    /**
     * Returns null while the token holds no exception; otherwise only the message text is kept, so
     * the Paho reason code and cause are dropped.
     */
    public Exception getError() {
        MqttException error = token.getException();
        if (error == null) {
            return null;
        }
        return new Exception(error.getMessage());
    }

    public int getMessageId() {
        return 0;
    }

    public Object getUserContext() {
        return null;
    }

    public String[] getTopics() {
        return token.getTopics();
    }


    public boolean isComplete() {
        return token.isComplete();
    }

    public MqttMessage getMessage() throws MqttException {
        return null;
    }
}
