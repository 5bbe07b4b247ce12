package app.server;

import app.hls.M3u8Proxy;
import app.hls.M3u8ProxyServer;
import app.hls.PlayProxyConfig;
import app.stream.BitrateController;
import app.stream.HttpResult;
import app.stream.QualityLevel;
import app.stream.TsSegment;
import app.time.TimeUtils;

import com.jaldelio.playProxy.utils.NativeSocket;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

/**
 * Local HTTP server on NanoHTTPD. It listens on all interfaces of its port; subclasses answer
 * each request in serve(SocketRequest). The streaming work of the proxy sits in the Response
 * constructors: UDP/multicast blocks from NativeSocket's queue, single TS segments fetched and
 * AES-decrypted, and the continuous "RA" TS made of the playlist manager's segments.
 */
public abstract class HttpServer extends NanoHTTPD {

    /**
     * The client socket of the request being served on this handler thread.
     */
    private final ThreadLocal<Socket> requestSocket = new ThreadLocal<>();

    public HttpServer(int port) {
        super(port);
    }

    public abstract Response serve(SocketRequest request);

    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        return serve(new SocketRequest(session, requestSocket.get()));
    }

    @Override
    protected ClientHandler createClientHandler(final Socket finalAccept, InputStream inputStream) {
        return new ClientHandler(inputStream, finalAccept) {
            @Override
            public void run() {
                requestSocket.set(finalAccept);
                super.run();
            }
        };
    }

    /**
     * Stops listening and closes the open connections, then clears the per-server state through
     * reset(), so a restarted server begins afresh.
     */
    @Override
    public void stop() {
        super.stop();
        reset();
    }

    /**
     * Clears per-server state; subclasses extend it.
     */
    public void reset() {
    }

    /**
     * One request: its uri, headers (names in lower case), decoded query parameters and the
     * client socket (null for WebSocket handshakes).
     */
    public static class SocketRequest {
        public final IHTTPSession session;
        public final Socket socket;
        public int sessionId;

        public SocketRequest(IHTTPSession session, Socket socket) {
            this.session = session;
            this.socket = socket;
        }

        public String getUri() {
            return session.getUri();
        }

        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        @SuppressWarnings("deprecation")
        public Map<String, String> getParameters() {
            return session.getParms();
        }

        public Socket getSocket() {
            return socket;
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class Response extends NanoHTTPD.Response {

        public enum Status implements IStatus {
            OK(200, "OK"),
            PARTIAL_CONTENT(206, "Partial Content"),
            BAD_REQUEST(400, "Bad Request"),
            NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            public final int code;
            public final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }

            public int getCode() {
                return code;
            }

            @Override
            public int getRequestStatus() {
                return code;
            }

            @Override
            public String getDescription() {
                return code + " " + description;
            }
        }

        /**
         * A text body of fixed length.
         */
        public Response(Status status, String mimeType, String text) {
            this(status, mimeType, StringUtils.toBytes(text == null ? "" : text));
        }

        private Response(Status status, String mimeType, byte[] body) {
            super(status, mimeType, new ByteArrayInputStream(body), body.length);
        }

        /**
         * A stream sent chunked to its end; a null stream gives an empty body.
         */
        public Response(Status status, String mimeType, InputStream data) {
            super(status, mimeType, data, data == null ? 0 : -1);
        }

        /**
         * Bytes rangeStart..rangeEnd (inclusive) of the stream, with Content-Range over its whole
         * length.
         */
        public Response(Status status, String mimeType, InputStream data, int rangeStart, int rangeEnd) {
            super(status, mimeType, data, data == null ? 0 : rangeEnd - rangeStart + 1);
            if (data != null) {
                try {
                    int total = data.available();
                    long skipped = 0;
                    while (skipped < rangeStart) {
                        long n = data.skip(rangeStart - skipped);
                        if (n <= 0) {
                            break;
                        }
                        skipped += n;
                    }
                    addHeader("Content-Range", String.format("bytes %d-%d/%d", rangeStart, rangeEnd, total));
                    addHeader("Accept-Ranges", "bytes");
                } catch (IOException e) {
                    Logger2.error("m3u8", "skip to range start failed: " + e.toString());
                }
            }
        }

        /**
         * The live UDP/multicast stream of ip:port: the blocks NativeSocket's receiver queues, in
         * order, until the client goes or a newer request (sessionId) takes over the queue.
         */
        public Response(Status status, String mimeType, String ip, int port, int sessionId, Socket socket) {
            super(status, mimeType, new UdpStream(sessionId, socket), -1);
            Logger2.debug("m3u8", String.format("udp stream start, %s:%d, sessionId: %d", ip, port, sessionId));
        }

        /**
         * One TS segment fetched from url and, when a key and iv are given, AES-decrypted. A failed
         * fetch answers 404 with no body.
         */
        public Response(Status status, String mimeType, String url, byte[] aesKey, byte[] aesIv, Socket socket) {
            this(status, mimeType, fetchTs(url, aesKey, aesIv));
            if (getData() instanceof ByteArrayInputStream && ((ByteArrayInputStream) getData()).available() == 0) {
                setStatus(Status.NOT_FOUND);
            }
        }

        /**
         * The continuous TS of the adaptive ("RA") mode: the playlist manager's segments one after
         * the other, each at the rendition the measured speed allows, from seekTo seconds on.
         */
        public Response(Status status, String mimeType, QualityLevel level, int seekTo, int sessionId) {
            super(status, mimeType, new RaStream(level, seekTo, sessionId), -1);
        }

        /**
         * Fetches a segment, records the download speed (bytes/s) for the bitrate choice and the
         * statistics, and decrypts it. Returns an empty array when the fetch fails.
         */
        public static byte[] fetchTs(String url, byte[] aesKey, byte[] aesIv) {
            try {
                long start = TimeUtils.currentTimeMillis();
                HttpResult result = HttpRequest.fetchResponse(url, PlayProxyConfig.readTimeoutMs, PlayProxyConfig.maxReadRetries);
                byte[] data;
                try {
                    data = StringUtils.readBytes(result.stream);
                } finally {
                    result.stream.close();
                }
                long elapsed = Math.max(1, TimeUtils.currentTimeMillis() - start);
                int speed = (int) (data.length * 1000L / elapsed);
                M3u8Proxy.getInstance().recordSpeed(speed);
                M3u8Proxy.getInstance().recordDelay(speed);
                if (aesKey != null && aesIv != null) {
                    data = CryptoUtil.decryptAes(aesIv, aesKey, data);
                }
                return data == null ? new byte[0] : data;
            } catch (Exception e) {
                Logger2.error("m3u8", "ts request failed: " + e.toString() + ", url: " + url);
                return new byte[0];
            }
        }
    }

    /**
     * Reads NativeSocket's block queue: block consumedCount % bufferCount is copied out before
     * consumedCount moves on, since the receiver may refill it right after.
     */
    /** Hands out the bytes of one chunk after another; a null chunk ends the stream. */
    abstract static class ChunkStream extends InputStream {
        byte[] chunk;
        int pos;

        abstract byte[] nextChunk() throws IOException;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (chunk == null || pos >= chunk.length) {
                chunk = nextChunk();
                pos = 0;
                if (chunk == null) {
                    return -1;
                }
            }
            int n = Math.min(len, chunk.length - pos);
            System.arraycopy(chunk, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    /**
     * Reads NativeSocket's block queue: block consumedCount % bufferCount is copied out before
     * consumedCount moves on, since the receiver may refill it right after.
     */
    static class UdpStream extends ChunkStream {
        final int sessionId;
        final Socket socket;

        UdpStream(int sessionId, Socket socket) {
            this.sessionId = sessionId;
            this.socket = socket;
        }

        boolean isCurrent() {
            M3u8ProxyServer server = M3u8Proxy.getInstance().getProxyServer();
            return server != null && server.isAlive() && server.sessionId == sessionId
                    && (socket == null || !socket.isClosed());
        }

        @Override
        byte[] nextChunk() {
            while (isCurrent()) {
                if (NativeSocket.consumedCount < NativeSocket.blockCount) {
                    int index = (int) (NativeSocket.consumedCount % NativeSocket.bufferCount);
                    byte[] block = NativeSocket.buffers.get(index).clone();
                    NativeSocket.consumedCount++;
                    return block;
                }
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }
    }

    static class RaStream extends ChunkStream {
        final QualityLevel level;
        final int seekTo;
        final int sessionId;
        int index = 0;

        RaStream(QualityLevel level, int seekTo, int sessionId) {
            this.level = level;
            this.seekTo = seekTo;
            this.sessionId = sessionId;
        }

        @Override
        byte[] nextChunk() throws IOException {
            while (true) {
                if (M3u8ProxyServer.tsSessionId != sessionId || !M3u8Proxy.getInstance().isHlsServerRunning()) {
                    return null;
                }
                BitrateController bitrateController = PlayProxyConfig.bitrateController;
                TsSegment segment = null;
                if (bitrateController != null && bitrateController.ready) {
                    int speed = M3u8Proxy.getInstance().getAverageDelay();
                    if (speed == 0 && level == QualityLevel.RAWithHigh) {
                        speed = Integer.MAX_VALUE / 10;
                    }
                    segment = bitrateController.takeNextSegment(index, speed, seekTo * 1000);
                    if (segment == null && bitrateController.fixedMode) {
                        Logger2.info("m3u8_info_throw_BufferEnd", "0");
                        return null;
                    }
                }
                if (segment == null) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return null;
                    }
                    continue;
                }
                index++;
                String url = segment.url;
                if (!url.toLowerCase().startsWith("http") && !StringUtils.isEmpty(PlayProxyConfig.currentUrl)) {
                    String preUrl = PlayProxyConfig.currentUrl;
                    url = preUrl.substring(0, preUrl.lastIndexOf("/") + 1) + url;
                }
                return Response.fetchTs(url, segment.data, segment.key);
            }
        }
    }
}
