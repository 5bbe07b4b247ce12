/*
 * Exception for download failures. It carries either a plain message, or an UpgradeErrorCode with
 * a message key stored in the inherited public fields.
 */
package app.upgrade.error;

import app.upgrade.UpgradeErrorCode;

public class DownloadException extends UpgradeException {

    public static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(UpgradeErrorCode errorCode, String message) {
        this.message = message;
        this.errorInfo = errorCode;
    }

}
