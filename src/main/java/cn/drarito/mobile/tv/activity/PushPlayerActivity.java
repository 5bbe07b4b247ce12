/*
 * Full-screen remote control for media being pushed to a connected box. The static playlist,
 * playIndex and isMusic must be set before this activity starts. Box events reach the listener
 * registered in onCreate and update the progress bar, time text and volume bar. User input travels
 * back through SmartManager (seek, volume) and PushFragment (pause, resume, push, stop). nextMusic
 * is the one path that turns playIndex into a proxied URL and pushes it. Flags such as
 * seekDragging, volumeChanging and volumeKeyUsed decide which side's value wins while both are
 * changing.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import app.smart.remote.Connection;
import app.model.PhotoModel;
import app.launcher.data.MediaScanner;
import app.launcher.data.DeviceInfo2;
import app.launcher.data.SmartManager;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import app.hls.M3u8Proxy;

import java.util.ArrayList;
import java.util.Set;

public class PushPlayerActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Shared with the launching screen, which fills playlist, playIndex and isMusic before
	 * starting this activity. nextMusic and setTitle read all three.
	 */
	public static ArrayList<PhotoModel> playlist;
	public static int playIndex;
	public static boolean playing = true;
	public static boolean isMusic;
	public SeekBar progressSeek;
	public SeekBar volumeSeek;
	public TextView timeText;
	public TextView titleText,titleLabel;
	public ImageView playButton;
	public ImageView bigIcon;
	public ImageView netTypeIcon;
	public AudioManager audioManager;

	/**
	 * Top of the volume bar's range. initVolumeSeekBar replaces the default of 100 with ten times
	 * the stream maximum.
	 */
	public int maxVolume = 100;

	/**
	 * When true, programmatic changes to the volume bar (from the volume keys) are still sent to
	 * the box. A remote volume report clears it, so echoing that report into the bar is not sent
	 * back.
	 */
	public boolean volumeKeyUsed = true;

	/**
	 * Splits a millisecond count into hours, minutes and seconds, each zero-padded to two digits.
	 * For example 3,725,000 gives hour 1, leaves 125,000, gives min 2, leaves 5,000, gives sec 5,
	 * returning "01:02:05". Hours above 99 print with three digits.
	 */
	public static String getTimeString(int i) {
		int t = i;
		int hour = t / 3600000;
		t -= hour * 60 * 60 * 1000;
		int min = t / 60000;
		t -= min * 60 * 1000;
		int sec = t / 1000;
		if(sec>=60){
			sec = sec%60;
			min += sec/60;
		}
        if(min>=60){
        	min = min%60;
        	hour += min/60;
        }
		String str = "";
		str += hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
		str += ":";
		str += min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
		str += ":";
		str += sec < 10 ? "0" + String.valueOf(sec) : String.valueOf(sec);
		return str;
	} // end getTimeString

	public boolean seekDragging = false;
	/**
	 * Set for one second after each local volume change, through hideVolumeTask. While set, volume
	 * reports from the box do not move the bar.
	 */
	public boolean volumeChanging = false;
	public Handler uiHandler = new Handler();
	public Runnable hideVolumeTask = new Runnable() {

		@Override
		public void run() {
			volumeChanging = false;
		}
	};
	public boolean stopped = false;
	/**
	 * Time of the last next/previous skip, used to ignore further skips within 2000 ms.
	 */
	public long lastSkipTime = 0;
	public Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_push_player);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		netTypeIcon = (ImageView) findViewById(R.id.net_type_pushPlayer);
		progressSeek = (SeekBar) findViewById(R.id.progress);
		volumeSeek = (SeekBar) findViewById(R.id.push_player_vol_seek);
		timeText = (TextView) findViewById(R.id.textTime);
		titleText = (TextView) findViewById(R.id.textTitle);
		titleLabel = (TextView) findViewById(R.id.title);
		playButton = (ImageView) findViewById(R.id.btnPlay);
		bigIcon = (ImageView) findViewById(R.id.imageViewBigIcon);

		playButton.setOnClickListener(this);
		findViewById(R.id.btnPre).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		playButton.setBackgroundResource(R.drawable.push_pause);
		
		context = this;
		initVolumeSeekBar();
		/***************** 监听播放器状态 ***************/
		SmartManager.getInstance().setPushVideoPlayListener(new SmartManager.PlayerListener() {

			@Override
			public void onReady() {

			}

			@Override
			public void onProgress(int position, int buffered, int duration) {
				Log.d("moon", "position=" + position);
				Log.d("moon", "duration=" + duration);
				// While the user drags the bar, remote progress is ignored so the thumb is not
				// pulled back; onBuffering clears the flag.
				if (!seekDragging) {
				// Position and duration share one unit: the bar's range, the seek value sent back
				// and the millisecond formatting all use it.
				progressSeek.setMax(duration);
				progressSeek.setProgress(position);
				String time = getTimeString(position) + "/" + getTimeString(duration);
				timeText.setText(time);
				} 

			}

			@Override
			public void onVolumeChange(int volume) {
				if(!volumeChanging){
					volumeKeyUsed = false;
					// Maps the box's 0–100 volume onto the bar's range. With a maxVolume of 150, a
					// box volume of 40 becomes progress 60.
					int v = volume * maxVolume / 100;
					volumeSeek.setProgress(v);
				}
				
			}

			@Override
			public void onPlay() {

			}

			@Override
			public void onBoxPause() {

			}

			@Override
			public void onDisconnect() {

			}

			@Override
			public void onContentComplete() {

			}

			@Override
			public void onPlayError() {

			}

			@Override
			public void onBoxStop() {
				// Sets stopped so that the next play-button press re-pushes the current item
				// instead of resuming.
				progressSeek.setProgress(0);
				String time = getTimeString(0)+"/"+getTimeString(0);
				timeText.setText(time);
				Log.d("moon", "onSTBStop");
				stopped = true;
				playButton.setBackgroundResource(R.drawable.push_play);
			}

			@Override
			public void onBuffering() {
				// Buffering marks the end of a seek or a new push. Remote progress is accepted
				// again and the play button is re-enabled after nextMusic disabled it.
				seekDragging = false;
				playButton.setClickable(true);
			}
			

		});
		/***************** 监听播放器状态 ***************/

		/***************** 拖拽播放进度条 ***************/
		progressSeek
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Log.d("xu", "onStopTrackingTouch");
						if (SmartManager.getInstance().isConnected()) {
							// Seeks to the bar's value, which is in the box's own position units
							// because onProgress set the bar's max to the reported duration.
							SmartManager.getInstance().seek(seekBar.getProgress());
						} else {
							MediaScanner.checkAccess(context);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						Log.d("xu", "onStartTrackingTouch");
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						if (SmartManager.getInstance().isConnected()) {
							if (fromUser) {
								Log.d("xu", "onProgressChanged");
								seekDragging = true;
								// Replaces only the part before '/', keeping the duration suffix.
								// This relies on the text already holding the "position/duration"
								// form written by onProgress or onBoxStop.
								String time = timeText.getText().toString();
								String temp = getTimeString(progress);
								time = temp + time.substring(time.indexOf('/'));
								timeText.setText(time);
							}
						}
					}
				});
		/***************** 拖动进度条 ***************/

		/***************** 拖动声音调节条 ***************/
		volumeSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!SmartManager.getInstance().isConnected()) {
					MediaScanner.checkAccess(context);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (SmartManager.getInstance().isConnected()) {
					if ( volumeKeyUsed||fromUser) {
						volumeChanging = true;
						uiHandler.removeCallbacks(hideVolumeTask);
						uiHandler.postDelayed(hideVolumeTask, 1000);
						// Inverse of the mapping in onVolumeChange. Progress 60 on a range of 150
						// sends 40.
						int v = (progress * 100 / maxVolume);
						SmartManager.getInstance().setVolume(v);
					} 
				}
			}
		});

		/***************** 拖动声音调节条 ***************/
		
		if (isMusic) {
			titleLabel.setText(R.string.remote_control_push_music_title_txt);
			bigIcon.setBackgroundResource(R.drawable.push_bg_music);
		} else {
			titleLabel.setText(R.string.remote_control_push_video_title_txt);
			bigIcon.setBackgroundResource(R.drawable.push_bg_video);
		}
		setTitle();

		// Uses a local icon when SmartManager holds at least one connection, and a global icon
		// otherwise.
		if (getBoxConnection() != null) {
			netTypeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_push_local));
		} else {
			netTypeIcon.setBackgroundResource(R.drawable.ic_push_global);
		}
	}

	public void onBackClick(View target) {
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			
			// The bar's max equals maxVolume, so the integer quotient is 1 and each key press
			// moves the bar by 5. setProgress clamps the result to the bar's range.
			int volume = volumeSeek.getProgress() + volumeSeek.getMax() / maxVolume * 5;
			volumeKeyUsed = true;
			volumeSeek.setProgress(volume);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			 int volume2 = volumeSeek.getProgress() - volumeSeek.getMax() / maxVolume * 5;
			 volumeKeyUsed = true;
			 volumeSeek.setProgress(volume2);
			 
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}
	/**
	 * Sets are unordered, so "first" is whichever connection the iterator yields first. Only null
	 * versus non-null matters to the caller.
	 */
	private Connection getBoxConnection() {
		// 获取连接列表,返回第一个连接,没有则返回null
		Set<Connection> allConnectionSet = SmartManager.getInstance().getConnections();
		Connection boxConnection = null;

		if (allConnectionSet.size() > 0) {
			boxConnection = allConnectionSet.iterator().next();
		}

		return boxConnection;
	}

	@Override
	public void onClick(View v) {
		if(SmartManager.getInstance().isConnected()){
			switch (v.getId()) {
			case R.id.btnPlay:
				Log.d("moon", "btnPlay");
				// After the box reports a stop, play re-pushes the item at the current playIndex
				// rather than resuming.
				if (stopped) {
					nextMusic();
				} else {
					if (playing) {
						playing = false;
						PushFragment.getInstance().pause();
						playButton.setBackgroundResource(R.drawable.push_play);
					} else {
						PushFragment.getInstance().resume();
						playing = true;
						playButton.setBackgroundResource(R.drawable.push_pause);
					}
				}
				break;
			case R.id.btnNext:
				// Advances the index before nextMusic validates it. Out-of-range values are pulled
				// back inside nextMusic, and presses within 2000 ms of the last skip do nothing.
				if (System.currentTimeMillis() - lastSkipTime > 2000) {
					playIndex++;
					nextMusic();
					lastSkipTime = System.currentTimeMillis();
					Log.d("moon", "btnNext");
				}
	
				break;
			case R.id.btnPre:
				if (System.currentTimeMillis() - lastSkipTime > 2000) {
					playIndex--;
					nextMusic();
					lastSkipTime = System.currentTimeMillis();
					Log.d("moon", "btnPre");
				}
				break;
			default:
				break;
			}
		}else{
			MediaScanner.checkAccess(context);
		}
	}

	/**
	 * Validates playIndex, then pushes the item at that index. Past the end it shows a toast and
	 * clamps to the last item; below zero it clamps to 0. Neither case pushes anything, and an
	 * empty list ends with playIndex set to -1.
	 */
	public void nextMusic() {
		if (playIndex >= playlist.size()) {
			Toast.makeText(context,
					R.string.remote_control_push_last_media, Toast.LENGTH_SHORT)
					.show();
			playIndex = playlist.size() - 1;
			return;
		}else if(playIndex<0){
			Toast.makeText(context, R.string.remote_control_push_first_media, Toast.LENGTH_SHORT).show();
			playIndex = 0;
			return;
		}else{
			if (SmartManager.getInstance().isConnected()) {
				stopped = false;
				playing = true;
				playButton.setBackgroundResource(R.drawable.push_pause);
				// Stays unclickable until onBuffering.
				playButton.setClickable(false);

				String media2 = playlist.get(playIndex).getBucketName();

				// Wraps the file path in a proxy URL whose MIME type comes from the extension. For
				// example "clip.mp4" gives "video/mp4". A name without a dot uses the whole name
				// as the subtype.
				String url = PushFragment.filePrefix + media2;
				if(isMusic){
					url = M3u8Proxy.getInstance().getFixedProxyUrl(url, DeviceInfo2.getIpAddress(),
							"audio/" + media2.substring(media2.lastIndexOf(".") + 1));
				} else{
					url = M3u8Proxy.getInstance().getFixedProxyUrl(url, DeviceInfo2.getIpAddress(),
							"video/" + media2.substring(media2.lastIndexOf(".") + 1));
				}
				
				
				
				Log.d("moon", "url="+url);
				if(!isMusic){
					PushFragment.getInstance().pushVideo(url);
				}else{
					PushFragment.getInstance().pushMusic(url);
				}
				setTitle();
			} else {
				MediaScanner.checkAccess(context);
			}
		}
		
	}
	private void setTitle() {
		// Skips the update when the index is past the end of the list. For example, with 3 items,
		// index 3 is rejected because 2 >= 3 is false.
		if (titleText != null && playlist != null
				&& playlist.size() - 1 >= playIndex) {
			titleText.setText(playlist.get(playIndex).getTitle());
		}
	}
	
	private void initVolumeSeekBar(){
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 通过AudioManager获取最大音乐音量
		int streamMaxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Makes the bar ten times finer than the stream's own steps. For example, a stream maximum
		// of 15 gives a range of 150.
		maxVolume = streamMaxVolume * 10;
		volumeSeek.setMax(maxVolume);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the push playback on the box when the controller closes.
		PushFragment.getInstance().pushStop();
	}
	
}
