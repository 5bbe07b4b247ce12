/*
 * Base exception for upgrade errors that keeps an optional error code and an untranslated message
 * key in public fields. toDisplayString renders them as "(code)" followed by the current-language
 * translation of the key.
 */
package app.upgrade.error;

import android.content.Context;

import app.upgrade.UpgradeErrorCode;
import app.upgrade.util.StringUtils;

public class UpgradeException extends Exception {

    public static final long serialVersionUID = 1L;

    public String message = null;

    public UpgradeErrorCode errorInfo = null;

    public UpgradeException() {
    }

    public UpgradeException(String message) {
        super(message);
    }

    /**
     * Each part is skipped when it is null. The String constructor sets only the Exception
     * message, not the message field, so such an exception displays as "". An error with code 12
     * and a key shows "(12)" followed by the translated text.
     */
    private String formatMessage(Context aContext) {

        StringBuffer sb = new StringBuffer();
        if (errorInfo != null) {
            sb.append("(");
            sb.append(errorInfo.code);
            sb.append(")");
        }

        if (message != null) {
            sb.append(StringUtils.translate(aContext, message));
        }

        return sb.toString();
    }

    public String toDisplayString(Context aContext) {
        return formatMessage(aContext);
    }

}
