/*
 * Contract for sending one request: the serializer encodes values for the uri, and the parser
 * turns the HTTP response into a result whose type the caller chooses.
 */
package app.upgrade.http.client;

import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.http.request.RequestSerializer;
import app.upgrade.http.request.ResponseParser;

import java.util.Map;

public interface HttpExecutor {
    <T>T execute(RequestSerializer seriazlizer, ResponseParser parser, String uri, Map<String, String> values) throws DownloadException, NetworkException;

}
