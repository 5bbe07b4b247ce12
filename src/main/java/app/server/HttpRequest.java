/*
 * Sends GET and POST requests through HttpURLConnection with retries, proxy-host rewriting, a
 * byte-range start and gzip decoding. Every public helper goes through executeRequest, which
 * returns an HttpResult. When dataToString is false that result carries an open stream; when it is
 * true it carries the fully read body. activeConnections is shared under connectionLock. A
 * connection is listed while it connects and while its body is read, and releaseAll disconnects
 * every listed one to abort requests in flight.
 */
package app.server;

import android.net.Uri;

import app.error2.CodedException;
import app.hls.PlayProxyConfig;
import app.stream.HttpResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@SuppressWarnings({"unused", "IOStreamConstructor"})
public class HttpRequest {

    public class HttpMethod {
        public static final String GET = "GET";
        public static final String POST = "POST";
    }

    // Every read or change of activeConnections must hold this lock.
    public static final Object connectionLock = new Object();
    public static List<HttpURLConnection> activeConnections = new ArrayList<>();

    // Disconnects and unlists only the connections listed right now. A stream already handed back
    // with dataToString false is no longer listed, so this call does not reach it.
    public static void releaseAll() {

        synchronized (connectionLock) {

            Logger2.debug("m3u8", "releasing request");

            int count = activeConnections.size();
            for (HttpURLConnection connection : activeConnections) {

                connection.disconnect();
            }
            activeConnections.clear();

            Logger2.debug("m3u8", String.format("released request count: %d", count));
        }

    }

    // start stays 0, so no Range header is sent. The returned data is the whole body, gunzipped
    // when the server sent gzip.
    public static byte[] fetchBytes(String url, int timeoutMills, int maxRetry) throws Exception {

        int start = 0;
        byte[] bytes = executeRequest(HttpMethod.GET, url, null, timeoutMills, maxRetry, start, true).data;

        Logger2.debug("m3u8", String.format("requested url: %s, start: %d", url, start));

        return bytes;
    }

    // Returns the open stream without reading it, so the caller must read and close it.
    public static HttpResult fetchResponse(String url, int timeoutMills, int maxRetry) throws Exception {
        return executeRequest(HttpMethod.GET, url, null, timeoutMills, maxRetry, 0, false);
    }

    // A start above 0 adds a Range header, for example start 1024 sends "bytes=1024-". A start of
    // 0 or less fetches the whole resource.
    public static HttpResult fetchResponseRange(String url, int timeoutMills, int maxRetry, int start) throws Exception {

        return executeRequest(HttpMethod.GET, url, null, timeoutMills, maxRetry, start, false);
    }

    // Returns the full body decoded by StringUtils.bytesToString, which executeRequest stores in
    // the contentType field.
    public static String fetchString(String url, int timeoutMills, int maxRetry) throws Exception {

        int start = 0;
        String type = executeRequest(HttpMethod.GET, url, null, timeoutMills, maxRetry, start, true).contentType;

        Logger2.debug("m3u8", String.format("requested url: %s, start: %d", url, start));

        return type;
    }

    public static HttpResult fetchBody(String url, int timeoutMills, int maxRetry) throws Exception {

        int start = 0;
        HttpResult result = executeRequest(HttpMethod.GET, url, null, timeoutMills, maxRetry, start, true);

        Logger2.debug("m3u8", String.format("requested url: %s, start: %d", url, start));

        return result;
    }

    // parameters are written as the raw request body in the platform default charset. No
    // Content-Type header is set here.
    public static byte[] postBytes(String url, String parameters, int timeoutMills, int maxRetry) throws Exception {

        int start = 0;
        byte[] bytes = executeRequest(HttpMethod.POST, url, parameters, timeoutMills, maxRetry, start, true).data;

        Logger2.debug("m3u8", String.format("requested url: %s, start: %d", url, start));

        return bytes;
    }

    public static String postString(String url, String parameters, int timeoutMills, int maxRetry) throws Exception {

        int start = 0;
        String type = executeRequest(HttpMethod.POST, url, parameters, timeoutMills, maxRetry, start, true).contentType;

        Logger2.debug("m3u8", String.format("requested url: %s, start: %d", url, start));

        return type;
    }

