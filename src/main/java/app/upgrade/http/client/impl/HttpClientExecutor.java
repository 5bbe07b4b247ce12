/*
 * Sends a GET whose query string comes from serializer.toQueryString, using a client from
 * UpdateManager.dataStore.createClient, and passes the response to the parser only when the status
 * is 200. A null serializer or parser, or an empty uri, is rejected with DownloadException before
 * any network work. Any exception from the client call, and any non-200 status, become
 * DownloadException with UpgradeErrorCode.ExcNet and "package_info_request_fail".
 */
package app.upgrade.http.client.impl;

import android.text.TextUtils;

import app.update.config.UpdateManager;
import app.upgrade.UpgradeErrorCode;
import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.http.client.HttpExecutor;
import app.upgrade.http.request.RequestSerializer;
import app.upgrade.http.request.ResponseParser;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.HttpResponse;

import java.util.Map;

public class HttpClientExecutor implements HttpExecutor {

    public static final String LOG_TAG = "itvUpgrade";

    @Override
    public <T> T execute(RequestSerializer serializer, ResponseParser parser, String uri, Map<String, String> params) throws DownloadException, NetworkException {
        if (serializer == null || parser == null) {
            throw new DownloadException("Format Of JsonRequest Or JsonResponse Is Null");
        } else if (TextUtils.isEmpty(uri)) {
            throw new DownloadException("Unknown Host");
        } else {
            // Appends "?data=..." to the uri as given; if toQueryString returns null, the text
            // "?null" is appended instead.
            uri += "?" + serializer.toQueryString(params);
            UpgradeLogger.logInfo(LOG_TAG, "request url : " + uri);
            HttpGet get = new HttpGet(uri);
            HttpClient client = UpdateManager.dataStore.createClient();
            HttpResponse response;
            int statusCode;
            // Only the client call and status read are guarded here; parsing happens after the
            // try.
            try {
                response = client.execute(get);
                statusCode = response.getStatusLine().getStatusCode();
                UpgradeLogger.logInfo(LOG_TAG, "http response status code : " + statusCode);
            } catch (Exception e) {
                e.printStackTrace();
                throw new DownloadException(UpgradeErrorCode.ExcNet, "package_info_request_fail");
            }
            if (statusCode == 200) {
                // A NetworkException from the parser propagates unchanged, because this call is
                // outside the try block.
                return parser.parse(response);
            } else {
                throw new DownloadException(UpgradeErrorCode.ExcNet, "package_info_request_fail");
            }
        }
    }
}
