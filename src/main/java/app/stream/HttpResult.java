/*
 * Plain holder for an HTTP response: body as bytes or a stream, content headers, status and cache
 * flags.
 */
package app.stream;

import java.io.InputStream;

public class HttpResult {
    public byte[] data;
    public InputStream stream;
    public String contentType;
    public long contentLength;
    public int statusCode;
    public boolean cached;
    public boolean complete;
}
