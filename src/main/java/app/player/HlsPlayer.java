/*
 * Plays HLS streams on top of AbsPlayer: it builds the stream URL from channel info, detects
 * stalls by polling the playback position, and maps player errors to errorNum and a NO_SIGNAL or
 * ERROR state.
 */
package app.player;

import android.media.MediaPlayer;
import android.util.Log;

import app.hls.MediaPlayerPlus;
import app.itv.core.types.PlayerState;
import app.itv.core.types.StreamType;
import app.adverts.net.StringUtils;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

/**
 * HLS的播放器实现
 *
 */
public class HlsPlayer extends AbsPlayer {

  public HlsPlayer() {
    super();
  }

  @Override
  public String buildUrl(PlayUrl.UrlInfo urlInfo) {
    urlValid = true;
    if (urlInfo.getChannelType() == StreamType.TYPE_THIRD) {
      return urlInfo.getOutsiteURI();
    } else {
      if (!StringUtils.isBlank(urlInfo.getMainDomain()) && !StringUtils.isBlank(urlInfo.getUrl())) {
        return urlInfo.getMainDomain() + urlInfo.getUrl();
      }
      return null;
    }
  }

  @Override
  public int getStreamType() {
    return 0;
  }

  /**
   * Meant to be polled: each call measures the milliseconds since the previous call, and the first
   * call only records the time. While PLAYING, seekPosition advances by that delta. If the
   * position has not moved and is nonzero, the delta counts as a stall. For example two calls 1000
   * ms apart that both read 42000 set bufferState 0 and add 1000 to stallTime, so getPosition
   * stays where it was.
   */
  @Override
  public int getBufferPercent() {
    long time = ServerTime.getMillis();
    int delta = (int) (time - lastTickTime);
    if (lastTickTime < 0) {
      lastTickTime = time;
      delta = 0;
    }
    if (delta > 0) {
      lastTickTime = time;
      if (mediaPlayer != null && playState == PlayerState.PLAYING) {
        seekPosition += delta;
        int newPosition = mediaPlayer.getCurrentPosition();
        Log.i(TAG, "CurrentPosition=" + newPosition);
        // A position that is still at 0 sets stalled, and adds time only once bufferState is
        // already 0, for example after a buffering-start event.
        if (newPosition == lastPosition) {
          if (newPosition == 0) {
            //播放位置是0时，只有已处于卡顿状态才统计卡顿时间
            if (bufferState == 0) {
              stallTime += delta;
            }
            stalled = true;
          } else {
            //播放位置不是0，说明停在中间，这个卡顿需要统计
            bufferState = 0;
            stallTime += delta;
            stalled = false;
          }
        } else {
          bufferState = 100;
        }
        lastPosition = newPosition;
      }
    }
    return bufferState;
  }

  /**
   * Always returns true. Proxy errors store 100000 plus extra, and the legacy proxy error stores
   * what. In other cases extra is stored and the state depends on prepared. For example a
   * prepareAsync failure (extra 80000) before preparation gives NO_SIGNAL and getErrorCode 580000.
   * An error with what 100 and extra 0 leaves errorNum 0, so getErrorCode reports 599999.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e(TAG, "hls onError what=" + what + ",extra=" + extra);
    if (what == MediaPlayerPlus.ERROR_PROXY) {
      errorNum = 100000 + extra;
      playState = PlayerState.NO_SIGNAL;
    } else if (what == 100 && extra == 0) {
      playState = PlayerState.NO_SIGNAL;
      errorNum = extra;
    } else if (what == MediaPlayerPlus.ERROR_PROXY_LEGACY) {
      playState = PlayerState.ERROR;
      errorNum = what;
    } else {
      errorNum = extra;
      if (prepared) {
        playState = PlayerState.ERROR;
      } else {
        //未准备完成时视为无信号
        playState = PlayerState.NO_SIGNAL;
      }
    }
    return true;
  }

  /**
   * Buffering start and end change bufferState only while stalled is set by getBufferPercent. The
   * numeric case stores extra as the reported bitrate. Returns false in every case.
   */
  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    Log.i(TAG, "onInfo() what=" + what + " extra=" + extra);
    switch (what) {
    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
      Log.i(TAG, "MEDIA_INFO_BUFFERING_START");
      if (stalled) {
        bufferState = 0;
      }
      break;
    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
      Log.i(TAG, "MEDIA_INFO_BUFFERING_END");
      if (stalled) {
        bufferState = 100;
      }
      break;
    case 74238:
      if (playStatus != null) {
        playStatus.setBitrate(extra);
      }
    }
    return false;
  }

}
