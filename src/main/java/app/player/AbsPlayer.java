/*
 * Builds a stream URL through the subclass's buildUrl, then on one shared background handler
 * thread tears down any previous MediaPlayerPlus, creates and configures a new one, sets its data
 * source and prepares it asynchronously, starting playback from the prepared callback. Control
 * calls such as pause, restore, timeShift and stop change flags on the caller's thread and post
 * the real player work to that same handler, so the queued player operations run one after another
 * in posting order. Fields such as playState, seekPosition, stallTime and the mediaPlayer
 * reference are shared between the caller and the player thread. The audio session id recorded
 * after setting the data source lets callbacks ignore a player that has since been replaced.
 * Subclass onError fills errorNum, and getErrorCode turns it into a numeric code.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;

import app.config.AppConfig;
import app.itv.core.ItvFramework;
import app.player.core.Player2;
import app.player.control.PlayReport;
import app.itv.core.types.PlayerState;
import app.device.NetworkUtils;
import app.device.SpeedResult;
import app.adverts.net.StringUtils;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

import app.hls.MediaPlayerPlus;
import app.hls.PlayerFactory;
import app.error2.CodedException;
import app.stream.PlayerType;
import app.stream.QualityLevel;

import java.text.DecimalFormat;

/**
 * 播放器
 *
 */
public abstract class AbsPlayer implements Player2, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnCompletionListener {

  public static final String TAG = "Player";
  /**
   * Static, so every player instance shares it; HlsPlayer.buildUrl sets it to true on each URL
   * build.
   */
  public static boolean urlValid = true;
  public MediaPlayerPlus mediaPlayer = null; // 基本播放器对象
  public SurfaceView surfaceView = null;
  public PlayerState playState = PlayerState.STOP;
  public Context context = null;
  public int playType = -1;
  public String url = null;
  /**
   * Set by HlsPlayer.getBufferPercent when the position stays at 0; HlsPlayer.onInfo changes
   * bufferState on buffering events only while this is true.
   */
  public boolean stalled = false;
  /**
   * True from the stop() call until the posted teardown has run, and isStarted reports its
   * negation.
   */
  public boolean stopping = false; // start之前，stop结束标志

  /**
   * Written on the player thread and read by onError; false from each setup until onPrepared has
   * run.
   */
  public volatile boolean prepared = false;
  public PlayStatusInfo playStatus = new PlayStatusInfo();
  public SpeedResult timeStats = new SpeedResult();

  public int bufferState = -1; // 缓冲状态，0表示卡，100表示流畅

  /**
   * Milliseconds: startPlay sets it to delaySeconds*1000, timeShift to seconds*1000, and HlsPlayer
   * advances it by elapsed time while playing; getPosition subtracts stallTime from it.
   */
  public volatile int seekPosition = 0; // 时移和其他跳转
  public volatile long stallTime = 0; // 卡顿时间，单位：毫秒
  public volatile long lastPosition = -1; // 上次停留的播放位置
  /**
   * -1 means no tick has been taken yet, so the next HlsPlayer.getBufferPercent call only records
   * the time.
   */
  public volatile long lastTickTime = -1;
  /**
   * ServerTime millis taken in startPlay; getStatusInfo reports the play duration from it, and
   * resetPlayState sets it back to 0.
   */
  public long startTime = 0;

  /**
   * Captured right after initDataSource; onPrepared and onCompletion compare against it so that
   * callbacks from a replaced player are ignored.
   */
  public int audioSessionId = -1; // 与音轨绑定的会话ID，由android播放器在播放音轨时创建。
  /**
   * Guards creation of the shared player thread; getHandler waits on it until onLooperPrepared has
   * created the handler and notified.
   */
  public static final Object threadLock = new Object();
  public static PlayerThread playerThread;
  public static Handler playerHandler;
  public boolean pendingStart;
  /**
   * Passed to initDataSource on each setup; selectTrack replaces it and restarts playback.
   */
  public QualityLevel bitrate = QualityLevel.RAWithLow;
  /**
   * Start offset of the last startPlay, reused when onCompletion restarts playback.
   */
  public int delaySeconds = -1;
  public Bundle playArgs = null;
  /**
   * Cached length in seconds, refreshed asynchronously by getDuration.
   */
  public int duration = 0;
  public int errorNum = 0;

