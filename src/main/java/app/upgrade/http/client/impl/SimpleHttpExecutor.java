/*
 * Sends a POST with User-Agent "android" and, when values is non-null, a body from
 * serializer.toPayload, then returns the parsed response if it is non-null. Null serializer or
 * parser and an empty uri fail before the request is built. Every exception inside the try,
 * including the DownloadException for a null result and any NetworkException from the serializer
 * or parser, is rethrown as a DownloadException carrying only its message, so no NetworkException
 * leaves this method.
 */
package app.upgrade.http.client.impl;

import android.text.TextUtils;

import app.update.config.UpdateManager;
import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.http.client.HttpExecutor;
import app.upgrade.http.request.RequestSerializer;
import app.upgrade.http.request.ResponseParser;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

import java.util.Map;

public class SimpleHttpExecutor implements HttpExecutor {

    @Override
    public <T> T execute(RequestSerializer serializer, ResponseParser parser, String uri,
                        Map<String, String> values) throws DownloadException,
            NetworkException {
        if (serializer == null || parser == null) {
            throw new DownloadException("Format Of JsonRequest Or JsonResponse Is Null");
        } else if (TextUtils.isEmpty(uri)) {
            throw new DownloadException("Unknown Host");
        } else {
            try {
                HttpPost post = new HttpPost(uri);
                post.setHeader("User-Agent", "android");
                if (null != values) {
                    // toPayload receives the Map itself; DefaultRequestSerializer encodes only
                    // JSONObject or JSONArray and throws NetworkException for anything else, which
                    // the catch below turns into DownloadException.
                    RequestSerializer.Payload ins = serializer.toPayload(values);
                    // A body is attached only when a stream exists and its length is positive;
                    // otherwise the POST is sent with no entity.
                    if (null != ins && null != ins.stream && ins.length > 0) {
                        post.setEntity(new InputStreamEntity(
                                ins.stream, ins.length));
                    }
                }
                HttpClient client = UpdateManager.dataStore.createClient();
                HttpResponse response = client.execute(post);
                T entity = parser.parse(response);
                if (null != entity) {
                    return entity;
                } else {
                    throw new DownloadException( "网络请求失败");
                }
            } catch (Exception e) {
                // Keeps only the message, so the null-result message above survives while the
                // original exception type and cause are lost.
                throw new DownloadException(e.getMessage());
            }
        }
    }
}
