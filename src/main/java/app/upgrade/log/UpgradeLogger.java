/*
 * Static wrappers that send Android log output through one formatter. Each level-specific method
 * passes its level to logLevel. logLevel applies String.format only when arguments are given,
 * appends the throwable's stack trace when one is passed, and drops the output when the final
 * message is empty.
 */
package app.upgrade.log;

import android.text.TextUtils;
import android.util.Log;

public class UpgradeLogger {

    /**
     * The first argument is the log message and the second is the stack trace text, joined by a
     * single newline.
     */
    public final static String MESSAGE_FORMAT = "%1$s\n%2$s";

    public static void logDebug(String tag, String message, Object... args) {
        logLevel(Log.DEBUG, null, tag, message, args);
    }

    public static void logError(String tag, String message, Object... args) {
        logLevel(Log.ERROR, null, tag, message, args);
    }

    public static void logThrowable(Throwable error) {
        logLevel(Log.ERROR, error, null, null);
    }

    public static void logThrowableWithMessage(Throwable error, String tag, String message, Object... args) {
        logLevel(Log.ERROR, error, tag, message, args);
    }

    public static void logInfo(String tag, String message, Object... args) {
        logLevel(Log.INFO, null, tag, message, args);
    }

    public static void logLevel(int logLevel, Throwable error, String tag, String message, Object... args) {
        // Formatting happens only when args are present, so a message containing a literal "%" is
        // logged unchanged when no args are passed.
        if(args.length > 0) {
            message = String.format(message, args);
        }

        if(error != null) {
            // Fall back to the throwable's message when none was given
            if (message == null) {
                message = error.getMessage();
            }
            // For example, message "boom" becomes "boom\n" followed by the stack trace. If both
            // the given message and getMessage() are null, String.format renders "null" before the
            // trace.
            message = String.format(MESSAGE_FORMAT, message, Log.getStackTraceString(error));
        }

        // Null or empty messages are skipped. A throwable always yields a non-empty message here,
        // because the stack trace text is appended.
        if (!TextUtils.isEmpty(message))
            Log.println(logLevel, tag, message);
    }

    public static void logWarn(String tag, String message, Object... args) {
        logLevel(Log.WARN, null, tag, message, args);
    }
}
