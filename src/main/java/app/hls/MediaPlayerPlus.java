/*
 * Plays HLS and multicast/UDP sources on the platform MediaPlayer by rewriting the source into a
 * local proxy URL (M3u8Proxy), then blocking in setDataSource until the playlist is ready or
 * enough UDP data has arrived. The platform prepared, info and completion callbacks, plus error
 * and info events raised through Logger2, pass through setPrepared, handleInfo, handleCompletion
 * and handleError, which remap codes before calling the listeners the caller registered. Much
 * state lives in static PlayProxyConfig fields shared with the proxy and the native socket, so
 * each new data source resets it. Calls go in this order: construct (which loads the native
 * libraries), configure with setM3u8Config or setUdpConfig, set the data source, then use the
 * usual prepare and start. stop, reset and release stop the proxy on a helper thread while the
 * platform player is torn down.
 */
package app.hls;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import app.error2.CodedException;
import app.server.Logger2;
import app.server.StringUtils;
import app.time.TimeUtils;
import app.stream.CpuAbi;
import app.stream.PlayerType;
import app.stream.QualityLevel;

import com.jaldelio.playProxy.utils.NativeSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The caller's listeners are kept in fields rather than handed to super, because the constructor
 * has already given super its own wrappers for prepared, info and completion.
 */
public class MediaPlayerPlus extends MediaPlayer {
    private static final String LogTag = "m3u8";

    /**
     * Error "what" values sent to the error listener; handleError passes ERROR_PROXY and
     * ERROR_PROXY_LEGACY through and turns every other what into ERROR_PROXY or ERROR_GENERIC.
     */
    public static final int ERROR_PROXY_LEGACY = 64438;
    public static final int ERROR_PROXY = 74438;
    public static final int ERROR_GENERIC = 74338;
    /**
     * Used as an "extra" value, not a "what"; a Logger2 thrown code equal to it is delivered
     * through handleInfo instead of handleError.
     */
    public static final int ERROR_EXTRA_TIMEOUT = 5010;

    /**
     * Custom info "what" codes raised through handleInfo, by the progress timer and by Logger2
     * info events.
     */
    public static final int INFO_PROGRESS = 74238;
    public static final int INFO_BUFFER_END = 74138;
    public static final int INFO_MULTI_DELAY = 74038;
    public static final int INFO_TS_TIMESTAMP = 73938;
    public static final int INFO_TS_OFFSET = 73838;
    /**
     * Static, so it counts across all instances; prepareSource increments it for every source
     * whose level is not Unavailable and appends it to the returned URL as playerSessionId.
     */
    public static int sessionCounter;
    public String sourceUrl = "";
    public QualityLevel sourceLevel;

    public boolean mccEnabled = false;

    /**
     * Set by setPrepared and also by Logger2 error events, so a failure reported by the proxy ends
     * the wait loops in prepareSource early; while false, position getters report no progress.
     */
    public boolean prepared = false;
    /**
     * Stays true once the platform has reported prepared for this source, so a second onPrepared
     * is logged as thrown code 3001 instead of reaching the caller.
     */
    public boolean preparedOnce = false;
    /**
     * Set only after prepareSource returns; until then a thrown-error event from Logger2 is logged
     * but not delivered to the error listener.
     */
    public boolean dataSourceSet = false;

    /**
     * Set by stop, reset, release and markReleased and cleared by resetState; the wait loops in
     * prepareSource poll it to end without throwing.
     */
    public boolean released = false;

    /**
     * Chosen in prepareSource and read by handleCompletion, which turns the end of a live stream
     * into an error.
     */
    public boolean hlsLive = false;
    public boolean udpLive = false;

    /**
     * A daemon timer created by prepareSource for progress reports; it is cancelled and replaced
     * on each new source and cancelled and nulled by stop, reset and release.
     */
    public Timer timer;
    public int lastProgress = 0;
    /**
     * Added to getCurrentPosition; the shown code only sets it back to 0 in stop, reset and
     * release.
     */
    public int seekOffset = 0;
    /**
     * -1 means no TS timestamp has arrived for this source yet; the first value becomes the base
     * for INFO_TS_OFFSET.
     */
    public int firstTsTimestamp = -1;

    public OnCompletionListener completionListener;
    public OnPreparedListener preparedListener;
    public OnErrorListener errorListener;
    public OnInfoListener infoListener;
    public LogListener logListener;

    public boolean enableError = true;

    public Lock lock = new ReentrantLock();

    /**
     * Receives every Logger2 event, forwarded by forwardLog before this class reacts to the event
     * itself.
     */
    public interface LogListener {
        void onLog(int log, String tag, String msg);
    }