  /**
   * Creates the thread lazily and blocks the caller until its handler exists. Because the thread
   * is started while threadLock is held, onLooperPrepared cannot enter its synchronized block to
   * notify until wait has released the lock, so the notification is not missed by this caller. An
   * exception during the wait is swallowed.
   */
  public static Handler getHandler() {
    if (playerHandler == null || playerThread == null) {
      synchronized (threadLock) {
        playerThread = new PlayerThread();
        playerThread.start();
        try {
          threadLock.wait();
        } catch (Exception e) {

        }

      }
    }
    // Reached when the wait ended before onLooperPrepared set the handler.
    if (playerHandler == null) {
      throw new NullPointerException("Player thread init error !!!");
    }
    return playerHandler;
  }

  /**
   * HandlerThread whose looper runs all of the player work posted through getHandler.
   */
  public static class PlayerThread extends HandlerThread {

    public PlayerThread() {
      super("PlayerThread");
    }

    @Override
    public void onLooperPrepared() {
      synchronized (threadLock) {
        // Created inside the lock, so getHandler sees the handler set once notifyAll wakes it.
        playerHandler = new Handler(getLooper());
        threadLock.notifyAll();
      }
    }
  }

  /**
   * Does nothing without a surface view; otherwise retries setDisplay once a second until it
   * succeeds. This runs on the player thread, so every failed attempt holds up the rest of
   * startPlay by one second.
   */
  private void attachDisplay() {
    if (surfaceView == null) {
      return;
    }
    try {
      mediaPlayer.setDisplay(surfaceView.getHolder());
    } catch (Exception e) {
      Log.d("itvapp", "AbsPlayer-start-player.setDisplay()-Error");
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
      // Retries by recursion, so each failed attempt adds a stack frame until setDisplay succeeds.
      attachDisplay();
    }
  }

