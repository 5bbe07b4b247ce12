/*
 * Exception for network failures. The no-argument constructor leaves both inherited fields null,
 * and the coded constructor fills errorInfo and the message key.
 */
package app.upgrade.error;

import app.upgrade.UpgradeErrorCode;

public class NetworkException extends UpgradeException {

    public static final long serialVersionUID = 1L;

    public NetworkException() {
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(UpgradeErrorCode errorCode, String message) {
        this.errorInfo = errorCode;
        this.message = message;
    }

}
