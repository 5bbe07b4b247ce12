/*
 * Reads the response body as UTF-8 text in 1024-char chunks, base64-decodes it with CryptoUtils,
 * parses it as a JSONObject and validates it with checkStatus. Any failure in reading, decoding,
 * parsing or the status check is logged and rethrown as NetworkException with ExcBis and
 * "package_info_request_fail". The reader is closed on every path through
 * StreamUtils.closeWithTag.
 */
package app.upgrade.http.request.impl;

import app.upgrade.UpgradeErrorCode;
import app.upgrade.error.NetworkException;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.http.request.ResponseParser;
import app.upgrade.util.CryptoUtils;
import app.upgrade.util.StreamUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.InputStreamReader;

import org.json.JSONObject;

public class DefaultResponseParser implements ResponseParser {
    public static final String LOG_TAG = "itvUpgrade";

    @Override
    public <T> T parse(HttpResponse raw) throws NetworkException {
        String res = null;
        InputStreamReader reader = null;
        JSONObject data = null;
        try {
            char[] array = new char[1024];
            StringBuffer sb = new StringBuffer();
            HttpEntity bufferedHttpEntity = raw.getEntity();
            reader = new InputStreamReader(bufferedHttpEntity.getContent(), "UTF-8");
            int len = -1;
            // read returns -1 at end of stream, so the loop stops there; each chunk appends only
            // the len chars actually read.
            while ((len = reader.read(array)) > 0) {
                sb.append(array, 0, len);
            }
            res = sb.toString();
            UpgradeLogger.logDebug(LOG_TAG, "response data on base64 : " + res);
            res = CryptoUtils.base64Decode(res);
            UpgradeLogger.logDebug(LOG_TAG, "response data : " + res);
            data = new JSONObject(res);
            checkStatus(data);
        } catch (Exception e) {
            UpgradeLogger.logError(LOG_TAG, e.getMessage());
            e.printStackTrace();
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_info_request_fail");

        } finally {
            StreamUtils.closeWithTag(LOG_TAG, reader);
        }
        // Unchecked cast: the caller's T must be JSONObject, or the failure shows up as a
        // ClassCastException at the caller.
        return (T) data;
    }

    /**
     * Rejects a null or empty object, then status -3, -2 or -1; every other value passes, e.g.
     * {"status":1} passes and {"status":-2} throws.
     */
    public void checkStatus(JSONObject jsonObj) throws NetworkException {
        int status;
        if (jsonObj == null || jsonObj.length() <= 0) {
            UpgradeLogger.logWarn(LOG_TAG, "JSONObject Is Null");
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_info_request_fail");
        }

        // optInt yields 0 for a missing or non-numeric status, so such a response passes the
        // check.
        status = jsonObj.optInt("status");

        if (status == -3) {
            UpgradeLogger.logWarn(LOG_TAG, "status : " + status + "------ package_not_found");
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_info_request_fail");
        } else if (status == -2) {
            UpgradeLogger.logWarn(LOG_TAG, "status : " + status + "------ package_not_found");
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_info_request_fail");
        } else if (status == -1) {
            UpgradeLogger.logWarn(LOG_TAG, "status : " + status + "------ params_null");
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_info_request_fail");
        }
        UpgradeLogger.logDebug(LOG_TAG, "get status from server is : " + status);
    }
}
