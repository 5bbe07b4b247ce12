/*
 * Sends every log call to three places: logcat, the M3u8Proxy singleton's logMessage, and an
 * optional static LogListener. The five level methods differ only in the level they pass on.
 */
package app.server;

import app.hls.M3u8Proxy;

import java.io.FileOutputStream;

public class Logger2 {

    public static void verbose(String tag, String msg) {

        android.util.Log.v(tag, msg);

        M3u8Proxy.getInstance().logMessage(android.util.Log.VERBOSE, tag, msg);
        notifyListener(android.util.Log.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {

        android.util.Log.d(tag, msg);

        M3u8Proxy.getInstance().logMessage(android.util.Log.DEBUG, tag, msg);
        notifyListener(android.util.Log.DEBUG, tag, msg);
    }

    /**
     * info writes to logcat and the proxy at DEBUG level, but reports INFO to the listener.
     */
    public static void info(String tag, String msg) {

        android.util.Log.d(tag, msg);

        M3u8Proxy.getInstance().logMessage(android.util.Log.DEBUG, tag, msg);
        notifyListener(android.util.Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {

        android.util.Log.w(tag, msg);

        M3u8Proxy.getInstance().logMessage(android.util.Log.WARN, tag, msg);
        notifyListener(android.util.Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {

        android.util.Log.e(tag, msg);

        M3u8Proxy.getInstance().logMessage(android.util.Log.ERROR, tag, msg);
        notifyListener(android.util.Log.ERROR, tag, msg);
    }

    /**
     * Any exception from the listener is swallowed, so a faulty listener cannot break the code
     * that is logging.
     */
    public static void notifyListener(int level, String tag, String msg) {
        try {
            if (logListener != null) {
                logListener.onLog(level, tag, msg);
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Set through setOnLogListener. Null means no listener is called.
     */
    public static LogListener logListener;

    public interface LogListener {
        void onLog(int level, String tag, String msg);
    }

    public static void setOnLogListener(LogListener listener) {
        logListener = listener;
    }

    public static FileOutputStream logFile;
}
