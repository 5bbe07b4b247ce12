/*
 * Implements the three encodings using UTF-8. toPayload serializes a JSONObject or JSONArray to
 * bytes, toEntity turns each map entry into a form pair, and toQueryString joins entries,
 * base64-encodes the whole string with CryptoUtils and URL-encodes it into a single data
 * parameter. Encoding failures surface as NetworkException, except in toQueryString, which returns
 * null.
 */
package app.upgrade.http.request.impl;

import android.text.TextUtils;

import app.upgrade.error.NetworkException;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.http.request.RequestSerializer;
import app.upgrade.util.CryptoUtils;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestSerializer implements RequestSerializer {

    public static final String LOG_TAG = "itvUpgrade";

    @Override
    public RequestSerializer.Payload toPayload(Object data) throws NetworkException {
        // Any other type, and null, leave json null, which the empty check turns into
        // NetworkException.
        String json = null;
        if (data instanceof JSONObject) {
            json = ((JSONObject) data).toString();
        } else if (data instanceof JSONArray) {
            json = ((JSONArray) data).toString();
        }

        if (TextUtils.isEmpty(json)) {
            UpgradeLogger.logDebug(LOG_TAG, "json format of request error!!!");
            throw new NetworkException();
        }

        try {
            // Undoes the escaped slashes org.json writes, so "a/b" is sent as a/b rather than
            // a\/b; length is the UTF-8 byte count, e.g. "é" counts as 2.
            byte[] dataStream = json.replace("\\/", "/").getBytes("UTF-8");
            ByteArrayInputStream stream = new ByteArrayInputStream(dataStream);
            RequestSerializer.Payload ins = new RequestSerializer.Payload();
            ins.stream = stream;
            ins.length = dataStream.length;
            return ins;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    @Override
    public UrlEncodedFormEntity toEntity(Map<String, String> values) throws NetworkException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // Pairs follow the map's iteration order.
        for (String key : values.keySet()) {
            String value = values.get(key);
            params.add(new BasicNameValuePair(key, value));
        }

        try {
            return new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    @Override
    public String toQueryString(Map<String, String> values) throws NetworkException {
        try {
            StringBuilder sb = new StringBuilder();

            // Values are not escaped one by one and a null value is written as "null"; e.g. {a=1,
            // b=2} builds "&a=1&b=2" (order follows the map).
            for (String key : values.keySet()) {
                sb.append('&').append(key).append('=').append(values.get(key));
            }
            // substring(1) drops the leading '&', giving "a=1&b=2"; an empty map leaves an empty
            // builder, so this throws StringIndexOutOfBoundsException, which the catch below does
            // not handle.
            String reqQs = sb.toString().substring(1);

            /*request params info*/
            UpgradeLogger.logDebug(LOG_TAG, "request params : " + reqQs);
            reqQs = CryptoUtils.base64Encode(reqQs);
            UpgradeLogger.logDebug(LOG_TAG, "request params on base64 : " + reqQs);

            // Base64 holds '+', '/' and '=', which a query string must carry escaped.
            return "data=" + URLEncoder.encode(reqQs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 is unsupported; HttpClientExecutor then appends "null" to the
        // uri.
        return null;
    }
}
