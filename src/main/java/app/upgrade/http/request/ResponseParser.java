/*
 * Turns a raw HTTP response into a result whose type the caller chooses.
 */
package app.upgrade.http.request;

import app.upgrade.error.NetworkException;

import org.apache.http.HttpResponse;

public interface ResponseParser {

    <T>T parse(HttpResponse raw) throws NetworkException;
}
