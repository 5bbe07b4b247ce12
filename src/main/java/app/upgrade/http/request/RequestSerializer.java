/*
 * Encodes request values in three forms: a byte stream with its length for a request body, a
 * URL-encoded form entity, or a query string.
 */
package app.upgrade.http.request;

import app.upgrade.error.NetworkException;

import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.io.InputStream;
import java.util.Map;

public interface RequestSerializer {

    Payload toPayload(Object data) throws NetworkException;

    UrlEncodedFormEntity toEntity(Map<String, String> values) throws NetworkException;

    String toQueryString(Map<String, String> values) throws NetworkException;

    /**
     * Pairs the body stream with its byte count so an executor can size the entity.
     */
    class Payload {
        public InputStream stream;

        public long length;
    }
}