  /**
   * Measures network timing for the current url on its own thread so the player thread is not held
   * up; the result replaces timeStats, which getStatusInfo reads later, and goes to PlayReport.
   */
  private void fetchStats() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        timeStats = NetworkUtils.measureSpeed(url);
        PlayReport.getInstance().setTimeStats(timeStats);
      }
    });
    thread.start();
  }

  public MediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * The state is set after stop() returns, so callers see NO_SIGNAL rather than STOP while the
   * teardown is still queued.
   */
  public void stopWithNoSignal() {
    stop();
    playState = PlayerState.NO_SIGNAL;
  }

  /**
   * Clears the per-playback counters; lastPosition keeps its value.
   */
  public void resetPlayState() {
    bufferState = 100;
    seekPosition = 0;
    stallTime = 0;
    lastTickTime = -1;
    startTime = 0;
    errorNum = 0;
  }

  @Override
  public PlayerState getState() {
    return playState;
  }

  /**
   * Restarts with the stored context, args and playType, passing flag as the start offset in
   * seconds; a null level changes nothing and returns false.
   */
  @Override
  public boolean selectTrack(QualityLevel level, int flag) {
    if (level != null) {
      bitrate = level;
      startPlay(context, playArgs, playType, flag);
      return true;
    }
    return false;
  }

  /**
   * Here delaySeconds is how long to wait before starting, and startPlay then gets an offset of 0
   * and the current playType.
   */
  @Override
  public void playWithDelay(final Bundle args, final int delaySeconds) {
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        startPlay(context, args, playType, 0);
      }
    }, delaySeconds * 1000);
  }

  @Override
  public boolean isStarted() {
    return !stopping;
  }

  /**
   * Only attaches the surface to an existing player; context and args are not used. The stored
   * surfaceView is used again by later setups and onPrepared.
   */
  @Override
  public synchronized void prepare(Context context, Bundle args, SurfaceView surfaceView) {
    this.surfaceView = surfaceView;
    if (mediaPlayer != null) {
      if (surfaceView != null) {
        try {
          mediaPlayer.setDisplay(surfaceView.getHolder());
          Log.i("itvapp", "setDisplay() w=" + this.surfaceView.getWidth() + " h=" + this.surfaceView.getHeight());
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        Log.i("itvapp", "setDisplay()  displayView==null");
      }
    } else {
      Log.i("itvapp", "setDisplay()  player==null");
    }
  }

  @Override
  public int getDuration() {
    // Returns the cached value at once; the posted refresh updates it later, so the first call
    // after playback starts returns the previous value. For example a 3600000 ms stream is cached
    // as 3600.
    if ((playState == PlayerState.PLAYING || playState == PlayerState.PAUSE) && mediaPlayer != null && mediaPlayer.isPlaying()) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          duration = mediaPlayer.getDuration() / 1000;
        }
      });
    }
    return duration;
  }

  @Override
  public int getPosition() {
    // For example seekPosition 65000 and stallTime 5000 give 60 seconds; a negative difference is
    // clamped to 0.
    long time = seekPosition - stallTime;
    if (time < 0) {
      time = 0;
    }
    return (int) (time / 1000);
  }

  @Override
  public boolean isBuffering() {
    return false;
  }

  @Override
  public void setDelayFlag(int delayFlag) {
  }

  @Override
  public void timeShift(int seconds) {
    resetPlayState();

    int startPosition;
    // Values from 0 to 9 become 10, and negatives and values of 10 or more are kept. For example 3
    // gives seekPosition 10000, while -5 gives -5000, and the posted task then skips the seek
    // because it is not positive.
    if (seconds < 0 || seconds >= 10) {
      startPosition = seconds;
    } else {
      startPosition = 10;
    }
    seekPosition = startPosition * 1000;
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        if (mediaPlayer != null) {
          if (seekPosition > 0) {
            mediaPlayer.seekTo(seekPosition);
          }
          if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
          }  
          playState = PlayerState.PLAYING;
        }

      }
    });
  }

  @Override
  public void reset() {

  }

  @Override
  public void pause() {
    // The state becomes PAUSE even when there is no player.
    getHandler().post(new Runnable() {
      @Override
      public void run() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
        }
        playState = PlayerState.PAUSE;
      }
    });
  }

  @Override
  public void restore() {
    getHandler().post(new Runnable() {
      @Override
      public void run() {

        // Playback resumes only from PAUSE, but the state becomes PLAYING in every case.
        if (mediaPlayer != null && playState == PlayerState.PAUSE) {
          mediaPlayer.start();
        }
        playState = PlayerState.PLAYING;
      }
    });
  }

  /**
   * Speed is getRecentAverageSpeed times 8, for example 250 gives 2000, and a negative speed
   * gives 0. Loss rates use five decimals, so 0.0123 becomes "0.01230". An exception leaves the
   * fields set so far and still returns playStatus.
   */
  @Override
  public PlayStatusInfo getStatusInfo() {
    try {
      if (mediaPlayer == null) {
        return playStatus;
      }
      long time = ServerTime.getMillis() - startTime;
      // Only a positive elapsed time is written; otherwise the previous duration stays.
      if (time > 0) {
        playStatus.setPlayDuration(String.valueOf((ServerTime.getMillis() - startTime)));
      }
      int speed = mediaPlayer.getRecentAverageSpeed();
      if (speed < 0) {
        speed = 0;
      } else {
        speed *= 8;
      }
      playStatus.setSpeed(speed);
      playStatus.setCdn(mediaPlayer.getSourceHost());
      DecimalFormat format = new DecimalFormat("0.00000");
      playStatus.setLostRateLastSec(format.format(mediaPlayer.getNativeLossRate()));
      playStatus.setLostRateAvg(format.format(mediaPlayer.getAvgLostRate()));
      playStatus.setLostRateMax(format.format(mediaPlayer.getMaxLostRate()));
      playStatus.setConnectTime(timeStats.getConnectTime());
      playStatus.setDnsTime(timeStats.getDnsTime());
      playStatus.setFirstByteTime(timeStats.getFirstByteTime());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return playStatus;
  }

  @Override
  public String getCurrentUrl() {
    return url;
  }

  /**
   * Returns 599999 when errorNum is 0. Otherwise takes the absolute value and puts a prefix in
   * front so that values under 100000 become six digits starting with 5: 7 gives 500007, 42 gives
   * 500042 and 12345 gives 512345, while 100000 and above stay unchanged. The result is stored
   * back in errorNum, and since it is then at least 100000, a repeat call returns the same value.
   */
  @Override
  public int getErrorCode() {
    // 沒有异常
    if (errorNum == 0) {
      return 599999;
    }
    errorNum = Math.abs(errorNum);
    String sub = "";
    if (errorNum > 0 && errorNum < 10) {
      sub = "50000";
    } else if (errorNum >= 10 && errorNum < 100) {
      sub = "5000";
    } else if (errorNum >= 100 && errorNum < 1000) {
      sub = "500";
    } else if (errorNum >= 1000 && errorNum < 10000) {
      sub = "50";
    } else if (errorNum >= 10000 && errorNum < 100000) {
      sub = "5";
    }
    if (sub != "") {
      sub += errorNum;
    } else {
      sub += errorNum;
    }

    errorNum = Integer.parseInt(sub);
    Log.e(TAG, "mp--> getErrorNum : " + errorNum);
    return errorNum;
  }

  @Override
  public abstract boolean onError(MediaPlayer mp, int what, int extra);

  /**
   * seekPosition is set close to Integer.MAX_VALUE so that getPosition reports a very large value.
   * stop() runs only when the completion comes from the current player, judged by audio session
   * id. For playType 1 or 2 the restart is posted after that teardown, so the old player is
   * released before the new setup runs.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    Log.e(TAG, "onCompletion()");
    seekPosition = 2147482647;
    if (audioSessionId == mp.getAudioSessionId()) {
      stop();
    }

    // 播放类型为1或2时，播放完成后重新开始播放
    if (playType == 1 || playType == 2) {
      Log.e(TAG, "mp-->onCompletion and stop start");
      startPlay(context, playArgs, playType, delaySeconds);
    }

  }

  /**
   * A null or blank result makes startPlay stop with NO_SIGNAL instead of starting a player.
   */
  public abstract String buildUrl(PlayUrl.UrlInfo urlInfo);

  @Override
  public abstract int getBufferPercent();

  @Override
  public void setDefinition(String level) {

  }

  @Override
  public String getPlayUrl() {
    return null;
  }

  @Override
  public void pauseMulticast() {

  }

  /**
   * Returns after only setting bufferState when args is null or has no "urlInfo". Otherwise it
   * stores args, offset, context and type for later restarts, builds the URL, and posts the player
   * setup to the handler thread.
   */
  @Override
  public void startPlay(Context context, Bundle arga, int playType, int delaySeconds) {
    bufferState = 100;
    if (arga == null) {
      return;
    }
    if (arga.getSerializable("urlInfo") == null) {
      return;
    }

    this.playArgs = arga;
    this.delaySeconds = delaySeconds;
    this.context = context;
    this.playType = playType;
    PlayUrl.UrlInfo info = (PlayUrl.UrlInfo) arga.getSerializable("urlInfo");
    if (info != null) {
      this.url = buildUrl(info);
    } else {
      this.url = null;
    }
    Log.i(TAG, "Play  type : " + playType + " url : " + url);
    if (StringUtils.isBlank(url)) {
      stopWithNoSignal();
    } else {
      // Set on the caller's thread before posting, so getPosition reflects the offset at once; for
      // example delaySeconds 30 gives 30000.
      seekPosition = delaySeconds * 1000;
      startTime = ServerTime.getMillis();
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          long t0 = System.currentTimeMillis();
          try {
            // Stop, reset and release are each caught separately, so one failing step does not
            // skip the next.
            if (mediaPlayer != null) {
              try {
                if (mediaPlayer.isPlaying()) {
                  mediaPlayer.stop();
                  Log.i(TAG, "mp-->step1");
                }
              } catch (Exception e) {
              }
              try {
                mediaPlayer.reset();
              } catch (Exception e) {
              }
              try {
                Log.i(TAG, "mp-->step2");
                mediaPlayer.release();
                mediaPlayer = null;
                Log.i(TAG, "mp-->step3");
              } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "mp-->start():" + e.getMessage(), e);
              }
            }
            // A new player is created only when release succeeded and cleared the field; if
            // release threw, the old instance is configured again.
            if (mediaPlayer == null) {
              Log.i(TAG, "mp-->create new MediaPlayerPlus");
              if (AppConfig.exoPlayerFirst) {
                Log.d("Player", "create exo player");
                mediaPlayer = PlayerFactory.createPlayer(AbsPlayer.this.context, true, PlayerType.ExoPlayer);
              } else {
                Log.d("Player", "create mp player");
                mediaPlayer = PlayerFactory.createPlayer(AbsPlayer.this.context, true, PlayerType.MediaPlayer);
              }

              // The configured start buffer is in kilobytes; for example "512" gives 524288 bytes,
              // and a blank value gives 1 MiB. A non-numeric value throws, and the outer catch
              // reports it through onError with extra 0.
              String s = ItvContext.getParm("cn.drarito.api.config.parm.STARTPLAYBUFFER");
              int size;
              if (StringUtils.isBlank(s)) {
                size = 1024 * 1024;
              } else {
                size = Integer.parseInt(s) * 1024;
              }
              //设置HLS流播放配置
              mediaPlayer.setM3u8Config(5000, 5, 5000, 5, size);
              mediaPlayer.setProxyFile(ItvContext.getToken());
              mediaPlayer.setProxyDirectory(ItvFramework.getUserAgentHeader());
              // 设置组播相关参数（超时时间,丢包率,丢包后等待时长{默认10s}）
              int multi_overtime = ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 5000);
              // Configured as a percentage, so the default 100 becomes a rate of 1.0.
              float multi_loss_rate = ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", 100) / 100f;
              mediaPlayer.setUdpConfig(multi_overtime, multi_loss_rate, 10000);
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(AbsPlayer.this);
            mediaPlayer.setOnErrorListener(AbsPlayer.this);
            mediaPlayer.setOnInfoListener(AbsPlayer.this);
            // Cleared before preparing, so an error that arrives before onPrepared is handled as
            // not prepared (HlsPlayer reports NO_SIGNAL).
            prepared = false;

            attachDisplay();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
              @Override
              public void onPrepared(MediaPlayer mp) {
                // A callback from a player that has since been replaced carries a different
                // session id and is ignored.
                if (audioSessionId != mp.getAudioSessionId()) {
                  Log.i(TAG, "mp-->the audioSessionId is changed,  don't execute onPrepared() methed.");
                  return;
                }
                Log.i(TAG, "mp-->OnPreparedListener.onPrepared() begin");
                if (surfaceView != null) {
                  try {
                    mp.setDisplay(surfaceView.getHolder());
                  } catch (Exception e) {
                    Log.d("itvapp", "AbsPlayer-start-mp.setDisplay()-Error");
                  }
                }
                // Applies the offset from startPlay or timeShift once the stream is ready.
                if (seekPosition > 0) {
                  mp.seekTo(seekPosition);
                  Log.d("itvapp", "AbsPlayer seekTo position=" + seekPosition);
                }
                try {
                  Log.i(TAG, "mp-->mp.start() begin");
                  mp.start();
                  Log.i(TAG, "mp-->mp.start() end");
                  playState = PlayerState.PLAYING;
                } catch (Exception e) {
                  e.printStackTrace();
                  Log.e(TAG, "mp-->" + e.getMessage(), e);
                }
                // Set even when start() threw, so later errors count as after preparation.
                prepared = true;
                Log.i(TAG, "mp-->OnPreparedListener.onPrepared() end");
              }
            });

            //设置url以及清晰度
            Log.i(TAG, "setDataSource()" + url);
            // The quality level is only logged here; it takes effect through initDataSource.
            if (bitrate == QualityLevel.Bitrate0) {
              Log.i(TAG, "skip to eco");
            } else if (bitrate == QualityLevel.Bitrate1) {
              Log.i(TAG, "skip to SD");
            } else if (bitrate == QualityLevel.Bitrate2) {
              Log.i(TAG, "skip to HD");
            }

            //设置播放URL
            mediaPlayer.initDataSource(url, bitrate, false);
            fetchStats();
            Log.i(TAG, "mp-->setDataSource() end");
            // Captured before prepareAsync; this is the value that onPrepared and onCompletion
            // compare against.
            audioSessionId = mediaPlayer.getAudioSessionId();
            Log.i(TAG, "mp-->prepareAsync() begin");
            try {
              mediaPlayer.prepareAsync();
            } catch (Exception e) {
              Log.e(TAG, "mp-->prepareAsync Exception=" + e.getMessage());
              // A synchronous prepareAsync failure is reported with extra 80000.
              onError(mediaPlayer, 0, 80000);
            }
            Log.i(TAG, "mp-->prepareAsync() end");
          } catch (CodedException e) {
            int code = e.getCode();
            // Codes below 1000 get 101000 added and others get 100000 added; for example 506 gives
            // 101506 and 2001 gives 102001.
            if (code < 1000) {
              code += 101000;
            } else if (code >= 1000) {
              code += 100000;
            }
            onError(mediaPlayer, 0, code);
          } catch (Exception e) {
            Log.e(TAG, "playerException=" + e.getMessage());
            e.printStackTrace();
            // Only two messages are mapped to codes. Any other message, or none, reports 0.
            String msg = e.getMessage();
            if ("multi failed or timeout".equalsIgnoreCase(msg)) {
              onError(mediaPlayer, 0, 102001);
            } else if ("hls failed or timeout".equalsIgnoreCase(msg)) {
              onError(mediaPlayer, 0, 101506);
            } else {
              onError(mediaPlayer, 0, 0);
            }
          }
          // Keeps each setup task running for at least 50 ms, checking every 10 ms, so the next
          // queued player task starts no earlier than that.
          while (System.currentTimeMillis() - t0 < 50) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          Log.i(TAG, "mp-->start() cost time " + (System.currentTimeMillis() - t0));
        }
      });
    }

  }

  @Override
  public void release() {
    Log.e(TAG, "mp-->release()");
    stop();
  }

  @Override
  public void stop() {
    stopping = true;
    resetPlayState();
    playState = PlayerState.STOP;
    getHandler().post(new Runnable() {

      @Override
      public void run() {
        stopping = true;
        if (mediaPlayer != null) {
          try {
            if (mediaPlayer.isPlaying()) {
              long t0 = System.currentTimeMillis();
              Log.i(TAG, "mp-->player.stop() begin");
              mediaPlayer.stop();
              Log.i(TAG, "mp-->player.stop() end");
              Log.i(TAG, "mp-->player.stop() cost time " + (System.currentTimeMillis() - t0));
            } else {
              Log.i(TAG, "mp-->player isn't playing.");
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            Log.i(TAG, "mp-->player.release() begin");
            mediaPlayer.release();
            Log.i(TAG, "mp-->player.release() end");
            mediaPlayer = null;
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          Log.i(TAG, "mp-->stop(): player is null");
        }
        stopping = false;
      }
    });

  }

  @Override
  public int getBufferTime() {
    return -1;
  }

  @Override
  public abstract boolean onInfo(MediaPlayer mp, int what, int extra);

}
