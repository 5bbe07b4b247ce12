/*
 * Wraps a SimpleExoPlayer behind the MediaPlayerPlus interface so callers can drive ExoPlayer like
 * an Android MediaPlayer. The constructor builds the player and registers this object as its
 * player and video listener. initDataSource stores the resolved playback URL, and prepareAsync
 * then picks an HLS or extractor source from the URL extension and prepares it. Player state
 * callbacks become the base class's info, completion, error and prepared notifications. Buffer
 * limits come from static PlayProxyConfig fields where a negative value means unset, and udp or
 * multicast sources also run a periodic daemon timer that stop, reset and release cancel.
 */
package app.hls;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import app.error2.CodedException;
import app.server.Logger2;
import app.server.StringUtils;
import app.stream.CpuAbi;
import app.stream.QualityLevel;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ExoPlayerAdapter extends MediaPlayerPlus implements
		Player.EventListener,
		VideoRendererEventListener {
	/**
	 * Created once in init and never replaced, so the null checks in the getters only matter if
	 * construction failed partway.
	 */
	public SimpleExoPlayer player;
	public Context context;
	public MediaSource mediaSource;
	/**
	 * Stay 0 until the first onVideoSizeChanged callback.
	 */
	public int videoWidth = 0, videoHeight = 0;
	public boolean looping = false;
	public String sourceUrl2 = "";
	/**
	 * Counts READY transitions; initDataSource and seekTo reset it to 0.
	 */
	public int readyCount=0;
	public Timer timer2=null;
	public TimerTask timerTask=null;
	/**
	 * True whenever no timer tick is running; stopTimer polls it before returning.
	 */
	public boolean timerTicked=true;
	/**
	 * Milliseconds before the first tick and between ticks.
	 */
	public long timerDelay=1000;
	public long timerPeriod=1000;
	public LoadControl loadControl;
	public long bufferBytes=1*1024*1024;

	/**
	 * Uses the automatic ABI and useHardware false.
	 */
	public ExoPlayerAdapter(Context context) throws Exception {
		this(context, CpuAbi.automatic, false);
	}

	public ExoPlayerAdapter(Context context, boolean useHardware) throws Exception{
		this(context, CpuAbi.automatic, useHardware);
	}
	public ExoPlayerAdapter(Context context, CpuAbi abi, boolean useHardware) throws Exception{
		super(context, abi, useHardware);
		// The player is built only after the base constructor has finished.
		init(context, abi, useHardware);
	}

	/**
	 * The bandwidth meter feeds adaptive track selection, and the load control is kept in a field
	 * so prepareAsync can set its buffer limits before prepare is called.
	 */
	private void init(Context context, CpuAbi abi, boolean useHardware) {
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(factory);
		loadControl=new DefaultLoadControl();
		player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context), trackSelector, loadControl);
		player.addListener(this);
		player.addVideoDebugListener(this);
		this.context = context;
	}
	/**
	 * Static setter that returns the value it stored.
	 */
	public static boolean setTimerTicked(ExoPlayerAdapter p, boolean value){
		p.timerTicked=value;
		return value;
	}
	/**
	 * udpLive has already been set by prepareAsync, so the timer starts only for udp or multicast
	 * URLs.
	 */
	private void prepareSource(MediaSource mediaSource){
		player.prepare(mediaSource);
		if (udpLive){
			startTimer();
		}
	}
	/**
	 * stopTimer runs first so that at most one timer exists at a time.
	 */
	private void startTimer(){
		stopTimer();
		timerTask=new TimerTask() {
			@Override
			public void run() {
				// the flag is cleared while a tick runs, so stopTimer can wait for it to finish
				setTimerTicked(ExoPlayerAdapter.this,false);
				setTimerTicked(ExoPlayerAdapter.this,true);
			}
		};
		// A daemon Timer, so its thread does not keep the process alive; with the defaults the
		// first tick comes after 1000 ms and then every 1000 ms.
		timer2=new Timer(true);
		timer2.schedule(timerTask,timerDelay, timerPeriod);
	}
	/**
	 * Cancels the task and the timer, then waits for an in-flight tick to finish.
	 */
	private void stopTimer(){
		if (timerTask!=null){
			timerTask.cancel();
			timerTask=null;
		}
		if (timer2!=null){
			timer2.cancel();
			timer2.purge();
			timer2=null;
		}
		Logger2.debug("m3u8","stop exo timer start");
		int cnt=0;
		// The wait is bounded at 20 sleeps of 10 ms, so about 200 ms at most; after that it
		// returns even if a tick is still running. An interrupted sleep is printed and the loop
		// goes on.
		while (!timerTicked && cnt<20){
			cnt++;
			try{
				Thread.sleep(10);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Logger2.debug("m3u8","stop exo timer end");
	}
	@Override
	public void releaseMediaPlayer() {
		Logger2.debug("m3u8", "exoplayer releasing");
		// The timer is stopped before the player is released, and the base class is released last.
		stopTimer();
		player.release();
		super.releaseQuietly();
		Logger2.debug("m3u8", "exoplayer released");
	}
	@Override
	public void resetMediaPlayer(){
		Logger2.debug("m3u8", "exoplayer resetting");
		stopTimer();
		player.stop();
		Logger2.debug("m3u8", "exoplayer reset");
	}
	@Override
	public void stopMediaPlayer(){
		Logger2.debug("m3u8", "exoplayer stopping");
		stopTimer();
		player.stop();
		Logger2.debug("m3u8", "exoplayer stopped");
	}

	@Override
	public void seekAtStart(long msPosition){
		Logger2.debug("m3u8", "exoplayer does not support seekAtStart");
	}
	@Override
	public void initDataSource(String url, QualityLevel l, boolean isSeekAble, boolean udpLive, int bufferSize, String userAgent) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodedException {
		// The seekable flag goes into static config, so it is shared by every player instance.
		PlayProxyConfig.isSeeking =isSeekAble;
		sourceUrl2=prepareSource(url, l, isSeekAble, udpLive, bufferSize, userAgent);
		// do not keep and reuse prev values
		TimestampAdjuster.adjustTsTimestampPrevResult=Long.MIN_VALUE;
		TimestampAdjuster.adjustTsTimestampPrevPts=Long.MIN_VALUE;
		// A new source starts its READY count from zero.
		readyCount=0;
	}
	@Override
	public void setVideoFrameAtBuffering(int nth){
		Logger2.debug("m3u8", "exoplayer does not support vFrameAtBuffering");
	}
	@Override
	public int getPlaybackPosition(){
		if (player!=null){
			// Raw ExoPlayer position, without the seekOffset that getCurrentPosition adds; the
			// long-to-int cast overflows past Integer.MAX_VALUE ms, about 24.8 days.
			return (int) player.getCurrentPosition();
		}else{
			return 0;
		}
	}
	@Override
	public int getCurrentPosition() {
		if (player!=null){
			// The base-class seekOffset is added; for example, a player position of 5000 with
			// seekOffset 60000 reports 65000.
			return (int) player.getCurrentPosition()+ seekOffset;
		}else{
			return 0;
		}

	}

	@Override
	public int getDuration() {
		if (player!=null){
			long duration = player.getDuration();
			// An unset duration is reported as -1, as MediaPlayer does when none is available.
			return duration == C.TIME_UNSET ? -1 : (int) duration;
		}else{
			return 0;
		}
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
		return looping;
	}

	@Override
	public boolean isPlaying() {
		if (player!=null){
			// Reflects playWhenReady, so it is also true while buffering after start().
			return player.getPlayWhenReady();
		}else{
			return false;
		}
	}

	/**
	 * This and the other empty Player.EventListener callbacks are required by the interface and
	 * ignored.
	 */
	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// The cause is logged only when present; every player error is reported as
		// ERROR_PROXY_LEGACY with extra 0.
		if (error.getCause()!=null)
			Logger2.error("m3u8", "onPlayerError: "+error.getCause().getMessage());
		handleError(ExoPlayerAdapter.this, ERROR_PROXY_LEGACY, 0);
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// Maps ExoPlayer states onto MediaPlayer info events: BUFFERING sends
		// MEDIA_INFO_BUFFERING_START and READY sends MEDIA_INFO_BUFFERING_END.
		String name="STATE_UNKNOWN";
		switch (playbackState){
			case Player.STATE_IDLE:
				name="STATE_IDLE";
				break;
			case Player.STATE_BUFFERING:
				handleInfo(ExoPlayerAdapter.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
				name="STATE_BUFFERING";
				break;
			case Player.STATE_READY:
				handleInfo(ExoPlayerAdapter.this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
				// This counts READY transitions since the last initDataSource or seekTo, both of
				// which reset it to 0.
				readyCount++;
				name="STATE_READY";
				break;
			case Player.STATE_ENDED:
				// With looping on, seekTo(0) also resets readyCount and the timestamp state, and
				// no completion is sent.
				if (looping){
					seekTo(0);
				}else{
					handleCompletion(ExoPlayerAdapter.this);
				}
				name="STATE_ENDED";
				break;
		}
		Logger2.debug("m3u8", "onPlayerStateChanged: "+name);
		// The first state callback of any kind, even IDLE or BUFFERING, marks the player prepared.
		if (!prepared) {
			setPrepared(ExoPlayerAdapter.this);
		}
	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {

	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	public void onSeekProcessed() {

	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups,
								TrackSelectionArray trackSelections) {

	}

	@Override
	public void onVideoSizeChanged(int width, int height,
								   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// Stored for getVideoWidth and getVideoHeight; a size callback can also be the first event
		// that marks the player prepared.
		videoWidth = width;
		videoHeight = height;
		Logger2.debug("m3u8", String.format("onVideoSizeChanged: %d*%d", width, height));
		if (!prepared) {
			setPrepared(ExoPlayerAdapter.this);
		}
	}

	@Override
	public void pause() {
		player.setPlayWhenReady(false);
	}

	@Override
	public void prepare() {
	}

	@Override
	public void prepareAsync() {
		// The extension comes from sourceUrl, while the URI actually played is sourceUrl2 from
		// initDataSource.
		String uri=sourceUrl;
		String ext = StringUtils.getFileExtension(uri);
		if (ext.equalsIgnoreCase(".m3u8")) {
			udpLive=false;
			// PlayerFactory sets these to -1, so the first prepare fills in defaults; the static
			// values then persist for later players.
			if (PlayProxyConfig.minBufferMs<0){
				PlayProxyConfig.minBufferMs=700;
			}
			if (PlayProxyConfig.lastIndex<0){
				PlayProxyConfig.lastIndex=2000;
			}
			// For HLS the defaults are 700 and 2000, against 700 and 1000 in the other branch.
			loadControl.setBufferParams(PlayProxyConfig.minBufferMs,PlayProxyConfig.lastIndex);

			DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter();
			DefaultHttpDataSourceFactory manifestDataSourceFactory=new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "itv_player"), mBandwidthMeter);
			// The HTTP factory is wrapped in a DefaultDataSourceFactory sharing the same bandwidth
			// meter, so non-HTTP URIs such as files can also be opened.
			DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context, mBandwidthMeter, manifestDataSourceFactory);
			HlsMediaSource source = new HlsMediaSource.Factory(mediaDataSourceFactory)
					.createMediaSource(Uri.parse(sourceUrl2), null, null);
			mediaSource = source;
		} else {
			// Only a "multi" or "udp" prefix, in any case, sets udpLive; any other URL leaves its
			// current value.
			if (sourceUrl.toLowerCase().startsWith("multi")||sourceUrl.toLowerCase().startsWith("udp")){
				udpLive=true;
			}
			if (PlayProxyConfig.minBufferMs<0){
				PlayProxyConfig.minBufferMs=700;
			}
			if (PlayProxyConfig.lastIndex<0){
				PlayProxyConfig.lastIndex=1000;
			}
			loadControl.setBufferParams(PlayProxyConfig.minBufferMs,PlayProxyConfig.lastIndex);

			DefaultHttpDataSourceFactory manifestDataSourceFactory=new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "itv_player"));
			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			// Non-HLS URLs are opened only through the HTTP data source factory.
			mediaSource = new ExtractorMediaSource.Factory(manifestDataSourceFactory)
					.createMediaSource(Uri.parse(sourceUrl2), null, null);
		}

		prepareSource(mediaSource);
	}

	@Override
	public void seekTo(int msec) {
		player.seekTo(msec);
		// A seek discards previous timestamp state and restarts the READY count, as initDataSource
		// does.
		TimestampAdjuster.adjustTsTimestampPrevResult=Long.MIN_VALUE;
		TimestampAdjuster.adjustTsTimestampPrevPts=Long.MIN_VALUE;
		readyCount=0;
	}

	@Override
	public void setAudioStreamType(int streamtype) {
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		// Attaching a display also pauses, so start() is needed afterwards.
		player.setVideoSurfaceHolder(sh);
		player.setPlayWhenReady(false);
	}

	@Override
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		// The listeners go into base-class fields, which handleCompletion, handleError and
		// handleInfo use.
		completionListener = listener;
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}

	@Override
	public void setScreenOnWhilePlaying(boolean onWhilePlaying) {
	}

	@Override
	public void setSurface(Surface surface) {
	}

	@Override
	public void setVideoScalingMode(int scalingMode) {
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		// ExoPlayer takes one volume, so the channels are averaged: left 1.0 and right 0.0 give
		// 0.5.
		player.setVolume((leftVolume + rightVolume) / 2);
	}

	@Override
	public void setWakeMode(Context context, int mode) {
	}

	@Override
	public void start() {
		player.setPlayWhenReady(true);
	}

	/**
	 * Only onVideoSizeChanged does anything among the video renderer callbacks; these are ignored.
	 */
	@Override
	public void onDroppedFrames(int count, long elapsedMs) {

	}

	@Override
	public void onVideoEnabled(DecoderCounters counters) {

	}

	@Override
	public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

	}

	@Override
	public void onVideoInputFormatChanged(Format format) {

	}

	@Override
	public void onVideoDisabled(DecoderCounters counters) {

	}

	@Override
	public void onRenderedFirstFrame(Surface surface) {

	}
}
