/*
 * Runs a local HTTP server that hands a media player generated HLS playlists, segment responses,
 * UDP or multicast stream endpoints, local files and app assets. The overridden serve method
 * counts request bursts, stamps each request with a new session id, parses any byte-range header
 * and checks the player session. It then dispatches on which query parameter is present to one of
 * the serve* methods. Playlist generation reads the segment sizes held by
 * PlayProxyConfig.bitrateController, and stream waits poll NativeSocket counters. Per-playback
 * state in instance fields such as lastSeqId, seqOffset and lastM3u8 is shared between requests
 * and cleared by reset.
 */
package app.hls;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.utils.NativeSocket;

import app.server.EventDispatcher;
import app.server.HttpServer;
import app.server.Logger2;
import app.server.StringUtils;
import app.time.TimeUtils;
import app.stream.QualityLevel;
import app.stream.TsSegment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;

/**
 *
 * http server
 *
 */
public class M3u8ProxyServer extends HttpServer {

    /**
     * Quality mode of the most recent playlist request; serveM3u8Ra writes it and the seqId branch
     * of serve reads it to choose a fallback delay. Being static, it is shared by every instance.
     */
    public static QualityLevel tsMode = QualityLevel.RAWithLow;
    /**
     * Copy of sessionId taken when serveTsRa handles a request; static, so the last such request
     * on any instance wins.
     */
    public static int tsSessionId;
    public String sessionTag = "";
    /**
     * Only cleared by reset; no method shown here reads or changes it otherwise.
     */
    public long pendingBytes = 0;
    public int sessionId = 0;
    /**
     * Last segment id handed out through the seqId branch, so repeated requests for the same
     * segment do not advance seqOffset twice; -1 means none yet.
     */
    public int lastSeqId = -1;
    /**
     * Running byte total of distinct segments served, used to key bitrateMap by each segment's
     * starting offset.
     */
    public int seqOffset = 0;
    /**
     * Last non-empty playlist, returned again when the buffer has no segments so the player never
     * receives an empty playlist.
     */
    public String lastM3u8 = "";
    /**
     * Start of the current one-second window used for request-burst detection in serve.
     */
    public long lastRequestTime = 0;
    public int requestBurstCount = 0;

    public M3u8ProxyServer(int port) {
        super(port);
    }