    /**
     * Registers no internal callbacks and loads no libraries, so platform events do not pass
     * through setPrepared, handleInfo or handleCompletion.
     */
    public MediaPlayerPlus() {
    }

    /**
     * Called from the internal prepared wrapper only for the first onPrepared of a source.
     */
    public void setPrepared(MediaPlayer sender) {
        prepared = true;
        preparedOnce = true;
        Logger2.debug(LogTag, String.format("player onPrepared, pushed bytes: %d", M3u8Proxy.getInstance().getStartTime()));
        // resetState zeroes firstBufferTime, so only the first prepare per source records it; for
        // example, start 1000 and buffer 1750 give a logged offset of 750.
        if (PlayProxyConfig.firstBufferTime == 0) {
            PlayProxyConfig.firstBufferTime = TimeUtils.currentTimeMillis();
            Log.d(LogTag, String.format("start play timestamp: %d, first buffer timestamp: %d, offset: %d",
                    PlayProxyConfig.playStartTime, PlayProxyConfig.firstBufferTime, PlayProxyConfig.firstBufferTime - PlayProxyConfig.playStartTime));
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(sender);
        }
    }

    /**
     * These wrappers call super directly; stop, reset and release call them, which avoids
     * re-entering this class's own overrides.
     */
    public void releaseMediaPlayer() {
        Logger2.debug(LogTag, "mediaPlayer releasing");
        super.release();
        Logger2.debug(LogTag, "mediaPlayer released");
    }

    public void resetMediaPlayer() {
        Logger2.debug(LogTag, "mediaPlayer resetting");
        super.reset();
        Logger2.debug(LogTag, "mediaPlayer reset");
    }

    public void stopMediaPlayer() {
        Logger2.debug(LogTag, "mediaPlayer stopping");
        super.stop();
        Logger2.debug(LogTag, "mediaPlayer stopped");
    }

    /**
     * Releases only the platform player, with none of release's teardown: timer, listeners and
     * proxy are left as they are.
     */
    public void releaseQuietly() {
        super.release();
    }

    /**
     * Lets another thread stop a prepareSource call that is blocked in one of its wait loops,
     * which poll this flag.
     */
    public void markReleased() {
        Logger2.debug(LogTag, "releaseSetDataSource");
        released = true;
    }

    /**
     * Runs first in prepareSource, so each data source starts with cleared flags, counters and
     * shared config, and playStartTime marks the baseline for the first-buffer offset; hlsLive,
     * udpLive and seekOffset are not touched here.
     */
    public void resetState() {
        PlayProxyConfig.firstBufferTime = 0;
        PlayProxyConfig.firstSampleTime = 0;
        PlayProxyConfig.playStartTime = TimeUtils.currentTimeMillis();
        lastProgress = 0;
        prepared = false;
        preparedOnce = false;
        dataSourceSet = false;
        released = false;
        firstTsTimestamp = -1;
        PlayProxyConfig.debugEnabled = false;
        M3u8Proxy.getInstance().setStartTime(0);
        PlayProxyConfig.droppedFrames = 0;
        PlayProxyConfig.skippedFrames = 0;
        PlayProxyConfig.isPrefetching = false;
    }

    public void seekAtStart(long timeMs) {
        Logger2.debug(LogTag, "mediaplayer does not support seekAtStart");
    }

    /**
     * Passes the value to the native socket unchanged.
     */
    public void setNativeParam(int duration) {
        NativeSocket.setAudioIdentifier(duration);
    }

    /**
     * These overloads default to no seeking, no MCC, no segment limit (Integer.MAX_VALUE) and no
     * backup proxy.
     */
    public void initDataSource(String url, QualityLevel level) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodedException {
        initDataSource(url, level, false, false, Integer.MAX_VALUE, null);
    }

    public void initDataSource(String url, QualityLevel level, boolean enableSeek) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodedException {
        initDataSource(url, level, enableSeek, false, Integer.MAX_VALUE, null);
    }

    public void initDataSource(String url, QualityLevel level, boolean enableSeek, boolean enableMCC, int maxSegment, String backupProxy) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodedException {
        // Must be set before prepareSource, whose UDP failure path reads it to choose 2101 instead
        // of 2001.
        PlayProxyConfig.isSeeking = enableSeek;
        String newUrl = prepareSource(url, level, enableSeek, enableMCC, maxSegment, backupProxy);
        // Reached only if prepareSource returned; when it throws, dataSourceSet stays false and
        // super never receives a source.
        dataSourceSet = true;
        super.setDataSource(newUrl);
    }

    public void setExoBufferDurations(int minBufferMs, int maxBufferMs) {
        Logger2.debug(LogTag, String.format("exoBufferForPlaybackMs:%d, exoBufferForPlaybackAfterRebufferMs:%d", minBufferMs, maxBufferMs));
        PlayProxyConfig.minBufferMs = minBufferMs;
        PlayProxyConfig.lastIndex = maxBufferMs;
    }

