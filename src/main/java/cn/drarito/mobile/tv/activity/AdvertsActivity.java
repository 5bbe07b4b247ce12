/*
 * Shows a startup advert and then opens SplashActivity. The advert is a cached image, a cached
 * video, or the bundled splash image. Messages posted to the handler drive the screen: 11 is a
 * once-a-second countdown tick, 33 restarts the countdown from the video length once playback
 * begins, and 22 leaves at once. onCreate picks the advert type and sets adFile. surfaceCreated
 * then plays that file, and a tap on the layout skips to the splash screen.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ad.loader.AdInfo;
import app.launcher.data.AdvertManager;
import app.launcher.data.DownloadCache;

import cn.drarito.mobile.tv.R;

import java.io.File;

public class AdvertsActivity extends PerMissionActivity implements SurfaceHolder.Callback {
	public final String adTag = "itvappad";

	public SurfaceHolder surfaceHolder;
	public MediaPlayer mediaPlayer;
	public File adFile;
	public SurfaceView adSurface;
	public ImageView adImage;
	public LinearLayout advertsLayout;
	public TextView timeText;
	/**
	 * Holds the next value to show. With the default 5, ticks show 5, 4, 3, 2, 1, 0, and the tick
	 * that shows 0 leaves. That is about five seconds after the first tick.
	 */
	public int countdown = 5;
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clearing queued messages stops a pending tick from starting SplashActivity a second
			// time.
			case 22:
				releasePlayer();
				removeCallbacksAndMessages(null);
				Intent i = new Intent(AdvertsActivity.this, SplashActivity.class);
				startActivity(i);
				finish();
				break;

			// arg1 is the video length in whole seconds. For a 15-second video this shows 15 and
			// sets countdown to 14, so the next tick, one second later, shows 14.
			case 33:
				int duration = msg.arg1;
				countdown = duration - 1;
				removeCallbacksAndMessages(null);
				timeText.setText(String.valueOf(duration));
				sendEmptyMessageDelayed(11, 1000);

				break;
			case 11:
				// Removing pending messages first keeps a single tick chain alive, even when a
				// tick and message 33 were both queued.
				removeCallbacksAndMessages(null);
				timeText.setText(String.valueOf(countdown--));
				// The post-decrement has already run here, so -1 means the value just shown was 0.
				if (countdown == -1) {
					releasePlayer();
					Intent intt = new Intent(AdvertsActivity.this, SplashActivity.class);
					startActivity(intt);
					finish();
				} else {
					sendEmptyMessageDelayed(11, 1000);
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adverts);
		timeText = (TextView) findViewById(R.id.tv_time);
		adImage = (ImageView) findViewById(R.id.adverts_image);
		adSurface = (SurfaceView) findViewById(R.id.surfaceView_ad);
		advertsLayout = (LinearLayout) findViewById(R.id.ll_adverts);
		advertsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
				}
				// Pauses before message 22 releases the player, so a tap during playback stops the
				// video before leaving.
				handler.sendEmptyMessage(22);
			}
		});
		// surfaceCreated, which starts the video, runs only once the surface exists, after
		// onCreate has set adFile below.
		surfaceHolder = adSurface.getHolder();
		surfaceHolder.addCallback(this);

		AdvertManager am = AdvertManager.getInstance();
		AdInfo adinfo = am.getAdvertInfo();

		if (adinfo != null) {
			// Type 12 is a cached image. If no cached file comes back, the activity leaves at once
			// instead of showing an empty view.
			if (adinfo.getAdType() == 12) {
				File f = DownloadCache.getInstance().getCachedFile(this, adinfo.getMaterialPath(), null);
				if (f == null) {
					handler.sendEmptyMessage(22);
				} else {
					Bitmap adImageBitmap = BitmapFactory.decodeFile(f.getPath());
					adImage.setImageBitmap(adImageBitmap);
					adSurface.setVisibility(View.GONE);
					handler.sendEmptyMessage(11);
				}
			} else if (adinfo.getAdType() == 20) {
				adImage.setVisibility(View.GONE);
				adFile = DownloadCache.getInstance().getCachedFile(this, adinfo.getMaterialPath(), null);
			} else {
				adSurface.setVisibility(View.GONE);
				Bitmap adImageBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash);
				adImage.setImageBitmap(adImageBitmap);
				handler.sendEmptyMessage(11);
			}
		} else {
			adSurface.setVisibility(View.GONE);
			Bitmap adImageBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash);
			adImage.setImageBitmap(adImageBitmap);
			handler.sendEmptyMessage(11);
		}
	}

	@Override
	public void onDestroy() {
		// Pending ticks are dropped first, so none can start SplashActivity after this activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		releasePlayer();
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// The exit animation passed in is always replaced by 0; only the enter animation is kept.
		super.overridePendingTransition(enterAnim, 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// The player is reused if it still exists. reset() returns it to the idle state so that
		// setDataSource is allowed again when the surface is recreated.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.reset();
		mediaPlayer.setDisplay(holder);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			int vWidth = mp.getVideoWidth();
			int vHeight = mp.getVideoHeight();

			float wr = (float) vWidth / adSurface.getWidth();
			float hr = (float) vHeight / adSurface.getHeight();
			float scale = Math.max(wr, hr);

			Math.ceil(vWidth / scale);
			Math.ceil(vHeight / scale);
			// The image stays visible until the video is ready, so the screen is never blank while
			// it loads.
			adImage.setVisibility(View.GONE);
			mp.start();
			Message msg = new Message();
			msg.what = 33;
			// Milliseconds are truncated to seconds, so 15700 ms becomes 15.
			msg.arg1 = mp.getDuration() / 1000;
			handler.sendMessage(msg);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.release();
				// the player is released here, so releasePlayer() must not touch it again
				mediaPlayer = null;
				// Finishing the video leaves at once, even if the countdown has not reached zero.
				handler.sendEmptyMessage(22);
			}
		});
		try {
			// A null adFile throws inside this try, so it is handled like a bad source.
			mediaPlayer.setDataSource(adFile.getPath());
		} catch (Exception e) {
			handler.sendEmptyMessage(22);
			e.printStackTrace();
			// Returning here skips prepareAsync on a player that has no data source.
			return;
		}
		// Preparation is asynchronous; playback and the countdown begin in onPrepared.
		mediaPlayer.prepareAsync();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Calling this again is harmless because the field is set to null after release, and
	 * onCompletion also sets it to null.
	 */
	public void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
