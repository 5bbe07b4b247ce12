/*
 * Wraps one IjkMediaPlayer as a MediaPlayerPlus. The constructor creates the native player and
 * registers this object for its prepared, info, error, completion and video-size callbacks. Each
 * callback hands off to the matching base-class handler. Playback starts with initDataSource: it
 * resolves the url through the base class's prepareSource, applies decoder and format options,
 * then passes the result to setDataSource, after which callers use prepareAsync and start. Most
 * control calls forward straight to the native player, while the video size is cached from the
 * size-changed callback.
 */
package app.hls;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

import app.error2.CodedException;
import app.server.Logger2;
import app.stream.CpuAbi;
import app.stream.QualityLevel;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The same IjkMediaPlayer wrapper without udp handling, stats polling or a backup switch. Every
 * url goes through prepareSource.
 */
public class IjkPlayerV2 extends MediaPlayerPlus implements IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnVideoSizeChangedListener {

    /**
     * Native player created in the constructor and never reassigned here; only the position,
     * duration and isPlaying getters check it for null, and the other methods call it directly.
     */
    private IjkMediaPlayer player;

    /**
     * Last size reported by onVideoSizeChanged; both stay 0 until the first report, and
     * resetMediaPlayer does not clear them.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Turns on MediaCodec decoding for every video stream and makes the demuxer drop corrupt
     * packets. initDataSource calls it after prepareSource and before setDataSource, so the
     * options sit on the player that opens the address.
     */
    private void configureOptions() {
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+discardcorrupt" );
    }

    public IjkPlayerV2(Context context) throws Exception {
        this(context, CpuAbi.automatic, false);
    }

    public IjkPlayerV2(Context context, boolean cacheEnabled) throws Exception {
        this(context, CpuAbi.automatic, cacheEnabled);
    }

    /**
     * The base class is built first and its exceptions propagate; a fresh native player is then
     * created with this object as all five listeners. The shorter constructors default the ABI to
     * automatic, and the one-argument form also disables caching.
     */
    public IjkPlayerV2(Context context, CpuAbi cpuAbi, boolean cacheEnabled) throws Exception {
        super(context, cpuAbi, cacheEnabled);

        player = new IjkMediaPlayer();

        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    /**
     * The native player is released before the base class's quiet release; the field still refers
     * to the released instance afterwards.
     */
    @Override
    public void releaseMediaPlayer() {
        Logger2.debug("m3u8", "ijkplayerv2 releasing");
        player.release();
        super.releaseQuietly();
        Logger2.debug("m3u8", "ijkplayerv2 released");
    }

    @Override
    public void resetMediaPlayer() {
        Logger2.debug("m3u8", "ijkplayerv2 resetting");
        player.reset();
        Logger2.debug("m3u8", "ijkplayerv2 reset");
    }

    @Override
    public void stopMediaPlayer() {
        Logger2.debug("m3u8", "ijkplayerv2 stopping");
        player.stop();
        Logger2.debug("m3u8", "ijkplayerv2 stopped");
    }

    /**
     * Stored as the native seek-at-start player option rather than performing a seek.
     */
    @Override
    public void seekAtStart(long timestamp) {
        Logger2.debug("m3u8", String.format("set ijkplayerv2 seek-at-start:%d", timestamp));
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", timestamp);
    }

    /**
     * The seeking flag goes into the shared static PlayProxyConfig before the url is resolved, so
     * it is visible to any code reading that field while prepareSource runs.
     */
    @Override
    public void initDataSource(String url, QualityLevel qualityLevel, boolean seeking,
                           boolean multipleQuality, int timeout, String encryptKey)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodedException {
        PlayProxyConfig.isSeeking = seeking;
        Logger2.debug("m3u8", String.format("set ijkv2 data source, %s, %d, %b, %b, %d, %s",
                url, qualityLevel.getValue(), seeking, multipleQuality, timeout, encryptKey));

        // Any CodedException or IOException from prepareSource propagates before options or a data
        // source are set.
        String source = prepareSource(url, qualityLevel, seeking, multipleQuality, timeout, encryptKey);

        configureOptions();

        setDataSource(source);
    }

    @Override
    public void setVideoFrameAtBuffering(int frameNumber) {
        Logger2.debug("m3u8", String.format("set ijkplayerv2 vframe-at-buffering:%d", frameNumber));
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vframe-at-buffering", frameNumber);
    }

    /**
     * Stream type, screen-on, scaling mode, wake mode and synchronous prepare are accepted and
     * ignored; playback has to be started with prepareAsync.
     */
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

    @Override
    public void prepareAsync() {
        player.prepareAsync();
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

    @Override
    public int getPlaybackPosition() {
        if (player != null) {
            return (int)player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Adds the inherited seekOffset to the native position. For example, native 5000 ms with
     * seekOffset 60000 gives 65000, while getPlaybackPosition returns the raw 5000.
     */
    @Override
    public int getCurrentPosition() {
        if (player != null) {
            return (int)player.getCurrentPosition() + seekOffset;
        }
        return 0;
    }

    /**
     * Native duration cast to int; 0 when no player exists.
     */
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
}