    /**
     * These values bound the HLS playlist wait in prepareSource, so they need to be set before the
     * data source.
     */
    public void setM3u8Config(int timeout, int retry, int pieceTimeout, int pieceRetry, int maxBufferBytes) {
        Logger2.debug(LogTag, String.format("m3u8Timeout: %d, m3u8RetryTimes: %d, tsTimeout: %d, tsRetryTimes: %d, startPlayBuffer: %d", timeout, retry, pieceTimeout, pieceRetry, maxBufferBytes));
        PlayProxyConfig.connectTimeoutMs = timeout;
        PlayProxyConfig.maxConnectRetries = retry;
        PlayProxyConfig.readTimeoutMs = pieceTimeout;
        PlayProxyConfig.maxReadRetries = pieceRetry;
        PlayProxyConfig.startPlayBufferBytes = maxBufferBytes;
    }

    /**
     * When false, handleError still remaps and logs each error but does not call the error
     * listener.
     */
    public void setEnableError(boolean enable) {
        Logger2.debug(LogTag, String.format("enableError: %b", enable));
        enableError = enable;
    }

    public void setNetworkInfo(String p1, String p2, String p3, String p4, String p5) {
        NativeSocket.setPlayParams(p1, p2, p3, p4, p5);
    }

    /**
     * Both shorter overloads keep the current startPlayBufferBytes and enable MCC.
     */
    public void setUdpConfig(int timeout, float rate, int bufferLimit) {
        setUdpConfig(timeout, rate, bufferLimit, "");
    }

    public void setUdpConfig(int timeout, float rate, int bufferLimit, String network) {
        setUdpConfigFull(timeout, rate, bufferLimit, network, PlayProxyConfig.startPlayBufferBytes, true);
    }

    public void setUdpConfigFull(int timeout, float rate, int bufferLimit, String network, int maxBufferBytes, boolean enable) {
        Logger2.debug(LogTag, String.format("udpTimeout: %d, udpLostRate: %f, udpStraightLost: %d, multiNetworkDevice: %s, startPlayBuffer: %d, enableMCC: %b", timeout, rate, bufferLimit, network, maxBufferBytes, enable));
        int timeout2 = timeout;
        // Only exactly 1000 is replaced with 3000; any other value, such as 999 or 1001, is kept
        // as given.
        if (timeout == 1000) {
            timeout2 = 3000;
            Logger2.debug(LogTag, String.format("udpTimeoutFixed: %d", timeout2));
        }
        // Bounds each round of the UDP wait in prepareSource: socketTimeoutMs/40+1 sleeps, so 3000
        // gives 76 sleeps of 40 ms.
        PlayProxyConfig.socketTimeoutMs = timeout2;
        PlayProxyConfig.udpLostRate = rate;
        PlayProxyConfig.udpStraightLost = bufferLimit;
        PlayProxyConfig.startPlayBufferBytes = maxBufferBytes;
        PlayProxyConfig.isEnabled = enable;
        NativeSocket.setNetworkDevice(network);
        PlayProxyConfig.localHost = null;
    }

    public void setProxyDirectory(String dir) {
        M3u8Proxy.getInstance().setSessionId(dir);
    }

    public void setProxyFile(String path) {
        M3u8Proxy.getInstance().applySessionId(path);
    }

    /**
     * Opens an app-private file into the static Logger2.logFile; a failure is only logged and
     * leaves dumping off.
     */
    public void startDump(Context context) {
        try {
            Logger2.logFile = context.openFileOutput("dump.ts", Context.MODE_PRIVATE);
            Logger2.verbose(LogTag, "start dump video");
        } catch (Exception e) {
            Logger2.verbose(LogTag, String.format("start dump video failed: %s", e.toString()));
        }
    }

    /**
     * The null check makes repeat calls harmless; if flush or close throws, logFile keeps its old
     * value.
     */
    public void stopDump() {
        if (Logger2.logFile != null) {
            try {
                Logger2.logFile.flush();
                Logger2.logFile.close();
                Logger2.logFile = null;
                Logger2.verbose(LogTag, "stop dump video");
            } catch (Exception e) {
                Logger2.verbose(LogTag, String.format("stop dump video failed: %s", e.toString()));
            }
        }
    }

    public void setVideoFrameAtBuffering(int frame) {
        Logger2.debug(LogTag, "mediaplayer does not support vFrameAtBuffering");
    }

    public void shutdownNative() {
        NativeSocket.clearLostRate();
    }

