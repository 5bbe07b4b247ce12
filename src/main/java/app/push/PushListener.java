/*
 * Callbacks PushManager invokes on connection loss and for accepted messages.
 */
package app.push;

public abstract interface PushListener {
    public abstract void onConnectionLost(PushException exception);

    public abstract void onMessage(String topic, PushMessage message);
}