    public static HttpResult executeRequest(String method, String url, String parameters, int timeoutMills, int maxRetry, int start, boolean dataToString) throws Exception {

        HttpURLConnection urlConnection = null;

        URL url2;
        // The URL is rewritten through PlayProxyConfig with false before the first attempt. On
        // retries, true is used instead.
        url = PlayProxyConfig.applyProxyHost(url, false);
        int code, retryCount;
        long contentLength;
        Exception ex;
        InputStream inputStream;
        Logger2.debug("m3u8", String.format("requesting url: %s, method: %s, start: %d", url, method, start));
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // resolveHost always returns null, so the IP substitution and the HOST header below never
        // take effect.
        String ip = DnsCache.resolveHost(host);
        if (!StringUtils.isEmpty(ip)) {

            url = url.replaceFirst(host, ip);

            Logger2.debug("m3u8", String.format("ip url: %s, host: %s", url, host));
        }

        HttpResult result = new HttpResult();

        // A negative maxRetry counts as 0. The loop makes retryCount+1 attempts, so maxRetry 2
        // gives three attempts.
        retryCount = maxRetry < 0 ? 0 : maxRetry;
        int retriedCount = 0;
        inputStream = null;
        contentLength = code = 0;

        while (retriedCount < retryCount + 1) {

            try {

                url2 = new URL(url);
                urlConnection = (HttpURLConnection) url2.openConnection();

                // The connection is listed before connecting, so releaseAll can disconnect it
                // while it is blocked on connect or on the response.
                synchronized (connectionLock) {

                    activeConnections.add(urlConnection);
                }

                urlConnection.setRequestMethod(method);
                urlConnection.setConnectTimeout(timeoutMills);
                urlConnection.setReadTimeout(timeoutMills);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.addRequestProperty("User-Agent", PlayProxyConfig.proxyName);

                if (!StringUtils.isEmpty(ip)) {
                    urlConnection.addRequestProperty("HOST", host);
                }

                // gzip is asked for only when the path ends in .m3u8, compared case-insensitively.
                if (uri.getPath().toLowerCase().endsWith(".m3u8")) {
                    urlConnection.addRequestProperty("Accept-Encoding", "gzip");
                }
                if (start > 0) {
                    urlConnection.addRequestProperty("Range", "bytes=" + String.valueOf(start) + "-");
                }

                if (method == HttpMethod.POST) {

                    urlConnection.setDoOutput(true);
                    byte[] bb = parameters.getBytes();

                    urlConnection.getOutputStream().write(bb, 0, bb.length);
                    urlConnection.getOutputStream().flush();
                    urlConnection.getOutputStream().close();

                } else {
                    urlConnection.setDoOutput(false);
                }
                // getResponseCode is where the request is actually sent, followed by redirects,
                // and the status is read.
                code = urlConnection.getResponseCode();

                // cached becomes true when the final URL differs from the one requested, which
                // happens after a followed redirect.
                result.cached = !url.equalsIgnoreCase(urlConnection.getURL().toString());

                Map<String, List<String>> list = urlConnection.getHeaderFields();
                // complete is true when the first Content-Encoding value is gzip. After the loop
                // it decides whether the stream is wrapped in GZIPInputStream.
                result.complete = list.get("Content-Encoding") != null && list.get("Content-Encoding").get(0).equalsIgnoreCase("gzip");
                // Any status of 400 or above becomes a CodedException carrying the code. The catch
                // below rethrows it at once, so no further attempt is made. Only other exceptions,
                // such as timeouts and I/O errors, lead to a retry.
                if (code >= 400) {

                    String msg = String.format("http request return exception code(don't try again): %d, url: %s, start: %d", code, url, start);
                    Logger2.error("m3u8_err_http", String.valueOf(code));
                    retryCount = 0;
                    throw new CodedException(code, msg);
                }
                contentLength = urlConnection.getContentLength();
                inputStream = urlConnection.getInputStream();

                break;
            } catch (CodedException e) {

                throw e;
            } catch (Exception e) {
                ex = e;
            } finally {

                // This runs on every path, success included, so a connection stays listed only
                // while it connects.
                if (urlConnection != null) {

                    synchronized (connectionLock) {

                        activeConnections.remove(urlConnection);
                    }
                }
            }

            // Before another attempt, configured proxy hosts switch the URL, then the code waits
            // 100 ms. After the last attempt the last exception is wrapped and thrown, and
            // retriedCount-1 is the number of retries made.
            if (++retriedCount < retryCount + 1) {

                if (PlayProxyConfig.proxyHosts.size() > 0) {
                    url = PlayProxyConfig.applyProxyHost(url, true);
                    Logger2.warn("m3u8", "switch url...");
                }

                String msg = String.format("http request failed, retry(%d)... : %s, url: %s, start: %d", retriedCount, ex.toString(), url, start);
                Logger2.warn("m3u8", msg);
                Thread.sleep(100);
            } else {

                String msg = String.format("http request retried %d times, failed yet, %s, url: %s, start: %d", retriedCount - 1, ex.toString(), url, start);
                Logger2.error("m3u8", msg);

                throw new Exception(ex);
            }
        }


        if (result.complete) {

            result.stream = new GZIPInputStream(inputStream);
        } else {
            result.stream = inputStream;
        }
        result.contentLength = contentLength;
        result.statusCode = code;

        // The connection is listed again while the body is read, so releaseAll can cut off a slow
        // download. It is unlisted once reading ends, but not if reading throws.
        if (dataToString) {

            if (urlConnection != null) {

                synchronized (connectionLock) {

                    activeConnections.add(urlConnection);
                }
            }
            result.data = StringUtils.readBytes(result.stream);
            result.contentType = StringUtils.bytesToString(result.data);

            if (urlConnection != null) {

                synchronized (connectionLock) {

                    activeConnections.remove(urlConnection);
                }
            }
        }

        return result;
    }
}
