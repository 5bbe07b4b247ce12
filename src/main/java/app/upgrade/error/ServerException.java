/*
 * Exception for server failures, built either from a plain message or from an UpgradeErrorCode
 * plus a message key.
 */
package app.upgrade.error;

import app.upgrade.UpgradeErrorCode;

public class ServerException extends UpgradeException {

    public static final long serialVersionUID = 1L;

    public ServerException(String mex) {
        super(mex);
    }

    public ServerException(UpgradeErrorCode errorCode, String message) {
        this.errorInfo = errorCode;
        this.message = message;
    }

}
