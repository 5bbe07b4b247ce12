/*
 * Exception for version problems, built from a plain message or from an UpgradeErrorCode plus a
 * message key stored in the inherited fields.
 */
package app.upgrade.error;

import app.upgrade.UpgradeErrorCode;

public class VersionException extends UpgradeException {

    public static final long serialVersionUID = 1L;

    public VersionException(String message) {
        super(message);
    }

    public VersionException(UpgradeErrorCode errorCode, String message) {
        this.errorInfo = errorCode;
        this.message = message;
    }

}