    /**
     * Builds a live or fixed-length HLS playlist from the controller's segment map, optionally
     * waiting first for the controller to become ready. When not in fixed mode it lists at most
     * three segments, or only one once playback is completed with fewer than two segments pending.
     * If the map is empty it repeats the previous playlist. The response is 404 when the result is
     * empty or the controller reports an error code.
     */
    public Response serveM3u8Ra(String uri, QualityLevel level, boolean needWait, int seekTo) {

        tsMode = level;

        Logger2.debug("m3u8", String.format("proxy received m3u8 ra request: %s, sessionId: %d", uri, sessionId));

        // Polls every 40 ms for readiness, for up to desired/40+1 rounds; e.g. a 3000 ms timeout
        // with 2 retries gives 9000 ms and 226 rounds. An interrupted sleep does not count a
        // round, and a dead server ends the wait at once.
        if (needWait) {
            int loopCount = 0;
            int desired = PlayProxyConfig.connectTimeoutMs * (PlayProxyConfig.maxConnectRetries + 1);
            while ((PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.ready) == false && loopCount < (desired / 40 + 1)) {
                try {
                    if (isAlive()) {
                        Logger2.debug("m3u8", "m3u8 not ready, wait 40 ms");
                        Thread.sleep(40);
                        loopCount++;
                    } else {
                        Logger2.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        String result = "";
        int headSeqId = 0;
        int availableTsNum = 0;

        DecimalFormat df = new DecimalFormat("0.000");

        if (PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.ready) {
            sb.append("#EXTM3U" + "\n");
            sb.append("#EXT-X-VERSION:3" + "\n");
            SparseIntArray seqs = PlayProxyConfig.bitrateController.getSeqSizes();
            int seqsCount = seqs.size();
            // Near the end of a non-fixed stream, listing a single segment keeps the player from
            // racing past what is still pending.
            if (PlayProxyConfig.isCompleted && PlayProxyConfig.bitrateController.getPendingCount() < 2 && PlayProxyConfig.bitrateController.fixedMode == false) {
                if (seqsCount > 0) {
                    seqsCount = 1;
                }
            } else {
                if (seqsCount > 3 && PlayProxyConfig.bitrateController.fixedMode == false) {
                    seqsCount = 3;
                }
            }
            Logger2.debug("m3u8","unrequested ts num(" + PlayProxyConfig.bitrateController.getPendingCount() + ") in buffer");
            int maxEXTINF = 0;
            int tsLen = 0;

            for (int i=0; i<seqsCount; i++) {
                int si = seqs.keyAt(i);
                int tsDuration = seqs.valueAt(i);
                tsLen += tsDuration;
                if (i == 0) {
                    headSeqId = si;
                    sb.append("#EXT-X-MEDIA-SEQUENCE:").append(String.valueOf(headSeqId)).append("\n");
                } else {
                    // A gap in consecutive sequence ids discards the entries built so far and
                    // restarts the playlist at the new id, so the player only sees a contiguous
                    // run. headSeqId keeps the first key and is used only in the log.
                    if (si != seqs.keyAt(i-1)+1 && PlayProxyConfig.bitrateController.fixedMode == false) {
                        sb = new StringBuilder();
                        sb.append("#EXTM3U" + "\n");
                        sb.append("#EXT-X-VERSION:3" + "\n");
                        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(String.valueOf(si)).append("\n");
                    }
                }
                boolean shouldAdd = true;
                if (PlayProxyConfig.bitrateController.fixedMode) {
                    // tsLen already includes this segment, so a segment is dropped when the seek
                    // point lies past both its end and the next segment's end. E.g. with 4000 ms
                    // segments and seekTo 10: segment 0 (tsLen 4000, 10000 >= 8000) is skipped,
                    // segment 1 (tsLen 8000, 10000 < 12000) is kept. Listing therefore starts one
                    // segment before the one that contains the seek point.
                    int seekToMs = seekTo * 1000;
                    // skip segments that end before the seek position
                    if (seekToMs > tsLen && (i == seqsCount-1 || seekToMs >= tsLen+seqs.valueAt(i+1))) {
                        shouldAdd = false;
                    }
                }
                if (shouldAdd) {
                    sb.append("#EXTINF:").append(df.format(((float) tsDuration) / 1000)).append(",").append("\n");
                    // Each entry points back at this server with seqId as a parameter, so the
                    // player's segment fetch lands in the seqId branch of serve.
                    sb.append(String.format("http://127.0.0.1:%d/%d.ts?seqId=%d\n", getListeningPort(), si, si));
                    availableTsNum++;
                    if (tsDuration > maxEXTINF) {
                        maxEXTINF = tsDuration;
                    }
                }
            }
            // Offset 25 is the length of "#EXTM3U\n" (8) plus "#EXT-X-VERSION:3\n" (17), so the
            // target duration goes right after the version line even when the builder was
            // restarted. The value rounds up, e.g. a longest segment of 4500 ms gives 4+1 = 5.
            sb.insert(25, "#EXT-X-TARGETDURATION:"+String.valueOf(maxEXTINF/1000+1)+"\n");
            if (PlayProxyConfig.bitrateController.fixedMode) {
                sb.append("#EXT-X-ENDLIST\n");
            }
            result = sb.toString();

            // The check uses the capped segment count, so playlists whose entries were all skipped
            // by the seek filter are still kept as lastM3u8.
            if (seqsCount == 0) { //不返回空m3u8
                Logger2.warn("m3u8", "buffer no m3u8 data, in order to not return empty, so returned the previous results");
                result = lastM3u8;
            } else {
                lastM3u8 = result;
            }

            // Records when a live playlist was last served. Fixed-mode playlists leave the
            // timestamp untouched.
            if (!PlayProxyConfig.bitrateController.fixedMode) {
                PlayProxyConfig.bitrateController.lastTime = SystemClock.elapsedRealtime();
            }

        }

        Response.Status status = Response.Status.OK;
        if (StringUtils.isEmpty(result)) {
            status = Response.Status.NOT_FOUND;
            Logger2.error("m3u8_err_throw", String.valueOf(1001));
        } else if (PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.errorCode > 0) {
            status = Response.Status.NOT_FOUND;
            Logger2.error("m3u8_err_throw", String.valueOf(1002));
        }
        Logger2.debug("m3u8", String.format("m3u8 proxy response result(%d, %d, %d): %s", status.getCode(), headSeqId, availableTsNum, result));

        return new Response(status, "audio/x-mpegurl", result);
    }

    /**
     * Passes everything to serveM3u8Ra; ismp4 is not used.
     */
    public Response serveM3u8Proxy(String uri, QualityLevel level, boolean ismp4, boolean needWait, int seekTo) {
        return serveM3u8Ra(uri, level, needWait, seekTo);
    }

    /**
     * Waits for enough UDP or multicast data, then returns a one-entry playlist whose single huge
     * segment points back to this server with ism=0. The player's next request therefore takes the
     * direct-play branch in serve. A url starting with neither prefix gets an EXTINF line with no
     * URI after it.
     */
    public Response serveBigTsM3u8(String url, boolean needWait) {
        Logger2.debug("m3u8", String.format("proxy received m3u8(big ts), sessionId: %d", sessionId));

        if (needWait) {
            int loopCount = 0;
            int desired = PlayProxyConfig.socketTimeoutMs;
            // Buffered bytes are blockCount*bufferSize; waiting continues until they reach
            // startPlayBufferBytes. After desired/40+1 rounds, NativeSocket.handleError decides
            // whether the countdown restarts or the wait gives up.
            while (NativeSocket.blockCount == 0 || NativeSocket.blockCount*NativeSocket.bufferSize < PlayProxyConfig.startPlayBufferBytes) {
                if (loopCount >= (desired / 40 + 1)) {
                    // timed out: restart the wait only if handleError allows it
                    if (NativeSocket.handleError("2001")) {
                        loopCount = 0;
                        continue;
                    }
                    break;
                }
                try {
                    if (isAlive()) {
                        Logger2.debug("m3u8", String.format("udp not ready(received:%dKB, desired:%dKB), wait 40 ms", NativeSocket.blockCount*NativeSocket.bufferSize/1024, PlayProxyConfig.startPlayBufferBytes/1024));
                        Thread.sleep(40);
                        loopCount++;
                    } else {
                        Logger2.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // With no data at all, even after a timed-out wait, the player gets 404 instead of a
        // playlist.
        if (NativeSocket.blockCount == 0) {
            Logger2.error("m3u8_err_throw", String.valueOf(2001));
            return new Response(Response.Status.NOT_FOUND, "video/mp2t", "");
        }

        StringBuilder sb = new StringBuilder();
        String result;

        DecimalFormat df = new DecimalFormat("0.000");

        sb.append("#EXTM3U" + "\n");
        sb.append("#EXT-X-VERSION:3" + "\n");
        // The maximum int as both target and segment duration presents the live stream as one
        // endless segment.
        sb.append("#EXT-X-TARGETDURATION:" + String.valueOf(Integer.MAX_VALUE) + "\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:" + "0" + "\n");
        sb.append("#EXTINF:").append(df.format(Integer.MAX_VALUE)).append(",").append("\n");

        if (url.toLowerCase().startsWith("udp")) {
            url = URLEncoder.encode(url);
            sb.append(String.format(Locale.getDefault(),"http://127.0.0.1:%d/?udpUrl=%s&ism=0", M3u8Proxy.getInstance().getProxyServer().getListeningPort(), url));
        } else if (url.toLowerCase().startsWith("multi")){
            url = URLEncoder.encode(url);
            sb.append(String.format(Locale.getDefault(),"http://127.0.0.1:%d/?multiUrl=%s&ism=0", M3u8Proxy.getInstance().getProxyServer().getListeningPort(), url));
        }

        result = sb.toString();

        Response.Status status = Response.Status.OK;
        Logger2.verbose("m3u8", String.format("m3u8 proxy response result(m3u8 with big ts): %s", result));

        return new Response(status, "audio/x-mpegurl", result);
    }

    /**
     * Direct-play handler for multicast URLs: it waits for buffered data as serveBigTsM3u8 does,
     * then extracts ip and port and returns a streaming response bound to the caller's socket. A
     * missing ip or port gives 500.
     */
    public Response serveMultiTs(String url, Socket socket, boolean needWait) {
        Logger2.debug("m3u8", String.format("proxy received multi request: %s, sessionId: %d", url, sessionId));

        if (needWait) {
            int loopCount = 0;
            int desired = PlayProxyConfig.socketTimeoutMs;
            while (NativeSocket.blockCount == 0 || NativeSocket.blockCount*NativeSocket.bufferSize < PlayProxyConfig.startPlayBufferBytes) {
                if (loopCount >= (desired / 40 + 1)) {
                    // timed out: restart the wait only if handleError allows it
                    if (NativeSocket.handleError("2001")) {
                        loopCount = 0;
                        continue;
                    }
                    break;
                }
                try {
                    if (isAlive()) {
                        Logger2.debug("m3u8", String.format("udp not ready(received:%dKB, desired:%dKB), wait 40 ms", NativeSocket.blockCount*NativeSocket.bufferSize/1024, PlayProxyConfig.startPlayBufferBytes/1024));
                        Thread.sleep(40);
                        loopCount++;
                    } else {
                        Logger2.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (NativeSocket.blockCount == 0) {
            Logger2.error("m3u8_err_throw", String.valueOf(2001));
            return new Response(Response.Status.NOT_FOUND, "video/mp2t", "");
        }

        Response.Status status = Response.Status.OK;
        int port = 0;
        String ip = "";
        for (String one : url.split("/")) {
            one = one.toLowerCase();
            String[] tmp = one.split(":");
            if (tmp.length>1) {
                //ip:
                if (tmp[0].equalsIgnoreCase("ip")) {
                    ip = one.substring(3);
                } else if (tmp[0].equalsIgnoreCase("port")) {
                    port = Integer.parseInt(tmp[1], 10);
                }
            }
        }

        if (ip.equalsIgnoreCase("") || port == 0) {
            status = Response.Status.INTERNAL_ERROR;
        }

        if (status == Response.Status.INTERNAL_ERROR) {
            return new Response(status, "video/mp2t", "");
        } else {
            return new Response(status, "video/mp2t", ip, port, sessionId, socket);
        }
    }

    /**
     * Records seqId into PlayProxyConfig.skippedFrames and returns a response that carries the
     * segment URL, the optional key and IV bytes and the client socket.
     */
    public Response serveTs(String url, byte[] aesKey, byte[] aesIv, int seqId, Socket socket) {
        PlayProxyConfig.skippedFrames = seqId;

        Logger2.debug("m3u8", String.format("proxy received ts request: %s, sessionId: %d, seqId: %d", url, sessionId, seqId));

        Response.Status status = Response.Status.OK;

        return new Response(status, "video/mp2t", url, aesKey, aesIv, socket);
    }

    /**
     * Starts the online manager once per parse cycle: the parsing flag is cleared before
     * startOnlineManager runs, so later requests skip it until the flag is set again.
     */
    public Response serveTsRa(String url, QualityLevel ismp4, int seekTo) {
        tsSessionId = sessionId;

        Logger2.debug("m3u8", String.format("proxy received ts ra request: %s, sessionId: %d", url, tsSessionId));

        if (M3u8Proxy.getInstance().parsing) {
            M3u8Proxy.getInstance().parsing = false;
            M3u8Manager.startOnlineManager(url, ismp4);
        }

        Response.Status status = Response.Status.OK;

        return new Response(status, "video/mp2t", ismp4, seekTo, sessionId);
    }

    /**
     * Direct-play handler for udp URLs: it waits for buffered data, parses host and port, and
     * returns a streaming response on the caller's socket. Any parse exception becomes a 500.
     */
    public Response serveUdp(String url, Socket socket, boolean needWait) {
        Logger2.debug("m3u8", String.format("proxy received udp request: %s, sessionId: %d", url, sessionId));

        if (needWait) {
            int loopCount = 0;
            int desired = PlayProxyConfig.socketTimeoutMs;
            while (NativeSocket.blockCount == 0 || NativeSocket.blockCount*NativeSocket.bufferSize < PlayProxyConfig.startPlayBufferBytes) {
                if (loopCount >= (desired / 40 + 1)) {
                    // timed out: restart the wait only if handleError allows it
                    if (NativeSocket.handleError("2001")) {
                        loopCount = 0;
                        continue;
                    }
                    break;
                }
                try {
                    if (isAlive()) {
                        Logger2.debug("m3u8", String.format("udp not ready(received:%dKB, desired:%dKB), wait 40 ms", NativeSocket.blockCount*NativeSocket.bufferSize/1024, PlayProxyConfig.startPlayBufferBytes/1024));
                        Thread.sleep(40);
                        loopCount++;
                    } else {
                        Logger2.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (NativeSocket.blockCount == 0) {
            Logger2.error("m3u8_err_throw", String.valueOf(2001));
            return new Response(Response.Status.NOT_FOUND, "video/mp2t", "");
        }

        Response.Status status = Response.Status.OK;
        int port = 0;
        String ip = "";
        try {
            String str = url.substring(6);
            if (url.toLowerCase().startsWith("udp://@")) {
                str = url.substring(7);
            }

            // Bracketed IPv6 hosts are split at the last colon, so "[ff02::1]:5000" yields ip
            // "[ff02::1]" with brackets kept and port 5000. Without "]:" the port is parsed from
            // the url after its seventh character.
            if (str.contains("]")) {
                if (str.contains("]:")) {
                    ip = str.substring(0, str.lastIndexOf(":"));
                    port = Integer.valueOf(str.substring(str.lastIndexOf(":")+1), 10);
                } else {
                    port = Integer.valueOf(url.substring(7), 10);
                }
            } else {
                if (str.contains(":")) {
                    ip = str.split(":")[0];
                    port = Integer.valueOf(str.split(":")[1], 10);
                } else {
                    port = Integer.valueOf(str, 10);
                }
            }
        } catch (Exception e) {
            status = Response.Status.INTERNAL_ERROR;
        }

        if (status == Response.Status.INTERNAL_ERROR) {
            return new Response(status, "video/mp2t", "");
        } else {
            return new Response(status, "video/mp2t", ip, port, sessionId, socket);
        }
    }

    /**
     * Entry point for every request. The first matching parameter in order playerSessionId,
     * m3u8Url, multiUrl, udpUrl, localUrl, fileUrl, tsUrl, seqId decides the handler. The bare
     * path is used only when none match.
     */
    @Override
    public Response serve(SocketRequest request) {

        // Uses a fixed window rather than a sliding one: lastRequestTime moves only when more than
        // 1000 ms have passed. Within one window the first request sets the count to 0 and each
        // later one adds 1, so the 12th request in the same second is the first to be warned
        // about.
        long nowTime = TimeUtils.currentTimeMillis();
        if (lastRequestTime == 0) {
            lastRequestTime = nowTime;
        } else {
            if ((nowTime - lastRequestTime) > 1000) {
                requestBurstCount = 0;
                lastRequestTime = nowTime;
            } else {
                requestBurstCount++;
                if (requestBurstCount > 10) {
                    Logger2.warn("m3u8", "mediaPlayer request data is too frequently");
                }
            }
        }

        String uri = request.getUri();

        // Pre-increment gives each request a fresh id starting at 1; reset does not clear it.
        request.setSessionId(++sessionId);

        Response.Status status = Response.Status.OK;

        int rangeStart = Integer.MIN_VALUE;
        int rangeEnd = Integer.MIN_VALUE;

        Map<String, String> requestHeaders = request.getHeaders();
        String range = null;
        // "bytes=100-" sets 100 to Integer.MAX_VALUE, which serveFile resolves to the file end,
        // and "bytes=100-199" sets 100 to 199. A suffix form such as "bytes=-500" leaves both at
        // MIN_VALUE, which serveFile treats as a full response.
        if (requestHeaders.containsKey("range")) {
            range = requestHeaders.get("range").toLowerCase().replace("bytes=", "");
            if (range.endsWith("-")) {
                rangeStart = Integer.parseInt(range.replace("-", ""), 10);
                rangeEnd = Integer.MAX_VALUE;
            } else if (!range.startsWith("-") && range.contains("-")) {
                rangeStart = Integer.parseInt(range.split("-")[0], 10);
                rangeEnd = Integer.parseInt(range.split("-")[1], 10);
            }
        }

        /**
         * m3u8 parameters
         *
         * m3u8Url
         * proxyType
         * tsProxyOnDemand
         * needWait
         * vodSeekTo
         * playerSessionId
         *
         */

        //check player sessionId
        Map<String, String> parms = request.getParameters();
        QualityLevel tsProxyMode = QualityLevel.Level2Low;
        // A playerSessionId different from MediaPlayerPlus.sessionCounter belongs to a released
        // player, so it gets 500 before any data is served.
        if (parms.containsKey("playerSessionId")) {
            int requestedPlayerSessionId = Integer.parseInt(parms.get("playerSessionId"), 10);
            Logger2.debug("m3u8", String.format("m3u8HttpServer playerSessionId: %d", requestedPlayerSessionId));
            int currentPlayerSessionId = MediaPlayerPlus.sessionCounter;
            if (currentPlayerSessionId != requestedPlayerSessionId) {
                Logger2.warn("m3u8", String.format("media player request the data was released, so return 500, currentPlayerSessionId: %d, requestedPlayerSessionId: %d", currentPlayerSessionId, requestedPlayerSessionId));
                return new Response(Response.Status.INTERNAL_ERROR, "text/html", "");
            }
        }

        if (parms.containsKey("m3u8Url")) {
            String m3u8Url = URLDecoder.decode(parms.get("m3u8Url"));
            // proxyType is an ordinal into QualityLevel.values(). Both branches end in
            // serveM3u8Ra, since serveM3u8Proxy only forwards.
            tsProxyMode = QualityLevel.values()[Integer.parseInt(URLDecoder.decode(parms.get("proxyType")), 10)];
            boolean tsProxyOnDemand = Boolean.parseBoolean(URLDecoder.decode(parms.get("tsProxyOnDemand")));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(parms.get("needWait")));
            int vodSeekTo = Integer.parseInt(URLDecoder.decode(parms.get("vodSeekTo")), 10);
            if (tsProxyMode == QualityLevel.Level2Low || tsProxyMode == QualityLevel.Level2High) {
                return serveM3u8Proxy(m3u8Url, tsProxyMode, tsProxyOnDemand, needWait, vodSeekTo);
            } else {
                return serveM3u8Ra(m3u8Url, tsProxyMode, needWait, vodSeekTo);
            }
        } else if (parms.containsKey("multiUrl")) {
            String multiUrl = URLDecoder.decode(parms.get("multiUrl"));
            String isBigTs = URLDecoder.decode(parms.get("ism"));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(parms.get("needWait")));
            // ism=1 asks for the wrapping playlist; the playlist it returns links back with ism=0,
            // which lands in the direct-play branch.
            if (isBigTs.equalsIgnoreCase("1")) { //need m3u8
                return serveBigTsM3u8(multiUrl, needWait);
            } else { //direct play
                return serveMultiTs(multiUrl, request.getSocket(), needWait);
            }
        } else if (parms.containsKey("udpUrl")) {
            String udpUrl = URLDecoder.decode(parms.get("udpUrl"));
            String isBigTs = URLDecoder.decode(parms.get("ism"));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(parms.get("needWait")));
            if (isBigTs.equalsIgnoreCase("1")) { //need m3u8
                return serveBigTsM3u8(udpUrl, needWait);
            } else { //direct play
                return serveUdp(udpUrl, request.getSocket(), needWait);
            }
        } else if (parms.containsKey("localUrl")) {
            String localUrl = URLDecoder.decode(parms.get("localUrl"));
            return serveLocal(localUrl);
        } else if (parms.containsKey("fileUrl")) {
            // Unlike the other parameters, fileUrl and contentType are passed on without URL
            // decoding.
            String fileUrl = parms.get("fileUrl");
            String contentType = parms.get("contentType");
            return serveFile(fileUrl, contentType, rangeStart, rangeEnd);
        } else if (parms.containsKey("tsUrl")) {
            String tsUrl = URLDecoder.decode(parms.get("tsUrl"));
            byte[] aesKey = null;
            byte[] aesIv = null;

            if (parms.containsKey("aesKey") && !StringUtils.isEmpty(parms.get("aesKey"))) {
                aesKey = StringUtils.toBytes(URLDecoder.decode(parms.get("aesKey")));
            }
            if (parms.containsKey("aesIv") && !StringUtils.isEmpty(parms.get("aesIv"))) {
                aesIv = StringUtils.toBytes(URLDecoder.decode(parms.get("aesIv")));
            }
            // Key and IV are optional: an absent or empty parameter leaves them null. The sequence
            // id is always 0 on this path.
            return serveTs(tsUrl, aesKey, aesIv, 0, request.getSocket());
        } else if (parms.containsKey("seqId")) {
            // With no measured delay in RAWithHigh mode, Integer.MAX_VALUE/10 is used as the delay
            // passed to the controller.
            int averageDelay = M3u8Proxy.getInstance().getAverageDelay();
            if (averageDelay == 0) {
                if (tsMode == QualityLevel.RAWithHigh) {
                    averageDelay = Integer.MAX_VALUE/10;
                }
            }
            int seqId = Integer.parseInt(URLDecoder.decode(parms.get("seqId")), 10);
            if (PlayProxyConfig.bitrateController == null) {
                return new Response(status, "video/mp2t", "");
            } else {
                // While the proxy is running, waits at most 20 rounds of 50 ms, about one second,
                // for the controller to report a sufficient bitrate, then fetches the segment
                // anyway. A null segment gives an empty 200 response.
                if (PlayProxyConfig.isRunning) {
                    int waitCount = 0;
                    while (PlayProxyConfig.bitrateController.isBitrateSufficient(averageDelay) == false && waitCount < 20) {
                        waitCount++;
                        try {
                            Logger2.verbose("m3u8", "wait m3u8");
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                TsSegment m3u8 = PlayProxyConfig.bitrateController.getSegment(seqId, averageDelay);
                if (m3u8 == null) {
                    return new Response(status, "video/mp2t", "");
                } else {
                    EventDispatcher.post(401002, m3u8.bitrate);
                }
                // Sizes accumulate only on a new seqId, so bitrateMap is keyed by each segment's
                // starting byte offset. E.g. sizes 1000 then 1500 give keys 0 and 1000, and a
                // repeated request for the second segment reuses key 1000.
                if (lastSeqId != seqId) {
                    lastSeqId = seqId;
                    seqOffset += m3u8.size;
                }
                int tsTimestamp = m3u8.duration;
                if (tsTimestamp > 0) {
                    Logger2.info("m3u8_info_throw_TsTimestamp", String.valueOf(tsTimestamp));
                }
                PlayProxyConfig.bitrateMap.put(seqOffset - m3u8.size, m3u8.bitrate);
                String tmpUrl = m3u8.url;
                if (!(tmpUrl.toLowerCase().startsWith("http")) && !StringUtils.isEmpty(PlayProxyConfig.currentUrl)) {
                    String preUrl = PlayProxyConfig.currentUrl;
                    tmpUrl = preUrl.substring(0, preUrl.lastIndexOf("/")+1) + tmpUrl;
                }
                return serveTs(tmpUrl, m3u8.data, m3u8.key, m3u8.seqId, request.getSocket());
            }
        } else if (uri != null) {
            // "/m3u8offline" builds a playlist with the Unavailable level, waiting for readiness
            // and no seek. Other non-null paths fall through to an empty 200 response, and only a
            // null uri gets 400.
            if (uri.equalsIgnoreCase("/m3u8offline")) {
                return serveM3u8Ra("", QualityLevel.Unavailable, true, 0);
            } else if (uri.equalsIgnoreCase("/m")) {
                return new Response(status, "text/html", PlayProxyConfig.monitorPage);
            }
        } else {
            return new Response(Response.Status.BAD_REQUEST, "text/html", "");
        }

        return new Response(status, "text/html", "");
    }

    /**
     * Clears per-playback playlist and offset state before the base reset. sessionId and the burst
     * counters keep their values.
     */
    @Override
    public void reset() {
        sessionTag = "";
        pendingBytes = 0;
        lastSeqId = -1;
        seqOffset = 0;
        lastM3u8 = "";
        super.reset();
    }

    /**
     * Serves a file from the device path in uri, whole or as a byte range. Failure to open gives a
     * 500 response with a null stream, still using the ranged form when a range was requested.
     */
    public Response serveFile(String uri, String contentType, int rangeStart, int rangeEnd) {

        InputStream fileInputStream = null;

        Logger2.debug("m3u8", String.format("proxy received file request: %s, rangeStart: %d, rangeEnd: %d, sessionId: %d", uri, rangeStart, rangeEnd, sessionId));

        Response.Status status = Response.Status.OK;

        String path = uri.substring(7);

        try {
            // Of the apps' private data, only the offline downloads' folder is served.
            String canonicalPath = new File(path).getCanonicalPath() + File.separator;
            // Both sides of the comparison end with a separator, so a sibling whose name merely
            // starts with the data directory's name is not matched. A path under the data
            // directory outside TaskManager.rootDir throws and becomes a 500.
            if (canonicalPath.startsWith(Environment.getDataDirectory().getCanonicalPath() + File.separator)
                    && (TaskManager.rootDir == null || !canonicalPath.startsWith(new File(TaskManager.rootDir).getCanonicalPath() + File.separator))) {
                throw new FileNotFoundException(path);
            }
            fileInputStream = new FileInputStream(path);

            // An open-ended range is closed at the last byte reported by available(); e.g. 5000
            // available bytes give rangeEnd 4999.
            if (rangeEnd == Integer.MAX_VALUE) {
                rangeEnd = fileInputStream.available() - 1;
                Logger2.debug("m3u8", String.format("fixed range end: %d", rangeEnd));
            }

        } catch (Exception e) {
            status = Response.Status.INTERNAL_ERROR;
            Logger2.error("m3u8", "open local file failed: " + uri);
        }

        if (rangeStart != Integer.MIN_VALUE && rangeEnd != Integer.MIN_VALUE) {
            // Any request carrying a parsed range gets 206 on success.
            if (status == Response.Status.OK) {
                status = Response.Status.PARTIAL_CONTENT;
            }
            return new Response(status, contentType, fileInputStream, rangeStart, rangeEnd);
        } else {
            return new Response(status, contentType, fileInputStream);
        }
    }

    /**
     * Opens an app asset named by the uri after its first eight characters and streams it as
     * video/mp2t. If the asset cannot be opened, the response is 500 with a null stream.
     */
    public Response serveLocal(String uri) {
        InputStream fileInputStream = null;

        Logger2.debug("m3u8", String.format("proxy received local request: %s, sessionId: %d", uri, sessionId));

        Response.Status status = Response.Status.OK;

        String path = uri.substring(8);
        AssetManager assetManager = PlayProxyConfig.appContext.getAssets();
        try {
            fileInputStream = assetManager.open(path);
        } catch (Exception e) {
            status = Response.Status.INTERNAL_ERROR;
            Logger2.error("m3u8", "open local file failed: " + uri);
        }

        return new Response(status, "video/mp2t", fileInputStream);
    }
}
