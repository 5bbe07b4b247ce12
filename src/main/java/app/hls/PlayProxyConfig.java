package app.hls;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.server.CryptoUtil;
import app.server.StringUtils;
import app.stream.BitrateController;
import app.stream.PlayerType;
import app.stream.SegmentState;
import app.stream.TrackInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state of the local proxy, shared by the players, the proxy server and the playlist
 * manager. Most values are written by the player's setters before a play starts.
 */
public class PlayProxyConfig {

    public static BitrateController bitrateController;
    public static Map<String, byte[]> keyCache = new HashMap<>();

    public static int connectTimeoutMs;
    public static int maxConnectRetries;
    public static int readTimeoutMs;
    public static int maxReadRetries;
    public static int socketTimeoutMs;
    public static int timeoutMs;
    public static int startPlayBufferBytes;
    public static int udpStraightLost;
    public static int minBufferMs;
    public static int lastIndex;
    public static int averageSpeed;
    public static int lastDelay;
    public static int currentSpeed;
    public static int retryCount;
    public static int errorCount;
    public static int pendingCount;
    public static int heartbeatIntervalMs = 2000;
    public static int maxSegmentCount = Integer.MAX_VALUE;
    /**
     * Buffered segment count above which the playlist manager gives up (error 1006).
     */
    public static int maxBufferedSegments = 100;
    /**
     * In ms; divided by the 40 ms receive tick it gives the count of full-queue ticks before 2104.
     */
    public static int maxQueueMs = 2000;
    public static int droppedFrames;
    public static int skippedFrames;

    public static long firstSampleTime;
    public static long playStartTime;
    public static long firstBufferTime;

    public static float udpLostRate;
    /**
     * A rendition is chosen when bytes/s * 8 exceeds its bitrate times this ratio.
     */
    public static float bufferRatio = 1.0f;

    public static boolean isSeeking;
    public static boolean isPrefetching;
    public static boolean debugEnabled;
    public static boolean isEnabled;
    public static boolean isStarted;
    public static boolean isRunning;
    public static boolean isCompleted;

    public static SparseIntArray bitrateMap = new SparseIntArray();
    public static SparseArray<SegmentState> sessions = new SparseArray<>();
    /**
     * Empty, or [host of the play url, backup proxy host].
     */
    public static List<String> proxyHosts = new ArrayList<>();
    public static TrackInfo server;
    public static PlayerType playerType;
    public static Context appContext;
    public static Object playbackSession;

    public static String localHost;
    public static String currentUrl;
    public static String sessionId;
    /**
     * Sent as the User-Agent of every proxy request.
     */
    public static String proxyName;
    public static String monitorPage = "";
    public static String version = "1.0";
    public static String encryptedUserTokenHttp;
    public static String encryptedUserTokenHttps;

    /**
     * Keeps the user token in the two forms the key servers take as the request body.
     */
    public static void setUserToken(String token) {
        encryptedUserTokenHttp = decryptContent(token, false);
        encryptedUserTokenHttps = decryptContent(token, true);
    }

    /**
     * Encrypts the content with the key of the http or the https key server.
     */
    public static String decryptContent(String content, boolean https) {
        return CryptoUtil.encryptDes(content, https ? M3u8Manager.keyHttps : M3u8Manager.keyHttp);
    }

    /**
     * The page served at /m: it shows every log line the monitor WebSocket sends.
     */
    public static void loadMonitorPage(String webSocketUrl) {
        monitorPage = "<html><body><pre id=\"log\"></pre><script>"
                + "var ws = new WebSocket('" + webSocketUrl + "');"
                + "ws.onmessage = function (e) { document.getElementById('log').textContent += e.data + '\\n'; };"
                + "</script></body></html>";
    }

    /**
     * Moves a url on one of the proxy hosts to the next host of the list when switchHost is set;
     * any other url is returned as it is.
     */
    public static String applyProxyHost(String url, boolean switchHost) {
        List<String> hosts = new ArrayList<>(proxyHosts);
        String host = StringUtils.extractHost(url);
        int index = hosts.indexOf(host);
        if (!switchHost || index < 0) {
            return url;
        }
        return url.replaceFirst(host, hosts.get((index + 1) % hosts.size()));
    }
}
