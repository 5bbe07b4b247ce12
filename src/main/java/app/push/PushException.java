package app.push;

/**
 * code stays 0 unless set; the manager sets it on lost connections.
 */
public class PushException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    public static final long serialVersionUID = 1000L;
    public int code;

    /**
     * Constructs a new <code>PushException</code> with the specified detail message.
     *
     * @param message the detail message.
     */
    public PushException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>PushException</code> indicating that the specified
     * Exception occurred.
     *
     * @param cause The reason for the exception
     */
    public PushException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new <code>PushException</code> with the specified detail message
     * and nested exception.
     *
     * @param message   the detail message.
     * @param cause the exception that caused this exception.
     */
    public PushException(String message, Throwable cause) {
        super(message, cause);
    }

    public PushException() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