    public String getSourceHost() {
        String re = "(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)";
        Pattern PATTERN = Pattern.compile(re, Pattern.CASE_INSENSITIVE);
        Matcher matcher = PATTERN.matcher(sourceUrl);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return "";
    }

    public int getLastProgress() {
        return lastProgress;
    }

    /**
     * The raw platform position without seekOffset; it reads 0 before prepare, or if the platform
     * call throws, and the progress timer uses it.
     */
    public int getPlaybackPosition() {
        try {
            return !prepared ? 0 : super.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resets per-source state, records the source, updates the proxy host list and, for any level
     * other than Unavailable, turns the URL into a proxy URL. It then blocks the calling thread
     * until an HTTP playlist or a UDP stream is ready, ending with a CodedException on failure or
     * quietly on release. Finally it starts the progress timer and returns the URL with the
     * session id added. An Unavailable level skips the proxy and the wait and returns the URL
     * unchanged, but still starts a timer.
     */
    public String prepareSource(String url, QualityLevel level, boolean enableSeek, boolean enableMCC, int maxSegment, String backupProxy) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodedException {
        Logger2.debug(LogTag, String.format("init data source, %s, %d, %b, %b, %d, %s", url, level.getValue(), enableSeek, enableMCC, maxSegment, backupProxy));
        resetState();
        if (level != QualityLevel.Unavailable) {
            sessionCounter++;
            Logger2.debug(LogTag, String.format("mediaPlayerPlus playerSessionId: %d", sessionCounter));
        }
        sourceUrl = url;
        sourceLevel = level;
        mccEnabled = enableMCC;
        PlayProxyConfig.maxSegmentCount = maxSegment;
        // With a backup the list becomes [host of url, backupProxy], and the shared list is
        // replaced only when it differs from that pair; an empty or null backup clears it.
        if (StringUtils.isEmpty(backupProxy)) {
            PlayProxyConfig.proxyHosts.clear();
        } else {
            List<String> tmp = new ArrayList<>();
            tmp.add(StringUtils.extractHost(url));
            tmp.add(backupProxy);
            if (!StringUtils.isSameList(tmp, PlayProxyConfig.proxyHosts)) {
                PlayProxyConfig.proxyHosts.clear();
                PlayProxyConfig.proxyHosts.addAll(tmp);
            }
        }
        // Cancelling the old timer first keeps only one progress timer running per instance.
        if (timer != null) {
            timer.cancel();
        }
        String newUrl = url;
        if (level != QualityLevel.Unavailable) {
            newUrl = M3u8Proxy.getInstance().buildProxyUrl(url, level, enableMCC, 0);
            if (sourceUrl.toLowerCase().startsWith("http") && !sourceUrl.toLowerCase().endsWith(".ts")) {
                int block = 0;
                int sleepTime = 40;
                // wait for the playlist until it is ready, an error is reported, the time runs out or the player is released
                while (PlayProxyConfig.bitrateController == null || !PlayProxyConfig.bitrateController.ready) {
                    // Allowed sleeps are connectTimeoutMs*(maxConnectRetries+1)/40+1 in integer
                    // math; 3000 ms with 1 retry gives 6000/40+1 = 151 sleeps, about 6 s. A
                    // prepared set by an error event ends the wait at once.
                    if (block < (PlayProxyConfig.connectTimeoutMs * (PlayProxyConfig.maxConnectRetries + 1) / sleepTime + 1) && !prepared && !released) {
                        try {
                            Logger2.debug(LogTag, String.format("m3u8 not ready, wait %d ms", sleepTime));
                            Thread.sleep(sleepTime);
                            block++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A release ends the wait without an exception, and the method goes on to
                        // return the proxy URL.
                        if (released) {
                            Logger2.debug(LogTag, "invoked releaseSetDataSource(exit block)");
                            break;
                        }
                        // The bitrateController's errorCode becomes the thrown code. Zero falls
                        // back to 1004, so callers never get a zero code.
                        int errCode = PlayProxyConfig.bitrateController != null ? PlayProxyConfig.bitrateController.errorCode : 0;
                        if (errCode == 0) {
                            errCode = 1004;
                        }
                        Logger2.error(LogTag, "hls failed or timeout: " + errCode);
                        // The proxy is stopped before throwing so that a failed source leaves no
                        // proxy running.
                        M3u8Proxy.getInstance().stopProxy();
                        throw new CodedException(errCode, "hls failed or timeout");
                    }
                }
                // Only a ready bitrateController outside fixed mode marks the stream as live.
                // Completion of a live stream is treated as an error.
                if (PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.ready && !PlayProxyConfig.bitrateController.fixedMode) {
                    hlsLive = true;
                }
            } else if (sourceUrl.toLowerCase().startsWith("multi") || sourceUrl.toLowerCase().startsWith("udp")) {
                udpLive = true;
                int sleepTime = 40;
                // wait until enough UDP data has arrived; after a timeout or error the native side decides whether to keep waiting
                waitUdp:
                while (true) {
                    // block starts again at 0 for each round, so every retry granted by the native
                    // side gets the full socketTimeoutMs budget.
                    int block = 0;
                    while (true) {
                        long blockCount = NativeSocket.blockCount;
                        // Ready only when the received blocks times bufferSize reach
                        // startPlayBufferBytes. For example, 100 blocks of 1024 bytes (102400) meet
                        // a 100 KB threshold. A blockCount of zero never counts as ready, even when
                        // the threshold is zero.
                        if (blockCount != 0 && blockCount * NativeSocket.bufferSize >= PlayProxyConfig.startPlayBufferBytes) {
                            break waitUdp;
                        }
                        // Checked after the readiness test, so data that arrives on the last sleep
                        // still counts as ready.
                        if (block >= (PlayProxyConfig.socketTimeoutMs / sleepTime) + 1 || prepared || released) {
                            break;
                        }
                        try {
                            Logger2.debug(LogTag, String.format("udp not ready(received:%dKB, desired:%dKB), wait %d ms", NativeSocket.blockCount * NativeSocket.bufferSize / 1024L, PlayProxyConfig.startPlayBufferBytes / 1024, sleepTime));
                            Thread.sleep(sleepTime);
                            block++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A release ends the outer loop with no error, and the proxy URL is returned.
                    if (released) {
                        Logger2.debug(LogTag, "invoked releaseSetDataSource(exit block)");
                        break;
                    }
                    // The native side decides whether a timed-out round is retried; false ends the
                    // wait with 2001, or 2101 while seeking.
                    if (!NativeSocket.handleError("2001")) {
                        int errCode = 2001;
                        if (PlayProxyConfig.isSeeking) {
                            errCode = 2101;
                            Log.d(LogTag, "error code 2001 -> 2101");
                        }
                        Logger2.error(LogTag, "multi failed or timeout: " + errCode);
                        M3u8Proxy.getInstance().stopProxy();
                        throw new CodedException(errCode, "multi failed or timeout");
                    }
                    // An error event may have set prepared during the round; clearing it lets the
                    // next round wait its full budget instead of ending at once.
                    prepared = false;
                }
            }
        }
        // A daemon timer does not keep the process alive; it first runs after 1 s and then every 1
        // s.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick looks at the entry at index 0 of bitrateMap, whose key is a playback
                // time and whose value is a progress level.
                if (PlayProxyConfig.bitrateMap == null || PlayProxyConfig.bitrateMap.size() <= 0) {
                    return;
                }
                int time = PlayProxyConfig.bitrateMap.keyAt(0);
                int progress = PlayProxyConfig.bitrateMap.valueAt(0);
                // Waits until playback reaches the entry's time; for head (5000, 2), position 3000
                // returns, while 5200, or 0 before prepare, goes on to report.
                if (getPlaybackPosition() != 0 && getPlaybackPosition() < time) {
                    return;
                }
                // INFO_PROGRESS is sent only when the level changes, but lastProgress is updated
                // and the entry removed either way.
                if (lastProgress != progress) {
                    handleInfo(MediaPlayerPlus.this, INFO_PROGRESS, progress);
                }
                lastProgress = progress;
                // Any exception from removal is ignored, and the next tick tries again.
                try {
                    PlayProxyConfig.bitrateMap.removeAt(0);
                } catch (Exception e) {
                }
            }
        }, 1000, 1000);
        // For example, with sessionCounter at 3 the proxy URL gets "&playerSessionId=3" added;
        // Unavailable sources get no session id.
        return level == QualityLevel.Unavailable ? newUrl : newUrl + "&playerSessionId=" + String.valueOf(sessionCounter);
    }

    /**
     * The getters from here down forward to the proxy singleton or the native socket and cache
     * nothing in this object.
     */
    public int getAverageSpeed() {
        return M3u8Proxy.getInstance().getAverageSpeed();
    }

    public int getRecentAverageSpeed() {
        return M3u8Proxy.getInstance().getRecentAverageSpeed();
    }

    /**
     * Unlike getPlaybackPosition, this adds seekOffset and reports seekOffset before prepare, but
     * returns 0, not seekOffset, when the platform call throws.
     */
    @Override
    public int getCurrentPosition() {
        try {
            if (!prepared) {
                return seekOffset;
            }
            return super.getCurrentPosition() + seekOffset;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getAverageDelay() {
        return M3u8Proxy.getInstance().getAverageDelay();
    }

    public int getLastDelay() {
        return M3u8Proxy.getInstance().getLastDelay();
    }

    public int getFirstBufferDelay() {
        return M3u8Proxy.getInstance().getFirstBufferDelay();
    }

    public int getNativeStatus() {
        return NativeSocket.getFccState();
    }

    public int getFirstSampleDelay() {
        return M3u8Proxy.getInstance().getFirstSampleDelay();
    }

    public int getCurrentSpeed() {
        return M3u8Proxy.getInstance().getCurrentSpeed();
    }

    @Deprecated
    public int getCachedCount() {
        return getFirstSampleDelay();
    }

    public int getLiveServerTime() {
        return NativeSocket.getLiveServerTime();
    }

    public long getLostSampleCount() {
        return NativeSocket.getLostSampleCount();
    }

    @Override
    public void pause() {
        // Pausing sets isPrefetching and zeroes the bitrateController's lastTime. start, stop,
        // reset and release clear isPrefetching again.
        PlayProxyConfig.isPrefetching = true;
        if (PlayProxyConfig.bitrateController != null) {
            PlayProxyConfig.bitrateController.lastTime = 0;
        }
        Logger2.debug(LogTag, "mediaPlayerPlus pausing");
        super.pause();
        Logger2.debug(LogTag, "mediaPlayerPlus paused");
    }

    public float getAvgLostRate() {
        return NativeSocket.getAvgLostRate();
    }

    public float getNativeSpeed() {
        return NativeSocket.getAvgLostRate();
    }

    public float getNativeLossRate() {
        return NativeSocket.getCurrentLostRate();
    }

    public float getMaxLostRate() {
        return NativeSocket.getMaxLostRate();
    }

    public long getPushedBytes() {
        return M3u8Proxy.getInstance().getStartTime();
    }

    public long getSampleCount() {
        return NativeSocket.getSampleCount();
    }

    /**
     * Live completions never reach the completion listener: HLS live becomes ERROR_PROXY/1010, and
     * UDP live becomes ERROR_PROXY/2010 for MediaPlayer or ExoPlayer player types and is dropped
     * for the others.
     */
    public void handleCompletion(MediaPlayer sender) {
        Log.d(LogTag, "performCompletion");
        if (hlsLive) {
            Logger2.warn(LogTag, "received OnCompletion(hls live)");
            handleError(this, MediaPlayerPlus.ERROR_PROXY, 1010);
        } else if (udpLive) {
            if (PlayProxyConfig.playerType == PlayerType.MediaPlayer || PlayProxyConfig.playerType == PlayerType.ExoPlayer) {
                Logger2.warn(LogTag, "received OnCompletion(udp live)");
                handleError(this, MediaPlayerPlus.ERROR_PROXY, 2010);
            } else {
                Logger2.warn(LogTag, "ijk or ijkv2 received OnCompletion(udp live), ignore");
            }
        } else if (completionListener != null) {
            completionListener.onCompletion(sender);
        }
    }

    /**
     * Every code is remapped before the enableError check, so the log always shows the mapping
     * even when delivery is suppressed. ERROR_PROXY keeps its extra except 2001, which becomes
     * 2101 while seeking; ExoPlayer's ERROR_PROXY_LEGACY passes as it is. Extra 5010 under any other what becomes ERROR_PROXY/5020. Everything
     * else becomes ERROR_GENERIC: 599999 when not seeking and nothing was received, otherwise
     * 519999.
     */
    public void handleError(MediaPlayer sender, int what, int extra) {
        Log.d(LogTag, String.format("performError what:%d, extra:%d", what, extra));
        int final_what, final_extra;
        if (what == MediaPlayerPlus.ERROR_PROXY || what == ERROR_PROXY_LEGACY) {
            final_what = what;
            final_extra = extra;
            if (PlayProxyConfig.isSeeking && extra == 2001) {
                final_extra = 2101;
                Log.d(LogTag, "error extra 2001 -> 2101");
            }
        } else {
            if (extra == ERROR_EXTRA_TIMEOUT) {
                Log.d(LogTag, String.format("error what %d -> %d", what, MediaPlayerPlus.ERROR_PROXY));
                Log.d(LogTag, String.format("error extra %d -> %d", extra, 5020));
                final_what = MediaPlayerPlus.ERROR_PROXY;
                final_extra = 5020;
            } else {
                Log.d(LogTag, String.format("error what %d -> %d", what, MediaPlayerPlus.ERROR_GENERIC));
                // Both counters belong to the current source, since resetState zeroes
                // firstSampleTime; a single UDP block or a first sample already recorded moves the
                // result to 519999.
                if (!PlayProxyConfig.isSeeking && NativeSocket.blockCount <= 0 && PlayProxyConfig.firstSampleTime <= 0) {
                    Log.d(LogTag, String.format("error extra %d -> %d", extra, 599999));
                    final_what = MediaPlayerPlus.ERROR_GENERIC;
                    final_extra = 599999;
                } else {
                    Log.d(LogTag, String.format("error extra %d -> %d", extra, 519999));
                    final_what = MediaPlayerPlus.ERROR_GENERIC;
                    final_extra = 519999;
                }
            }
        }
        if (!enableError) {
            Logger2.debug(LogTag, String.format("enableError: %b", enableError));
            return;
        }
        // With no listener the error ends up only in the log.
        if (errorListener != null) {
            Logger2.warn(LogTag, String.format("proxy onError, what:%d, extra:%d", final_what, final_extra));
            errorListener.onError(sender, final_what, final_extra);
        }
    }

    /**
     * Tracks buffering in the shared isCompleted flag, then forwards every info, custom codes
     * included, with what and extra unchanged.
     */
    public void handleInfo(MediaPlayer sender, int what, int extra) {
        Log.d(LogTag, String.format("performInfo what:%d, extra:%d", what, extra));
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // isCompleted is set only when a bitrateController exists and has no pending segments
            // at the start of buffering.
            if (PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.getPendingCount() == 0) {
                Logger2.debug(LogTag, "buffering and no ts file");
                PlayProxyConfig.isCompleted = true;
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            PlayProxyConfig.isCompleted = false;
        }
        if (infoListener != null) {
            infoListener.onInfo(sender, what, extra);
        }
    }

    public void forwardLog(int log, String tag, String msg) {
        if (logListener != null) {
            logListener.onLog(log, tag, msg);
        }
    }

    /**
     * These constructors default to CpuAbi.automatic and MCC off.
     */
    public MediaPlayerPlus(Context context) throws Exception {
        this(context, CpuAbi.automatic, false);
    }

    public MediaPlayerPlus(Context context, boolean enableMcc) throws Exception {
        this(context, CpuAbi.automatic, enableMcc);
    }

    public MediaPlayerPlus(Context context, CpuAbi abi) throws Exception {
        this(context, abi, false);
    }

    /**
     * Gives super internal wrappers for prepared, info and completion, and installs a Logger2
     * listener that turns proxy log events into state changes and callbacks. It then loads native
     * libraries chosen by the shared playerType; a loading failure is thrown from the constructor.
     */
    public MediaPlayerPlus(Context context, CpuAbi abi, boolean enableMcc) throws Exception {
        PlayProxyConfig.isPrefetching = false;
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer sender) {
                // The repeat is not delivered; it is reported as thrown code 3001 under the tag
                // the log listener handles.
                if (preparedOnce) {
                    Logger2.debug(LogTag, "player onPrepared again, so throw error");
                    Logger2.error("m3u8_err_throw", String.valueOf(3001));
                } else {
                    setPrepared(sender);
                }
            }
        });
        super.setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer sender, int what, int extra) {
                handleInfo(sender, what, extra);
                return false;
            }
        });
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer sender) {
                handleCompletion(sender);
            }
        });
        // Every event goes to the caller's log listener first; error tags then set prepared, which
        // ends the waits in prepareSource.
        Logger2.setOnLogListener(new Logger2.LogListener() {
            @Override
            public void onLog(int log, String tag, String msg) {
                forwardLog(log, tag, msg);
                try {
                    if (log == Log.ERROR) {
                        if (tag == "m3u8_err_http") {
                            prepared = true;
                        } else if (tag == "m3u8_err_udp") {
                            prepared = true;
                        } else if (tag == "m3u8_err_throw") {
                            prepared = true;
                            // Codes are delivered only once initDataSource has finished; during
                            // setDataSource the thrown exception carries the failure instead.
                            if (dataSourceSet) {
                                // A message that is not a base-10 integer throws, and the catch
                                // below only logs it.
                                int code = Integer.parseInt(msg, 10);
                                // A code of 5010 is raised as info what=5010, extra 0; any other
                                // code goes to handleError as ERROR_PROXY with the code as extra,
                                // where 2001 may become 2101.
                                if (code == ERROR_EXTRA_TIMEOUT) {
                                    handleInfo(MediaPlayerPlus.this, ERROR_EXTRA_TIMEOUT, 0);
                                } else {
                                    handleError(MediaPlayerPlus.this, ERROR_PROXY, code);
                                }
                            } else {
                                Logger2.debug(LogTag, "an error occurred during setDataSource");
                            }
                        }
                    } else if (log == Log.INFO) {
                        // debugEnabled is reset by resetState, so INFO_BUFFER_END is raised at
                        // most once per source.
                        if (tag == "m3u8_info_throw_BufferEnd" && !PlayProxyConfig.debugEnabled) {
                            PlayProxyConfig.debugEnabled = true;
                            handleInfo(MediaPlayerPlus.this, INFO_BUFFER_END, 0);
                        } else if (tag == "m3u8_info_throw_MultiDelay") {
                            handleInfo(MediaPlayerPlus.this, INFO_MULTI_DELAY, Integer.parseInt(msg));
                        } else if (tag == "m3u8_info_throw_TsTimestamp") {
                            // The offset is reported as (current - first)*1000; first 100 and
                            // later 103 give 3000, and the first event itself gives 0.
                            if (firstTsTimestamp == -1) {
                                firstTsTimestamp = Integer.parseInt(msg);
                            }
                            handleInfo(MediaPlayerPlus.this, INFO_TS_TIMESTAMP, Integer.parseInt(msg));
                            handleInfo(MediaPlayerPlus.this, INFO_TS_OFFSET, (Integer.parseInt(msg) - firstTsTimestamp) * 1000);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LogTag, "LogHelper.setOnLogListener onLog failed: " + e.toString());
                }
            }
        });
        // playerType is read here at construction, so it must be set before the player is created.
        if (PlayProxyConfig.playerType == PlayerType.IjkPlayer) {
            M3u8Proxy.getInstance().loadIjkLibraries(context, abi, enableMcc);
        } else {
            M3u8Proxy.getInstance().loadLibraries(context, abi, enableMcc);
        }
    }

    public float getCurrentLostRate() {
        return NativeSocket.getCurrentLostRate();
    }

    /**
     * The platform-style entry point uses Level2Low with no seeking, and turns a CodedException
     * into an IOException such as "hls failed or timeout(1004)".
     */
    @Override
    public void setDataSource(String src) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            initDataSource(src, QualityLevel.Level2Low, false, false, Integer.MAX_VALUE, null);
        } catch (CodedException ex) {
            throw new IOException(String.format("%s(%d)", ex.getMessage(), ex.getCode()));
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // Registered on super as well, so platform errors reach the caller directly without
        // remapping, while proxy errors arrive through handleError.
        super.setOnErrorListener(listener);
        this.errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnLogListener(LogListener listener) {
        this.logListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    /**
     * Clears the prefetch flag that pause sets.
     */
    @Override
    public void start() {
        PlayProxyConfig.isPrefetching = false;
        super.start();
    }

    /**
     * Sets released first so any blocked prepareSource exits, detaches every listener so no
     * callbacks fire during teardown, then stops the proxy on a daemon thread while the platform
     * player stops, and joins that thread.
     */
    @Override
    public void stop() {
        PlayProxyConfig.isPrefetching = false;
        released = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        seekOffset = 0;
        lastProgress = 0;
        hlsLive = false;
        udpLive = false;
        // Logger2's listener is static, so this detaches log routing set up by the constructor.
        Logger2.setOnLogListener(null);
        logListener = null;
        errorListener = null;
        completionListener = null;
        preparedListener = null;

        stopDump();
        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                M3u8Proxy.getInstance().stopProxy();
            }
        });
        stopThread.setDaemon(true);
        stopThread.setName("stop m3u8 proxy manager");
        stopThread.start();

        stopMediaPlayer();

        try {
            // An interrupt during the join is ignored, and stopThread is cleared in every case.
            stopThread.join();
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopThread = null;
        }
    }

    /**
     * Holds the proxy-stopping thread only while stop, reset or release runs; it is null
     * otherwise.
     */
    public Thread stopThread;

    @Override
    public void release() {
        PlayProxyConfig.isPrefetching = false;
        released = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        seekOffset = 0;
        lastProgress = 0;
        Logger2.setOnLogListener(null);
        logListener = null;
        errorListener = null;
        completionListener = null;
        preparedListener = null;

        stopDump();
        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                M3u8Proxy.getInstance().stopProxy();
            }
        });
        stopThread.setDaemon(true);
        stopThread.setName("stop m3u8 proxy manager");
        stopThread.start();

        releaseMediaPlayer();

        try {
            stopThread.join();
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopThread = null;
        }
        PlayProxyConfig.playbackSession = null;
    }

    @Override
    public void reset() {
        PlayProxyConfig.isPrefetching = false;
        released = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        seekOffset = 0;
        lastProgress = 0;
        hlsLive = false;
        udpLive = false;

        stopDump();

        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                M3u8Proxy.getInstance().stopProxy();
            }
        });
        stopThread.setDaemon(true);
        stopThread.setName("stop m3u8 proxy manager");
        stopThread.start();

        resetMediaPlayer();

        try {
            stopThread.join();
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopThread = null;
        }
    }
}
