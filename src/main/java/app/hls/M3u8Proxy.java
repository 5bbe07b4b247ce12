/*
 * Runs a process-wide singleton that turns a playback source into a URL on a local
 * M3u8ProxyServer, with an optional WebSocketSession for monitoring. buildProxyUrlInternal first
 * resets all statistics and native play state through stopProxy and restarts the HTTP server. It
 * then starts the matching backend before formatting the URL: NativeSocket for udp and multi,
 * M3u8Manager for http, mediaid and taskid. Speed and delay samples recorded during playback feed
 * ring buffers here and counters in the shared static PlayProxyConfig, which the getters read
 * back. The load methods record in proxyType which native library set was loaded, and that value
 * decides whether stopProxy also stops native playback.
 */
package app.hls;

import android.content.Context;
import android.util.SparseArray;

import com.jaldelio.playProxy.utils.NativeSocket;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.server.Logger2;
import app.device.NetworkUtils;
import app.server.StringUtils;
import app.time.TimeUtils;
import app.stream.CpuAbi;
import app.stream.QualityLevel;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class M3u8Proxy {
    /**
     * Single receiver for WebSocket payloads; dispatchReceived drops payloads while it is null.
     */
    public OnReceivedListener onReceivedListener;
    public M3u8ProxyServer hlsServer;
    public WebSocketSession websocketServer;
    /**
     * Each flag is set only after its load method finishes without exception, so later calls
     * return early; after a failure it stays false and the next call retries.
     */
    public boolean soLoaded = false;
    public boolean soLoadedHlsOnly = false;
    public boolean ijkSoLoaded = false;
    public boolean ijkSoLoadedHlsOnly = false;
    /**
     * -1 until a load method runs; loadLibraries and loadIjkLibraries set 0, and the HLS-only
     * loaders set 1 unless it is already 0. stopProxy calls NativeSocket.stopPlay only when it is
     * 0.
     */
    public int proxyType = -1;
    /**
     * Read by the taskid branch of buildProxyUrlInternal instead of the URL text, so
     * getTaskProxyUrl sets it before building.
     */
    public String taskId = "";
    public boolean parsing = false;
    /**
     * Cleared by stopProxy, which buildProxyUrlInternal calls, so a value set before building a
     * URL is lost; setStartTime has to be called after the build.
     */
    public long startTime = 0;

    /**
     * The holder class is initialised by the JVM on first access, so the instance is created
     * lazily and exactly once even with concurrent callers.
     */
    public static M3u8Proxy getInstance() {
        return SingletonHolder.instance;
    }


    public static class SingletonHolder {
        public static final M3u8Proxy instance = new M3u8Proxy();
    }

    //region speed monitor
    public List<Integer> recentDelays = new ArrayList<>();
    /**
     * recentDelays is a five-slot ring and delayIndex the next slot to write; recordDelay wraps
     * the index back to 0 once it passes 4.
     */
    public int delayIndex = 0;

    //计算平均下载速度
    public int speedSampleCount = 0;

    //计算最近时间内的瞬间下载速度
    public List<Integer> recentSpeeds = new ArrayList<>();
    /**
     * recentSpeeds is the same ring with eight slots; lastSpeedTime stamps the latest sample so
     * getCurrentSpeed can treat older readings as stale.
     */
    public int speedIndex = 0;
    public long lastSpeedTime = 0;

    /**
     * Reset to zero by stopProxy together with lastTimestamp and errorCount.
     */
    public float speedRatio = 0;
    public float bufferRatio = 0;
    public float lossRatio = 0;
    public long lastTimestamp = 0;
    public int errorCount = 0;
    public List<Float> floatSamples = new ArrayList<>();
    public int wrapCount = 0;

    public void noopFloat(float value) {
    }
    //endregion


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * set sessionId
     */
    public void setSessionId(String sessionId) {
        PlayProxyConfig.sessionId = sessionId;
    }

    public void applySessionId(String sessionId) {
        PlayProxyConfig.setUserToken(sessionId);
    }

    /**
     * start hls server
     */
    public void startHlsServer() {
        // An existing server is reused: if it is still running it is kept, otherwise start() is
        // retried on the same object before any new instance is made.
        if (hlsServer != null) {
            if (hlsServer.isAlive()) {
                Logger2.debug("m3u8", "m3u8 proxy started, port: " + hlsServer.getListeningPort());
                return;
            }

            try {
                hlsServer.start();
                Logger2.debug("m3u8", "m3u8 proxy started, port: " + hlsServer.getListeningPort());
                return;
            } catch (IOException e) {
                // restart failed, fall through and launch a new server
            }
        }

        // Tries ports 57757 to 57999 in turn, building a fresh server for each, and stops at the
        // first one that starts; a failed start throws IOException and the next port is tried.
        int port = 57757;

        while (port < 58000) {
            try {
                hlsServer = new M3u8ProxyServer(port);
                hlsServer.start();
                Logger2.debug("m3u8", "m3u8 proxy started, port: " + port);
                break;
            } catch (IOException e) {
                Logger2.warn("m3u8", "launch m3u8 proxy failed，port: " + port);
            }

            port++;
        }

        // Reached only with port 58000, after all 243 ports failed; hlsServer is then left at the
        // last instance, which never started.
        if (port >= 58000) {
            Logger2.error("m3u8", "retried many times, launch m3u8 proxy failed");
        }
    }

    public String getProxyUrl() {
        startHlsServer();
        startWebSocketServer();

        String ip = NetworkUtils.getLocalIp();
        String webSocketUrl = String.format("ws://%s:%d", ip, websocketServer.getListeningPort());
        PlayProxyConfig.loadMonitorPage(webSocketUrl);
        return String.format(Locale.getDefault(), "http://%s:%d/m", ip, hlsServer.getListeningPort());
    }

    /**
     * start web socket server
     */
    public void startWebSocketServer() {
        // Same reuse-then-scan scheme as startHlsServer, over ports 47757 to 47999.
        if (websocketServer != null) {
            if (websocketServer.isAlive()) {
                return;
            }

            try {
                websocketServer.start();
                return;
            } catch (IOException e) {
                // restart failed, fall through and launch a new server
            }
        }

        int port = 47757;

        while (port < 48000) {
            try {
                websocketServer = new WebSocketSession(port);
                websocketServer.start();
                // The listener is attached only to a freshly started instance, and a reused
                // instance keeps the listener it already had; payloads are forwarded to
                // dispatchReceived.
                websocketServer.setOnReceivedListener(new WebSocketSession.ReceivedListener() {
                    @Override
                    public void onReceived(String payload) {
                        dispatchReceived(payload);
                    }
                });
                Logger2.debug("m3u8", "websocket port: " + port);
                break;
            } catch (IOException e) {
                Logger2.warn("m3u8", "launch websocket failed, port: " + port);
            }

            port++;
        }

        if (port >= 48000) {
            Logger2.error("m3u8", "retried many times, launch websocket failed");
        }
    }

    /**
     * Resets all speed and delay statistics, both here and in PlayProxyConfig, along with the
     * session table. It then stops the HTTP server, native playback, the playlist manager and the
     * URL tester. The server object is kept, so the next startHlsServer restarts it, and the
     * WebSocket server keeps running.
     */
    public void stopProxy() {
        Logger2.debug("m3u8", "m3u8 proxy stopping");

        speedRatio = 0;
        bufferRatio = 0;
        lossRatio = 0;
        lastTimestamp = 0;
        errorCount = 0;
        recentDelays.clear();
        delayIndex = 0;

        speedSampleCount = 0;
        startTime = 0;
        lastSpeedTime = 0;
        speedIndex = 0;
        recentSpeeds.clear();

        PlayProxyConfig.lastDelay = 0;
        PlayProxyConfig.averageSpeed = 0;
        PlayProxyConfig.currentSpeed = 0;

        // A new empty SparseArray replaces the session table instead of clearing it, so code still
        // holding the old table keeps its entries.
        PlayProxyConfig.sessions = new SparseArray<>();
        PlayProxyConfig.pendingCount = 0;
        PlayProxyConfig.isCompleted = false;

        if (hlsServer != null) {
            hlsServer.stop();
        }

        // Runs only after a full, non-HLS-only library load, which is what proxyType 0 records.
        if (proxyType == 0) {
            NativeSocket.stopPlay(100);
        }
        M3u8Manager.stopManager();
        MultiUrlTester.stopTest();

        Logger2.debug("m3u8", "m3u8 proxy stopped");
    }

    /**
     * Stops only the WebSocket server; stopProxy leaves it running.
     */
    public void stopWebSocketServer() {
        websocketServer.stop();
    }

    public int getAverageSpeed() {
        return PlayProxyConfig.averageSpeed;
    }

    /**
     * Integer mean of up to the last eight samples from recordSpeed, or 0 before any; for example
     * 100, 150 and 160 give 410 / 3 = 136.
     */
    public int getRecentAverageSpeed() {
        int size = recentSpeeds.size();
        if (size > 0) {
            int sum = 0;
            for (int i = 0; i < size; i++) {
                sum += recentSpeeds.get(i);
            }

            return sum / size;
        }

        return 0;
    }

    /**
     * Integer mean of up to the last five delays; with none it falls back to lastDelay, which
     * stopProxy sets to 0. For example 10, 20 and 25 give 55 / 3 = 18.
     */
    public int getAverageDelay() {
        int size = recentDelays.size();
        if (size > 0) {
            int sum = 0;
            for (int i = 0; i < size; i++) {
                sum += recentDelays.get(i);
            }

            return sum / size;
        }

        return PlayProxyConfig.lastDelay;
    }

    /**
     * A reading counts only within 2000 ms of the last recordSpeed call; after that the speed is
     * reported as 0.
     */
    public int getCurrentSpeed() {
        long current = TimeUtils.currentTimeMillis();
        long milliSeconds = current - lastSpeedTime;
        if (milliSeconds < 2000) {
            return PlayProxyConfig.currentSpeed;
        } else {
            return 0;
        }
    }

    public int getLastDelay() {
        return PlayProxyConfig.lastDelay;
    }

    /**
     * The difference is cast to int and clamped at 0. A zero firstBufferTime gives 0.
     */
    public int getFirstBufferDelay() {
        if (PlayProxyConfig.firstBufferTime == 0) {
            return 0;
        }

        // For example playStartTime 1000 and firstBufferTime 1350 give 350, while a
        // firstBufferTime before playStartTime gives 0.
        int diff = (int) (PlayProxyConfig.firstBufferTime - PlayProxyConfig.playStartTime);
        return diff >= 0 ? diff : 0;
    }

    /**
     * Once firstSampleTime is non-zero the result is at least 1.
     */
    public int getFirstSampleDelay() {
        if (PlayProxyConfig.firstSampleTime == 0) {
            return 0;
        }

        // Equal timestamps give 0, which is raised to 1 so a recorded sample never reads as the
        // unset value 0.
        int diff = (int) (PlayProxyConfig.firstSampleTime - PlayProxyConfig.playStartTime);
        return diff >= 1 ? diff : 1;
    }

    public M3u8ProxyServer getProxyServer() {
        return hlsServer;
    }

    public int getProxyType() {
        return proxyType;
    }

    /**
     * Public entry point; needWait is always false here.
     */
    public String buildProxyUrl(String m3u8Url, QualityLevel proxyType, boolean tsProxyOnDemand, int vodSeekTo) {
        return buildProxyUrlInternal(m3u8Url, proxyType, tsProxyOnDemand, vodSeekTo, false);
    }

    /**
     * proxyType here is the quality level passed on to M3u8Manager and written into the URL by
     * ordinal; it hides the int field of the same name. Returns an empty string when no scheme
     * case matches or a taskid lookup fails.
     */
    public String buildProxyUrlInternal(String m3u8Url, QualityLevel proxyType, boolean tsProxyOnDemand, int vodSeekTo, boolean needWait) {
        if (!StringUtils.isEmpty(StringUtils.getQueryParameter(m3u8Url, "delay"))) {
            // The delay parameter is rounded down to a multiple of 5: 12 becomes 10, while 4
            // becomes 0 and the parameter is removed. A non-numeric value makes parseInt throw
            // NumberFormatException out of this method.
            int delay = Integer.parseInt(StringUtils.getQueryParameter(m3u8Url, "delay"), 10);
            delay = 5 * (delay / 5);

            if (delay == 0) {
                m3u8Url = StringUtils.removeQueryParameter(m3u8Url, "delay");
            } else {
                m3u8Url = StringUtils.setQueryParameter(m3u8Url, "delay", String.valueOf(delay));
            }

            Logger2.debug("m3u8", "m3u8 url(adjusted): " + m3u8Url);
        }

        // Order matters here. stopProxy clears the previous session and stops the server.
        // startHlsServer then restarts it so its port is known for the URL, and the native play
        // info is reset before a new source starts.
        parsing = true;
        stopProxy();
        startHlsServer();
        NativeSocket.resetPlayInfo();

        if (m3u8Url.toLowerCase().startsWith("udp")) {
            try {
                String udpAddress = m3u8Url.substring(6);

                if (m3u8Url.toLowerCase().startsWith("udp://@")) {
                    udpAddress = m3u8Url.substring(7);
                }

                String ip = "";
                int port;
                if (udpAddress.contains("]")) {
                    if (!udpAddress.contains("]:")) {
                        port = Integer.valueOf(m3u8Url.substring(7), 10);
                    } else {
                        ip = udpAddress.substring(0, udpAddress.lastIndexOf(":"));
                        port = Integer.valueOf(udpAddress.substring(udpAddress.lastIndexOf(":") + 1), 10);
                    }
                } else if (!udpAddress.contains(":")) {
                    port = Integer.valueOf(udpAddress, 10);
                } else {
                    ip = udpAddress.split(":")[0];
                    port = Integer.valueOf(udpAddress.split(":")[1], 10);
                }

                Logger2.debug("m3u8", String.format("udp address: %s", m3u8Url));
                if (StringUtils.isEmpty(ip)) {
                    NativeSocket.startPlay("127.0.0.1", port, "", 0, "", 0, PlayProxyConfig.socketTimeoutMs);
                } else {
                    NativeSocket.startPlay(ip, port, "", 0, "", 0, PlayProxyConfig.socketTimeoutMs);
                }
            } catch (Exception exUdp) {
                // Parse failures and native-start failures are only logged; the loopback URL is
                // still built below.
                Logger2.debug("m3u8", String.format("init multi failed: %s", exUdp.toString()));
            }
        } else if (m3u8Url.toLowerCase().startsWith("multi")) {
            String[] splashSplitFirst = m3u8Url.split("/");
            String ip = "", mcache = "", bakIp = "";
            int port = 0, mcachePort = 0, bakPort = 0;

            for (String str : splashSplitFirst) {
                String[] fieldArr = str.toLowerCase().split(":");
                if (fieldArr.length > 1) {
                    if (fieldArr[0].equalsIgnoreCase("ip")) {
                        // Address values are cut from the original segment after the key and its
                        // colon (3, 7 and 6 characters), so their case and any further colons
                        // survive; port values come from the lowercased second field.
                        ip = str.substring(3);
                    } else if (fieldArr[0].equalsIgnoreCase("port")) {
                        port = Integer.parseInt(fieldArr[1], 10);
                    } else if (fieldArr[0].equalsIgnoreCase("mcache")) {
                        mcache = str.substring(7);
                    } else if (fieldArr[0].equalsIgnoreCase("mcacheport")) {
                        mcachePort = Integer.parseInt(fieldArr[1], 10);
                    } else if (fieldArr[0].equalsIgnoreCase("bakip")) {
                        bakIp = str.substring(6);
                    } else if (fieldArr[0].equalsIgnoreCase("bakport")) {
                        bakPort = Integer.parseInt(fieldArr[1], 10);
                    }
                }
            }

            // Without an ip or a non-zero port nothing is started, but a multiUrl proxy URL is
            // still returned.
            if (ip.equalsIgnoreCase("") || port == 0) {
                Logger2.error("m3u8", "parse udp address failed: " + m3u8Url);
            } else {
                Logger2.debug("m3u8", String.format("udp multi address: %s, %d, %s, %d, %s, %d", ip, port, mcache, mcachePort, bakIp, bakPort));
                if (StringUtils.isEmpty(ip)) {
                    NativeSocket.startPlay("127.0.0.1", port, mcache, mcachePort, bakIp, bakPort, PlayProxyConfig.socketTimeoutMs);
                } else {
                    NativeSocket.startPlay(ip, port, mcache, mcachePort, bakIp, bakPort, PlayProxyConfig.socketTimeoutMs);
                }
            }
        } else if (m3u8Url.toLowerCase().startsWith("http") && !m3u8Url.toLowerCase().endsWith(".ts")) {
            // HTTP playlists go to the online manager; HTTP .ts URLs start no manager and are
            // fetched through the tsUrl parameter instead.
            M3u8Manager.startOnlineManager(m3u8Url, proxyType);
        } else if (m3u8Url.toLowerCase().startsWith("taskid")) { // taskid://
            // Looks up the task stored in the taskId field, not the id inside the URL. An unknown
            // task returns an empty URL with the proxy already stopped and the server restarted.
            Task task = TaskManager.findTask(null, taskId);
            if (task == null) {
                Logger2.debug("m3u8", "not found, taskId:" + taskId);
                return "";
            }

            M3u8Manager.startOfflineManager(task);
        } else if (m3u8Url.toLowerCase().startsWith("mediaid")) {
            M3u8Manager.startOnlineManager(m3u8Url, proxyType);
        }

        // Each scheme maps to a URL on the proxy port with the source URL-encoded as a query
        // value; a scheme matched by no branch leaves the result empty.
        String url = "";
        if (m3u8Url.toLowerCase().startsWith("http")) {
            if (m3u8Url.toLowerCase().endsWith(".ts")) {
                url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?tsUrl=%s", hlsServer.getListeningPort(), URLEncoder.encode(m3u8Url));
            } else {
                url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                        hlsServer.getListeningPort(), URLEncoder.encode(m3u8Url), proxyType.ordinal(), tsProxyOnDemand, needWait, vodSeekTo);
            }
        } else if (m3u8Url.toLowerCase().startsWith("local")) {
            url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?localUrl=%s", hlsServer.getListeningPort(), URLEncoder.encode(m3u8Url));
        } else if (m3u8Url.toLowerCase().startsWith("udp")) {
            url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?udpUrl=%s&ism=0&needWait=%b", hlsServer.getListeningPort(), URLEncoder.encode(m3u8Url), needWait);
        } else if (m3u8Url.toLowerCase().startsWith("multi")) {
            url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?multiUrl=%s&ism=0&needWait=%b", hlsServer.getListeningPort(), URLEncoder.encode(m3u8Url), needWait);
        } else if (m3u8Url.toLowerCase().startsWith("file")) {
            // File URLs keep a literal {0} host placeholder, which getFixedProxyUrl replaces with
            // a host the caller supplies.
            url = String.format(Locale.getDefault(), "http://{0}:%d/?fileUrl=%s", hlsServer.getListeningPort(), URLEncoder.encode(m3u8Url));
        } else if (m3u8Url.toLowerCase().startsWith("taskid")) {
            url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/m3u8offline", hlsServer.getListeningPort());
        } else if (m3u8Url.toLowerCase().startsWith("mediaid")) {
            url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                    hlsServer.getListeningPort(), URLEncoder.encode(m3u8Url), proxyType.ordinal(), tsProxyOnDemand, needWait, vodSeekTo);
        }

        Logger2.debug("m3u8", "m3u8Proxy url: " + url);
        return url;
    }

    /**
     * Stores taskId before building so the taskid branch can find the task; the URL text itself
     * only selects that branch.
     */
    public String getTaskProxyUrl(String taskId) {
        this.taskId = taskId;
        String m3u8Url = "taskid://" + taskId;
        String proxyUrl = buildProxyUrl(m3u8Url, QualityLevel.Unavailable, false, 0);
        Logger2.debug("m3u8", "m3u8Url: " + proxyUrl);
        return proxyUrl;
    }

    public String getFileProxyUrl(String filePath) {
        // Uses hlsServer without starting it, so the server must already exist; the content type
        // is fixed to MPEG-TS.
        String url = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?fileUrl=%s", hlsServer.getListeningPort(), URLEncoder.encode(filePath));
        url += "&contentType=video/mp2t";

        return url;
    }

    public String getFixedProxyUrl(String m3u8Url, String host, String contentType) {
        String url = buildProxyUrl(m3u8Url, QualityLevel.Unavailable, false, 0);
        // Fills the {0} host placeholder that the file scheme produces and appends contentType as
        // a further query parameter; URLs of other schemes have no placeholder to replace.
        url = url.replace("{0}", host) + "&contentType=" + contentType;

        Logger2.debug("m3u8", "m3u8Proxy url fixed: " + url);
        return url;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * With hlsOnly the smaller set is loaded and proxyType is left for that loader to decide.
     * Otherwise proxyType becomes 0 before loading, even if loading then fails, and soLoaded turns
     * later calls into no-ops once all six libraries have loaded.
     */
    public void loadLibraries(Context context, CpuAbi cpuAbi, boolean hlsOnly) throws Exception {
        if (hlsOnly) {
            loadHlsLibraries(context, cpuAbi);
            return;
        }

        if (soLoaded) {
            return;
        }

        Logger2.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
        proxyType = 0;
        try {
            Logger2.debug("m3u8", "loading so");

            // loadLibrary
            System.loadLibrary("glib-2.0");
            System.loadLibrary("gthread-2.0");
            System.loadLibrary("drmtsmux");
            System.loadLibrary("itvdrmmc");
            System.loadLibrary("uitvenc");
            System.loadLibrary("uitvsock");

            Logger2.debug("m3u8", "loaded so");
            soLoaded = true;
        } catch (Exception ex) {
            Logger2.error("m3u8", "load so failed: " + ex.toString());
        }
    }

    /**
     * Same as loadLibraries, except that the ijkplayer native libraries are initialised before the
     * same six libraries are loaded; its state is kept in separate flags.
     */
    public void loadIjkLibraries(Context context, CpuAbi cpuAbi, boolean hlsOnly) throws Exception {
        if (hlsOnly) {
            loadIjkHlsLibraries(context, cpuAbi);
            return;
        }

        if (ijkSoLoaded) {
            return;
        }

        Logger2.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
        proxyType = 0;
        try {
            Logger2.debug("m3u8", "loading so(ijk)");

            // init
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");

            // loadLibrary
            System.loadLibrary("glib-2.0");
            System.loadLibrary("gthread-2.0");
            System.loadLibrary("drmtsmux");
            System.loadLibrary("itvdrmmc");
            System.loadLibrary("uitvenc");
            System.loadLibrary("uitvsock");

            Logger2.debug("m3u8", "loaded so(ijk)");
            ijkSoLoaded = true;
        } catch (Exception ex) {
            Logger2.error("m3u8", "load so failed(ijk): " + ex.toString());
        }
    }

    public void loadIjkHlsLibraries(Context context, CpuAbi cpuAbi) throws Exception {
        if (ijkSoLoadedHlsOnly) {
            return;
        }

        Logger2.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
        // A full load takes precedence: proxyType 0 is kept, and any other value becomes 1.
        if (proxyType != 0) {
            proxyType = 1;
        }

        try {
            Logger2.debug("m3u8", "loading so(ijk only hls)");

            // init
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");

            // loadLibrary
            System.loadLibrary("uitvenc");
            System.loadLibrary("uitvsock");

            Logger2.debug("m3u8", "loaded so(ijk only hls)");
            ijkSoLoadedHlsOnly = true;
        } catch (Exception ex) {
            Logger2.error("m3u8", "load so failed(ijk only hls): " + ex.toString());
        }
    }

    public void setOnReceivedListener(OnReceivedListener onReceivedListener) {
        this.onReceivedListener = onReceivedListener;
    }

    public void loadHlsLibraries(Context context, CpuAbi cpuAbi) throws Exception {
        if (soLoadedHlsOnly) {
            return;
        }

        Logger2.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
        // Same precedence rule as loadIjkHlsLibraries: a full load's proxyType 0 is not
        // downgraded.
        if (proxyType != 0) {
            proxyType = 1;
        }

        try {
            Logger2.debug("m3u8", "loading so(only hls)");

            // loadLibrary
            System.loadLibrary("uitvenc");
            System.loadLibrary("uitvsock");

            Logger2.debug("m3u8", "loaded so(only hls)");
            soLoadedHlsOnly = true;
        } catch (Exception ex) {
            Logger2.error("m3u8", "load so failed(only hls): " + ex.toString());
        }
    }

    public void logMessage(int level, String tag, String message) {
        // Messages are dropped unless the WebSocket server is running and has a client connection;
        // send failures are ignored.
        if (websocketServer == null || !websocketServer.isAlive() || websocketServer.connection == null) {
            return;
        }

        // Level 6 messages get the prefix e- and level 5 messages the prefix w-; the tag is not
        // sent.
        if (level == 6) {
            message = "e-" + message;
        } else if (level == 5) {
            message = "w-" + message;
        }

        try {
            websocketServer.connection.send(message);
        } catch (IOException e) {

        }
    }

    public boolean isHlsServerRunning() {
        return hlsServer != null && hlsServer.isAlive();
    }

    /**
     * With no listener registered the payload is dropped.
     */
    public void dispatchReceived(String payload) {
        if (onReceivedListener != null) {
            onReceivedListener.onReceived(payload);
        }
    }

    /**
     * Keeps a running mean in PlayProxyConfig.averageSpeed as (old * (n - 1) + value) / n, widened
     * to long so the product cannot overflow int. With old 100, n 3 and value 130 the result is
     * (200 + 130) / 3 = 110, truncated. The raw value also goes into an 8-slot ring.
     */
    public int recordSpeed(int value) {
        ++speedSampleCount;
        // The first sample seeds the mean, and each later call uses n equal to speedSampleCount,
        // so the third call uses n 3.
        if (speedSampleCount < 2) {
            PlayProxyConfig.averageSpeed = value;
        } else {
            PlayProxyConfig.averageSpeed = (int) ((PlayProxyConfig.averageSpeed * (long) (speedSampleCount - 1) + value) / speedSampleCount);
        }

        // The index wraps before writing, so sample k lands in slot (k - 1) mod 8: the ninth
        // sample overwrites slot 0, which holds the oldest.
        if (speedIndex > 7) {
            speedIndex = 0;
        }

        if (recentSpeeds.size() >= 8) {
            recentSpeeds.set(speedIndex, value);
        } else {
            recentSpeeds.add(value);
        }

        ++speedIndex;
        lastSpeedTime = TimeUtils.currentTimeMillis();
        PlayProxyConfig.currentSpeed = value;
        return value;
    }

    /**
     * Same ring scheme with 5 slots. The latest delay is also kept in lastDelay, which
     * getLastDelay returns.
     */
    public void recordDelay(int delay) {
        // Wraps like recordSpeed does, so the sixth delay overwrites slot 0.
        if (delayIndex > 4) {
            delayIndex = 0;
        }

        if (recentDelays.size() >= 5) {
            recentDelays.set(delayIndex, delay);
        } else {
            recentDelays.add(delay);
        }

        ++delayIndex;
        PlayProxyConfig.lastDelay = delay;
    }

    public interface OnReceivedListener {
        void onReceived(String payload);
    }
}
