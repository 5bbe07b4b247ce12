/*
 * Holds playback statistics and a deferred terminal-status report for the player. reportRunnable
 * sends pendingParams once, and only while a watch token is set. SpeedSampler adds a status speed
 * reading to totalBytes once a second on its own worker thread. getDelay reads the "delay" query
 * parameter from the core player's current URL. The counters are public fields shared with other
 * code; in the code shown, only totalBytes and pendingParams are written.
 */
package app.player.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.request.bilog.TerminalStatusRetrofitRequest;

import java.util.Map;

import org.json.JSONObject;

public class PlaybackStatsTracker {

	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_START = 1;
	public static final int TYPE_PROGRESS = 2;
	public static final int TYPE_STOP = 3;

	/**
	 * The config value is in seconds and is converted to milliseconds; with the default of 30 * 60
	 * = 1800 s this gives 1,800,000 ms.
	 */
	public static final long PLAY_TALK_INTERVAL = ItvContext.getParmInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL_30", 30 * 60) * 1000;

	public static PlaybackStatsTracker INSTANCE = new PlaybackStatsTracker();
	public static Context appContext = null;
	/**
	 * Bound to the main looper, so anything posted here, such as reportRunnable, runs on the UI
	 * thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	public SpeedSampler speedSampler = null;
	/**
	 * Volatile so that a token written on another thread is seen when reportRunnable checks it.
	 */
	public volatile String token = null;

	public int bufferingCount = 0;
	public int stallCount = 0;
	public int seekCount = 0;
	public int errorCount = 0;
	public int pauseCount = 0;
	public int resumeCount = 0;
	public int switchCount = 0;
	public int lastPosition = 0;
	public long totalBytes = 0;
	public long lastTime = 0;
	public long startTime = 0;
	public int lastErrorCode = -1;
	public String lastUrl = null;
	public JSONObject pendingParams = null;

	public class PlayState {
		public static final int LOADING = 1;
		public static final int PLAYING = 2;
		public static final int PAUSED = 3;
		public static final int BUFFERING = 4;
		public static final int SEEKING = 5;
		public static final int ERROR = 6;
		public static final int COMPLETED = 7;
	}

	// sends the pending terminal status once, if a watch token is set
	public Runnable reportRunnable = new Runnable() {
		@Override
		public void run() {
			// If either the token or the params are missing, the params are kept for a later run;
			// after sending, they are cleared so the same set goes out only once.
			if (!StringUtils.isBlank(token) && pendingParams != null) {
				new TerminalStatusRetrofitRequest(appContext, pendingParams).request(null);
				pendingParams = null;
			}
		}
	};

	/**
	 * Returns null when the URL is blank, has no query parameters, or has no "delay" key.
	 */
	private String getDelay() {
		String url = app.player.core.PlayerManager.getInstance().getCurrentUrl();
		if (StringUtils.isBlank(url)) {
			return null;
		}
		Map<String, String> params = UrlUtils.parseQueryParams(url);
		if (params != null && !params.isEmpty()) {
			return params.get("delay");
		}
		return null;
	}


	/**
	 * Extends Thread, but start() runs this object inside a separate worker thread. The loop keeps
	 * going only while worker is the running thread, so stopWorker ends it after the current
	 * sleep.
	 */
	public class SpeedSampler extends Thread {

		public volatile Thread worker;

		public void stopWorker() {
			worker = null;
		}

		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			while (worker == thisThread) {
				try {
					PlayStatusInfo status = app.player.core.PlayerManager.getInstance().getStatusInfo();
					if (status != null) {
						// Integer division: a speed of 2048 adds 2, and any speed below 1024 adds
						// 0.
						Integer speed = (status.getSpeed() / 1024);
						totalBytes += speed;
					}

					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt resets the running total, but the loop continues as long as
					// worker is unchanged.
					totalBytes = 0;
				}
			}
		}

		@Override
		public synchronized void start() {
			// The SpeedSampler itself is never started as a thread; run executes on this new
			// Thread wrapping it.
			worker = new Thread(this);
			worker.start();
		}

	}
}
