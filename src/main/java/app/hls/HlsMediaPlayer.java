/*
 * Wraps the platform MediaPlayer so playback goes through M3u8Proxy: openAtOffset turns the URL,
 * quality and offset into a proxy URL for the base player. For the two RAW qualities, seekTo
 * reopens the stream at the target and seekBase is added back to reported positions. Stored
 * listeners receive proxy log events, errors and bitrate changes through the notify methods.
 * Bitrate changes are raised by a timer that polls PlayProxyConfig.bitrateMap. Settings and the
 * context are static PlayProxyConfig fields shared by every instance.
 */
package app.hls;

import android.content.Context;
import android.media.MediaPlayer;

import app.server.Logger2;
import app.stream.CpuAbi;
import app.stream.QualityLevel;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsMediaPlayer extends MediaPlayer {

    /**
     * Info code sent with the new level as extra when the timer sees a bitrate change.
     */
    public static final int INFO_BITRATE_CHANGED = 74238;

    public static final int ERROR_M3U8 = 74438;
    public static final int ERROR_M3U8_HTTP = 7443800;
    public static final int ERROR_M3U8_PARSE = 7443810;

    public static final int ERROR_M3U8_KEY = 7443811;
    public static final int ERROR_M3U8_SEGMENT = 7443819;
    public static final int ERROR_M3U8_OTHER = 7443899;

    public MediaPlayer.OnErrorListener errorListener;

    public MediaPlayer.OnCompletionListener completionListener;

    public MediaPlayer.OnPreparedListener preparedListener;

    public MediaPlayer.OnInfoListener infoListener;

    public PlayerLogListener logListener;

    public String sourceUrl = "";

    public QualityLevel quality;

    public boolean cacheEnabled = false;

    public boolean prepared = false;

    public Timer progressTimer;

    /**
     * The base player's prepared callback sets the prepared flag before notifyPrepared runs.
     * setOnPreparedListener never replaces it, since that override does not call super. Proxy
     * libraries load last, after the context and the log listener are set.
     */
    public HlsMediaPlayer(Context context, boolean isOffline) throws Exception {
        super();
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                prepared = true;
                notifyPrepared(player);
            }
        });

        PlayProxyConfig.appContext = context;
        Logger2.setOnLogListener(new Logger2.LogListener() {
            @Override
            public void onLog(int level, String tag, String msg) {
                notifyLog(level, tag, msg);
                // error-level logs from the proxy are forwarded to the error listener
                if (level == 6) {
                    if ("m3u8_err_http".equals(tag)) {
                        notifyError(HlsMediaPlayer.this, ERROR_M3U8, ERROR_M3U8_HTTP);
                    }
                    else if ("m3u8_err_udp".equals(tag)) {
                        // The UDP error code arrives as the message text, so a non-numeric message
                        // makes parseInt throw.
                        notifyError(HlsMediaPlayer.this, ERROR_M3U8, Integer.parseInt(msg));
                    }
                }
            }
        });
        M3u8Proxy.getInstance().loadLibraries(context, CpuAbi.automatic, isOffline);
    }

    public int getRawPosition() {
        if (!prepared)
            return 0;
        return super.getCurrentPosition();
    }

    public int getNetworkSpeed() {
        return M3u8Proxy.getInstance().getAverageSpeed();
    }

    public int getCurrentSpeed() {
        return M3u8Proxy.getInstance().getCurrentSpeed();
    }

    public int lastSegment = 0;


    /**
     * Offset in ms at which seekTo reopened the stream; the base player's position restarts from
     * zero after that reopen.
     */
    public int seekBase = 0;

    /**
     * While unprepared, this returns seekBase, the pending seek target. Example: after
     * seekTo(60000) the base player reports 5000, so this returns 65000. In the controller's fixed
     * mode, skipCount is added instead.
     */
    public int getCurrentPosition() {
        if (!prepared) {
            return seekBase;
        }
        if (PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.fixedMode) {
            return super.getCurrentPosition() + PlayProxyConfig.bitrateController.skipCount;
        } else {
            return super.getCurrentPosition() + seekBase;
        }
    }

    public int getDuration() {
        // RAW qualities report the controller total only when it is ready and in fixed mode, and 0
        // otherwise.
        if (quality == QualityLevel.RAWithHigh || quality == QualityLevel.RAWithLow) {
            if (PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.ready && PlayProxyConfig.bitrateController.fixedMode) {
                return PlayProxyConfig.bitrateController.totalDuration;
            } else {
                return 0;
            }
        } else {
            return super.getDuration();
        }
    }

    public int getLastDelay() {
        return M3u8Proxy.getInstance().getLastDelay();
    }

    public void notifyCompletion(MediaPlayer player) {
        if (completionListener != null) this.completionListener.onCompletion(player);
    }

    /**
     * A false return from the error listener also fires completion; with no error listener nothing
     * happens.
     */
    public void notifyError(MediaPlayer player, int what, int extra) {
        if (errorListener != null) {
            boolean handle = this.errorListener.onError(player, what, extra);
            if (!handle) notifyCompletion(player);
        }
    }

    public void notifyInfo(MediaPlayer player, int what, int extra) {
        if (infoListener != null) {
            this.infoListener.onInfo(player, what, extra);
        }
    }

    public void notifyLog(int logLevel, String tag, String msg) {
        if (logListener != null) {
            this.logListener.onLog(logLevel, tag, msg);
        }
    }

    public void notifyPrepared(MediaPlayer player) {
        if (preparedListener != null) this.preparedListener.onPrepared(player);
    }

    public void open(String url, QualityLevel level) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        openAtOffset(url, level, false, 0);
    }

    public void open(String url, QualityLevel level, boolean offline) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        openAtOffset(url, level, offline, 0);
    }

    public void openAtOffset(String url, QualityLevel level, boolean cached, int offset) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // Any earlier timer is cancelled above, so one poller runs per player; this daemon timer
        // ticks every second after a one-second delay.
        progressTimer = new Timer(true);
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick checks only the first map entry, a position mapped to a level. Once
                // getRawPosition reaches that position, the event fires if the level differs from
                // lastSegment. The entry is then removed, so at most one entry is consumed per
                // tick.
                if (PlayProxyConfig.bitrateMap != null && PlayProxyConfig.bitrateMap.size() > 0) {
                    int key = PlayProxyConfig.bitrateMap.keyAt(0);
                    int level = PlayProxyConfig.bitrateMap.valueAt(0);
                    if (getRawPosition() >= key) {
                        if (getLastSegment() != level) {
                            notifyInfo(HlsMediaPlayer.this, HlsMediaPlayer.INFO_BITRATE_CHANGED, level);
                        }
                        setLastSegment(level);
                        PlayProxyConfig.bitrateMap.removeAt(0);
                    }
                }
            }
        }, 1000, 1000);
        // State is reset before the data source is set, so the new stream starts unprepared with
        // lastSegment 0.
        this.sourceUrl = url;
        this.quality = level;
        this.cacheEnabled = cached;
        this.lastSegment = 0;
        this.prepared = false;
        super.setDataSource(M3u8Proxy.getInstance().buildProxyUrl(url, level, cached, offset));
    }

    /**
     * These are static fields, so the values apply to every player and to later requests that read
     * them.
     */
    public void setBufferConfig(int connectTimeoutMs, int maxConnectRetries, int readTimeoutMs, int maxReadRetries) {
        PlayProxyConfig.connectTimeoutMs = connectTimeoutMs;
        PlayProxyConfig.maxConnectRetries = maxConnectRetries;
        PlayProxyConfig.readTimeoutMs = readTimeoutMs;
        PlayProxyConfig.maxReadRetries = maxReadRetries;
    }

    public void setSpeedConfig(int socketTimeoutMs, float udpLostRate, int udpStraightLost) {
        PlayProxyConfig.socketTimeoutMs = socketTimeoutMs;
        PlayProxyConfig.udpLostRate = udpLostRate;
        PlayProxyConfig.udpStraightLost = udpStraightLost;
    }

    @Override
    public void release() {
        M3u8Proxy.getInstance().stopProxy();
        seekBase = 0;
        logListener = null;
        errorListener = null;
        completionListener = null;
        preparedListener = null;
        PlayProxyConfig.appContext = null;
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = null;
        super.release();
    }

    @Override
    public void seekTo(int msec) {
        // RAW streams are reset, reopened through the proxy at the target offset and prepared
        // asynchronously, so the prepared callback fires again. Failures are only logged, which
        // leaves the player reset.
        if (quality == QualityLevel.RAWithHigh || quality == QualityLevel.RAWithLow) {
            try {
                reset();
                seekBase = msec;
                openAtOffset(sourceUrl, quality, cacheEnabled, msec);
                prepareAsync();
            } catch (Exception e) {
                Logger2.error("mediaPlayer", "mediaPlayer " + e.toString());
            }
        } else
            super.seekTo(msec);
    }

    @Override
    public void setDataSource(String url) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        openAtOffset(url, QualityLevel.Level2Low, false, 0);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(listener);
        this.completionListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // The listener is only stored; the constructor's wrapper stays registered and forwards to
        // it.
        this.preparedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
        this.errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        super.setOnInfoListener(listener);
        this.infoListener = listener;
    }

    public void setOnLogListener(PlayerLogListener listener) {
        this.logListener = listener;
    }


    public void setCacheDir(String cacheDir) {
        M3u8Proxy.getInstance().setSessionId(cacheDir);
    }

    public void setTempDir(String tempDir) {
        M3u8Proxy.getInstance().applySessionId(tempDir);
    }

    @Override
    public void stop() {
        // Also stops the proxy and clears seekBase for the next open.
        M3u8Proxy.getInstance().stopProxy();
        seekBase = 0;
        super.stop();
    }

    public interface PlayerLogListener {
        public void onLog(int level, String tag, String msg);
    }

    public int getLastSegment() {
        return lastSegment;
    }

    private int setLastSegment(int lastSegment) {
        this.lastSegment = lastSegment;
        return lastSegment;
    }

    public String getHost() {
        // Returns the text between the http or https scheme and the first dot, so host a.b.c gives
        // a; no match gives an empty string.
        Pattern pattern = Pattern.compile("(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sourceUrl);
        if (matcher.find()) {
            return matcher.group(2);
        } else {
            return "";
        }
    }
}
