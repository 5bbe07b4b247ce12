/*
 * Plays streams through one IjkMediaPlayer, with extra handling for udp multicast. initDataSource
 * picks the source. udp urls are played as given. multi urls are parsed from key:value path
 * segments into a multicast address plus optional fcc and backup addresses. Any other url goes
 * through the base class's prepareSource. For udp and multi sources, prepareAsync starts a timer
 * that polls native multicast statistics, reports speed and checks for missing data, loss or gaps;
 * only the missing-first-data case can reopen the player on the backup address. Settings from
 * setUdpConfigFull live in the static PlayProxyConfig, so every instance reads them.
 */
package app.hls;

import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.error2.CodedException;
import app.server.Logger2;
import app.server.StringUtils;
import app.time.TimeUtils;
import app.stream.CpuAbi;
import app.stream.QualityLevel;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MulticastIjkPlayer extends MediaPlayerPlus implements IMediaPlayer.OnInfoListener,
          IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener,
          IMediaPlayer.OnCompletionListener, IMediaPlayer.OnVideoSizeChangedListener {

    private IjkMediaPlayer player;

    /**
     * Address returned by prepareSource for non-udp urls; written only in initDataSource.
     */
    private String sourceUrl3 = "";
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Saved by setDisplay so switchToBackupUdp can attach the same display again after resetting
     * the native player.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Time of the last recordSpeed call; starting at 0 makes the first successful poll report at
     * once.
     */
    private long lastReportTime = 0;
    /**
     * Set by prepareAsync; the timer measures the first-data timeout from this moment.
     */
    private long prepareStartTime = 0;
    /**
     * Becomes true the first time a poll sees a positive DownloadSpeed. Before that only the
     * first-data timeout applies; after it the gap counter does.
     */
    private boolean firstPackageReceived = false;
    /**
     * True only when initDataSource passed an fcc url to the native player; getNativeStatus
     * reports the polled FCCEnabled value only in that case.
     */
    private boolean fccActive = false;
    /**
     * Set by setUdpConfigFull and applied by configureOptions as the network_device option when
     * non-blank.
     */
    private String networkDevice = "";

    /**
     * Raw statistics JSON from the latest poll and the values parsed from it. The timer thread
     * writes them and the getters read them without locking.
     */
    private String multicastInfoJson = "";
    private int downloadSpeed = 0;
    private float currentLostRate = 0;
    private float maxLostRate = 0;
    private float avgLostRate = 0;
    private int mcDelayTime = 0;
    private int liveServerTime = 0;
    /**
     * -1 until a poll has parsed FCCEnabled.
     */
    private int fccEnabled = -1;
    private String lastError = "";
    private String lastWarning = "";
    private String lastStatus = "";
    private String lastMessage = "";
    private String lastExtra = "";

    /**
     * Filled from multi urls; initDataSource clears them before each parse so values from an
     * earlier url never carry over.
     */
    private String multicastIp = "";
    private int multicastPort = 0;
    private String fccIp = "";
    private int fccPort = 0;
    private String backupIp = "";
    private int backupPort = 0;
    /**
     * Starts true so that no switch to a backup happens until initDataSource has parsed a usable
     * backup address.
     */
    private boolean usingBackup = true;
    /**
     * -1 when the url has no freq segment; here it is only logged.
     */
    private int multicastFreq = -1;

    private Timer statsTimer = null;
    private TimerTask statsTimerTask = null;
    /**
     * False while a timer tick runs; stopTimer watches it to wait for a tick in progress. It is
     * volatile because the timer thread writes it and the calling thread reads it.
     */
    private volatile boolean timerIdle = true;
    /**
     * Guards usingBackup and released so a backup switch and a release cannot interleave.
     */
    private final Object switchLock = new Object();
    private boolean released = false;
    /**
     * Poll interval; errorCount also grows by this amount per empty poll, treating each poll as
     * one period apart.
     */
    private int timerPeriod = 40;// ms
    /**
     * Milliseconds of consecutive empty polls after first data. With a 40 ms period and a 3000 ms
     * timeout, 75 empty polls give 3000, which is not above the limit, and 76 give 3040, which
     * triggers the gap branch.
     */
    private int errorCount = 0;

    /**
     * Returns true only when it actually reopened the player; on false, every caller in the timer
     * logs the code and stops polling.
     */
    private boolean switchToBackupUdp(String error) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        synchronized (switchLock) {
            // True here means a switch has already happened or no backup was configured, so at most
            // one switch is made per opened source. No switch is made once the player is released.
            if (usingBackup || released) return false;
            // Only 2001, the no-first-data code, leads to a switch; 2101 and 2103 fall through and
            // return false.
            if (error.equalsIgnoreCase("2001")) {
                usingBackup = true;

                String address = "udp://" + backupIp + ":" + String.valueOf(backupPort);

                Logger2.warn("m3u8", "error: " + error + ", ready to play backup udp");
                Logger2.debug("m3u8", String.format("udp backup address: %s", address));

                // The player is reset, given the saved display and the options again, then opened
                // and prepared on the backup address. prepareAsync also records a new
                // prepareStartTime and, since udpLive is still true, schedules a new poll task.
                player.reset();
                player.setDisplay(surfaceHolder);
                configureOptions();
                setDataSource(address);
                prepareAsync();

                return true;
            }

            return false;
        }
    }

    /**
     * Called by initDataSource and by the backup switch before the source is set; the
     * Unavailable-quality path of initDataSource skips it.
     */
    private void configureOptions() {
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+discardcorrupt" );

        if (!StringUtils.isBlank(networkDevice))
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "network_device", networkDevice);
    }

    public MulticastIjkPlayer(Context context) throws Exception {
        this(context, CpuAbi.automatic, false);
    }

    public MulticastIjkPlayer(Context context, boolean cacheEnabled) throws Exception {
        this(context, CpuAbi.automatic, cacheEnabled);
    }

    /**
     * The base class is built first and its exceptions propagate; the shorter constructors default
     * the ABI to automatic and, in the one-argument form, disable caching.
     */
    public MulticastIjkPlayer(Context context, CpuAbi cpuAbi, boolean cacheEnabled) throws Exception {
        super(context, cpuAbi, cacheEnabled);

        player = new IjkMediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    /**
     * Stops any earlier timer first, so each instance has at most one poll task. It then schedules
     * the new task on a daemon Timer every timerPeriod ms, starting one period from now.
     */
    private void startMulticastTimer() {
        stopTimer();
        statsTimerTask = new TimerTask() {
            @Override
            public void run() {
                timerIdle = false;
                try {
                    // A failed fetch or parse, such as a missing key, jumps to the catch below and
                    // skips the remaining checks for that tick; fields parsed before the failure
                    // keep their new values.
                    multicastInfoJson = player._getMulticastInfo();
                    Log.v("m3u8", String.format("_getMulticastInfo: %s", multicastInfoJson));

                    JSONObject json = new JSONObject(multicastInfoJson);
                    downloadSpeed = json.getInt("DownloadSpeed");
                    currentLostRate = (float) json.getDouble("CurrentLostRate");
                    maxLostRate = (float) json.getDouble("MaxLostRate");
                    avgLostRate = (float) json.getDouble("AvgLostRate");
                    mcDelayTime = json.getInt("MCDelayTime");
                    liveServerTime = json.getInt("LiveServerTime");
                    fccEnabled = json.getInt("FCCEnabled");
                    // A positive delay sets the shared first-sample time to playStartTime plus the
                    // delay, for example 1000 + 350 = 1350.
                    if (mcDelayTime > 0)
                        PlayProxyConfig.firstSampleTime = PlayProxyConfig.playStartTime + mcDelayTime;

                    long nowTime = TimeUtils.currentTimeMillis();
                    // recordSpeed receives DownloadSpeed divided by 8 in integer arithmetic, so a
                    // reading of 8000 reports 1000 and 8007 also reports 1000.
                    if (nowTime - lastReportTime > 1000) { // statics per second
                        M3u8Proxy.getInstance().recordSpeed(downloadSpeed / 8);
                        lastReportTime = nowTime;
                    }

                    if (!firstPackageReceived && downloadSpeed > 0) {
                        firstPackageReceived = true;
                        Logger2.debug("m3u8", String.format("received first package: %d ms", mcDelayTime));
                        Logger2.info("m3u8_info_throw_MultiDelay", String.valueOf(mcDelayTime));
                    }

                    // still no data after the timeout
                    if (!firstPackageReceived &&
                            (nowTime - prepareStartTime) > PlayProxyConfig.timeoutMs) {
                        // This is the only check that can switch; with no backup left, or after a
                        // switch has already happened, the code is logged and polling stops.
                        if (!switchToBackupUdp(String.valueOf(2001))) {
                            Logger2.error("m3u8_err_throw", String.valueOf(2001));
                            stopTimer();
                        }
                    }

                    // udpLostRate holds the lossRate given to setUdpConfigFull, so this is the
                    // loss-rate threshold.
                    if (currentLostRate >= PlayProxyConfig.udpLostRate) {
                        // switchToBackupUdp never switches for 2103, so reaching this threshold
                        // always logs the code and stops polling.
                        if (!switchToBackupUdp(String.valueOf(2103))) {
                            Logger2.error("m3u8_err_throw", String.valueOf(2103));
                            stopTimer();
                        }
                    }

                    // accumulate the time without data once the stream has started
                    if (firstPackageReceived && downloadSpeed <= 0) {
                        errorCount += timerPeriod;
                    } else {
                        errorCount = 0;
                    }

                    if (errorCount > PlayProxyConfig.timeoutMs) {
                        // 2101 never switches either, so a data gap longer than the timeout logs
                        // the code and stops polling.
                        if (!switchToBackupUdp(String.valueOf(2101))) {
                            Logger2.error("m3u8_err_throw", String.valueOf(2101));
                            stopTimer();
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions, including an IOException from a backup switch, are only logged,
                    // and the task runs again on the next tick.
                    Logger2.warn("m3u8", "_getMulticastInfo failed: " + ex.toString());
                }

                // Reached after both the normal path and the catch, so stopTimer's wait ends once
                // this tick finishes.
                timerIdle = true;
            }
        };

        statsTimer = new Timer(true);
        statsTimer.schedule(statsTimerTask, timerPeriod, timerPeriod);
    }

    /**
     * Cancels the task and the timer and drops both references, so repeated calls or calls with no
     * timer do nothing more. Cancelling does not interrupt a tick already running, which is why
     * the loop below waits on timerIdle; an interrupt during the wait is printed and the loop
     * continues.
     */
    private void stopTimer() {
        if (statsTimerTask != null) {
            statsTimerTask.cancel();
            statsTimerTask = null;
        }

        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer.purge();
            statsTimer = null;
        }

        int cycles = 0;
        Logger2.debug("m3u8", "stop ijk timer start");
        // wait up to about 200 ms for a running task to finish
        while (!timerIdle && cycles < 10 * 2) {
            cycles++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger2.debug("m3u8", "stop ijk timer end");
    }

    /**
     * Setting released inside switchLock means a switch already holding the lock completes first,
     * and any later switch returns false, so the native player is not reopened once released.
     */
    @Override
    public void releaseMediaPlayer() {
        Logger2.debug("m3u8", "ijkplayer releasing");
        synchronized (switchLock) {
            released = true;
        }
        stopTimer();
        Logger2.debug("m3u8", "IjkMediaPlayer release start");
        player.release();
        Logger2.debug("m3u8", "IjkMediaPlayer release end");
        super.releaseQuietly();
        Logger2.debug("m3u8", "ijkplayer released");
    }

    /**
     * Polling stops before the native reset and starts again only when prepareAsync runs for a udp
     * or multi source.
     */
    @Override
    public void resetMediaPlayer() {
        Logger2.debug("m3u8", "ijkplayer resetting");
        stopTimer();
        player.reset();
        Logger2.debug("m3u8", "ijkplayer reset");
    }

    @Override
    public void stopMediaPlayer() {
        Logger2.debug("m3u8", "ijkplayer stopping");
        stopTimer();
        player.stop();
        Logger2.debug("m3u8", "ijkplayer stopped");
    }

    @Override
    public void seekAtStart(long timestamp) {
        Logger2.debug("m3u8", String.format("set ijkplayer seek-at-start:%d", timestamp));
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", timestamp);
    }

    @Override
    public void setNetworkInfo(String cookie, String userAgent, String from, String user, String password) {

    }

    @Override
    public void setNativeParam(int param) {
        // Passes the value to the native player's audio identifier setting.
        player._setAudioIdentifier(param);
    }

    /**
     * Only the multi branch fills the address fields and sets usingBackup and fccActive; the udp
     * and prepareSource branches leave usingBackup and fccActive as resetState and earlier code
     * left them.
     */
    @Override
    public void initDataSource(String url, QualityLevel qualityLevel, boolean seeking,
                           boolean multipleQuality, int timeout, String encryptKey)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodedException {
        PlayProxyConfig.isSeeking = seeking;
        Logger2.debug("m3u8", String.format("set ijk data source, %s, %d, %b, %b, %d, %s",
                url, qualityLevel.getValue(), seeking, multipleQuality, timeout, encryptKey));

        resetState();
        // Sources with this quality level are set exactly as given, with no udp handling and
        // without configureOptions.
        if (qualityLevel == QualityLevel.Unavailable) {
            setDataSource(url);
            return;
        }

        String source = url;
        if (url.toLowerCase().startsWith("udp")) {
            udpLive = true;
            source = url;
            Logger2.debug("m3u8", String.format("udp address: %s", url));
        } else if (url.toLowerCase().startsWith("multi")) {

            udpLive = true;

            multicastIp = "";
            multicastPort = 0;
            fccIp = "";
            fccPort = 0;
            backupIp = "";
            backupPort = 0;
            multicastFreq = -1;

            // path segments of the form key:value, keys freq, ip, port, mcache, mcacheport, bakip, bakport
            String[] urls = url.split("/");
            for (int i = 0; i < urls.length; i++) {
                String item = urls[i];
                String[] items = item.toLowerCase().split(":");
                if (items.length > 1) {
                    if (items[0].equalsIgnoreCase("freq")) {
                        // A value that is not a number throws NumberFormatException out of
                        // initDataSource.
                        multicastFreq = Integer.parseInt(items[1], 10);
                    } else if (items[0].equalsIgnoreCase("ip")) {
                        multicastIp = item.substring(3);
                    } else if (items[0].equalsIgnoreCase("port")) {
                        multicastPort = Integer.parseInt(items[1], 10);
                    } else if (items[0].equalsIgnoreCase("mcache")) {
                        fccIp = item.substring(7);
                    } else if (items[0].equalsIgnoreCase("mcacheport")) {
                        fccPort = Integer.parseInt(items[1], 10);
                    } else if (items[0].equalsIgnoreCase("bakip")) {
                        backupIp = item.substring(6);
                    } else if (items[0].equalsIgnoreCase("bakport")) {
                        backupPort = Integer.parseInt(items[1], 10);
                    }
                }
            }

            // A missing ip or a zero port is only logged; source then stays as the original multi
            // url and is handed to the native player unchanged.
            if (multicastIp.equalsIgnoreCase("") || multicastPort == 0 ) {
                Logger2.error("m3u8", "parse udp address failed: " + url);
            } else {
                Logger2.debug("m3u8", String.format("udp multi address: %s, %d, %s, %d, %s, %d, %d",
                        multicastIp, multicastPort, fccIp, fccPort, backupIp, backupPort, multicastFreq));
                if (StringUtils.isBlank(multicastIp)) {
                    source = "udp://" + String.valueOf(multicastPort);
                } else {
                    source = "udp://" + multicastIp + ":" + String.valueOf(multicastPort);
                }
                // fcc is used only when it has both an ip and a positive port and
                // PlayProxyConfig.isEnabled is true, which setUdpConfigFull sets from its last
                // argument.
                if (!StringUtils.isBlank(fccIp) && fccPort > 0 && PlayProxyConfig.isEnabled) {
                    fccActive = true;
                    String fcc = String.format("fcc://%s:%d", fccIp, fccPort);
                    Logger2.debug("m3u8", String.format("fcc url: %s", fcc));
                    player._setFccUrl(fcc);
                } else {
                    fccActive = false;
                }
            }

            if (StringUtils.isBlank(backupIp) || backupPort <= 0) {
                usingBackup = true;
            } else {
                usingBackup = false;
            }

            Logger2.debug("m3u8", String.format("udp address: %s", source));
        } else {
            udpLive = false;

            source = prepareSource(url, qualityLevel, seeking, multipleQuality, timeout, encryptKey);
            sourceUrl3 = source;
        }

        configureOptions();

        setDataSource(source);
    }

    /**
     * Writes static PlayProxyConfig fields that every player reads, including the timer's timeout
     * and loss threshold; cacheSize is stored as udpStraightLost and localHost is cleared. Only
     * networkDevice is kept per instance.
     */
    @Override
    public void setUdpConfigFull(int timeout, float lossRate, int cacheSize, String networkDevice, int minudpChunkBytes, boolean enalbeMcc) {
        Logger2.debug("m3u8", String.format("udpTimeout: %d, udpLostRate: %f, udpStraightLost: %d" +
                        ", multiNetworkDevice: %s, startPlayBuffer: %d, enableMCC: %b",
                timeout, lossRate, cacheSize, networkDevice, minudpChunkBytes, enalbeMcc));
        PlayProxyConfig.timeoutMs = timeout;
        PlayProxyConfig.udpLostRate = lossRate;
        PlayProxyConfig.udpStraightLost = cacheSize;
        PlayProxyConfig.startPlayBufferBytes = minudpChunkBytes;
        PlayProxyConfig.isEnabled = enalbeMcc;

        this.networkDevice = networkDevice;

        PlayProxyConfig.localHost = null;
    }

    @Override
    public void setVideoFrameAtBuffering(int frameNumber) {
        Logger2.debug("m3u8", String.format("set ijkplayer vframe-at-buffering:%d", frameNumber));
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vframe-at-buffering", frameNumber);
    }

    @Override
    public void setAudioStreamType(int i) {

    }

    @Override
    public void setScreenOnWhilePlaying(boolean b) {

    }

    @Override
    public void setVideoScalingMode(int i) {

    }

    @Override
    public void setWakeMode(Context context, int i) {

    }

    @Override
    public void prepare() {

    }

    /**
     * Only resets the native loss-rate statistics.
     */
    @Override
    public void shutdownNative() {
        player.resetLostRate();
    }

    /**
     * Always -1; this player keeps no sample count.
     */
    @Override
    public long getSampleCount() {
        return -1;
    }

    @Override
    public int getPlaybackPosition() {
        if (player != null) {
            return (int)player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Adds the inherited seekOffset to the native position; getPlaybackPosition returns the raw
     * value.
     */
    @Override
    public int getCurrentPosition() {
        if (player != null) {
            return (int)player.getCurrentPosition() + seekOffset;
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (player != null) {
            return (int)player.getDuration();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * Returns the polled FCCEnabled value (-1 before any poll) only while fcc is both enabled and
     * configured for this source; otherwise returns 2.
     */
    @Override
    public int getNativeStatus() {
        if (PlayProxyConfig.isEnabled && fccActive) {
            return fccEnabled;
        }
        return 2;
    }

    @Override
    public long getLostSampleCount() {
        return -1;
    }

    /**
     * These getters return values from the most recent successful poll and keep them after polling
     * stops.
     */
    @Override
    public int getLiveServerTime() {
        return liveServerTime;
    }

    @Override
    public float getAvgLostRate() {
        return avgLostRate;
    }

    @Override
    public float getNativeSpeed() {
        return avgLostRate;
    }

    @Override
    public float getNativeLossRate() {
        return currentLostRate;
    }

    @Override
    public float getMaxLostRate() {
        return maxLostRate;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        super.handleCompletion(this);
    }

    /**
     * Returning false tells IjkMediaPlayer the error was not handled, so it goes on to call
     * onCompletion too.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        super.handleError(this, what, extra);
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        super.handleInfo(this, what, extra);
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        super.setPrepared(this);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sar_num, int sar_den) {
        this.videoWidth = width;
        this.videoHeight = height;
        Logger2.debug("m3u8", String.format("onVideoSizeChanged: %d*%d", width, height));
    }

    @Override
    public void pause() {
        player.pause();
    }

    /**
     * prepareStartTime is taken before the native call so the first-data timeout counts from here;
     * polling starts only when initDataSource marked the source as udp.
     */
    @Override
    public void prepareAsync() {
        prepareStartTime = TimeUtils.currentTimeMillis();
        player.prepareAsync();
        if (udpLive) {
            startMulticastTimer();
        }
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    /**
     * The inherited dataSourceSet flag is set before the native call, so it stays true even if
     * that call throws.
     */
    @Override
    public void setDataSource(String url) throws IOException, IllegalArgumentException,
                SecurityException, IllegalStateException {
        dataSourceSet = true;
        player.setDataSource(url);
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        player.setDisplay(surfaceHolder);
    }

    @Override
    public void setLooping(boolean isLoop) {
        player.setLooping(isLoop);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setVolume(float volume, float volume1) {
        player.setVolume(volume, volume1);
    }

    @Override
    public void start() {
        player.start();
    }
}
