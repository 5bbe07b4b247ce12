/*
 * Maps the integer status codes read from the provider to constants. fromCode turns any code other
 * than -2, -1, 1 or 11 into UNKNOWN, and toString prints the numeric code.
 */
package app.device;

public enum AuthStatus {
    SUCCESS(11),
    LOGINING(1),
    FAIL(-1),
    OFFLINE(-2),
    UNKNOWN(0);
    
    public int code = -1;

    private AuthStatus(int code) {
        this.code = code;
    }

    public static AuthStatus fromCode(int code) {
        if (code == -2) {
            return OFFLINE;
        }
        if (code == -1) {
            return FAIL;
        }
        if (code == 1) {
            return LOGINING;
        }
        if (code != 11) {
            return UNKNOWN;
        }
        return SUCCESS;
    }

    public String toString() {
        return String.valueOf(this.code);
    }
}
