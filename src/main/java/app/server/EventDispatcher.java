package app.server;

/**
 * Passes integer-coded messages with an optional payload to one static listener, synchronously on
 * the caller's thread.
 */
public class EventDispatcher {

    public static InfoListener listener;

    public static void post(int msg, Object param) {
        dispatch(msg, param);
    }

    public static void dispatch(int msg, Object param) {

        // The listener is copied to a local first, so a concurrent setOnInfoListener(null) between
        // the null check and the call cannot cause a NullPointerException.
        InfoListener current = listener;
        if (current != null) {
            current.onInfo(msg, param);
        }
    }

    public interface InfoListener {
        void onInfo(int msg, Object param);
    }

    public static void setOnInfoListener(InfoListener listener) {
        EventDispatcher.listener = listener;
    }
}
