/*
 * Player for multicast proxy streams. It plays the channel's outsite URI directly and reports
 * fixed stream values. Its main logic maps MediaPlayer errors into errorNum and playState, which
 * getErrorCode and getState expose.
 */
package app.player;

import android.media.MediaPlayer;
import android.util.Log;

import app.hls.MediaPlayerPlus;
import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;
import app.itv.core.types.PlayerState;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

/**
 * 多播代理播放器
 *
 */
public class MultiPlayer extends AbsPlayer {

    @Override
    public String buildUrl(PlayUrl.UrlInfo urlInfo) {
        // Reset on every build. null is returned when isMultDrm is true, even if a URI is present,
        // or when the URI is blank.
        urlValid = false;
        if (!urlInfo.isMultDrm() && !StringUtils.isBlank(urlInfo.getOutsiteURI())) {
            return urlInfo.getOutsiteURI();
        } else {
            return null;
        }
    }

    @Override
    public PlayerState getState() {
        return playState;
    }

    @Override
    public int getStreamType() {
        return 0;
    }

    @Override
    public int getBufferPercent() {
        // Reports fixed values: full buffer, zero duration and stream type 0.
        return 100;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    /**
     * A zero errorNum is reported as 199999. For example, an error with what=100 and extra=0
     * stores 0, so this returns 199999.
     */
    @Override
    public int getErrorCode() {
        if (0 != errorNum) {
            return errorNum;
        } else {
            return 199999;
        }
    }

    @Override
    public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
        Log.i("Player", "onInfo() what=" + what + " extra=" + extra);
        // Returning false leaves the info event unhandled.
        return false;
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.e("Player", "mult onError what=" + what + ",extra=" + extra);
        // Playback is stopped before the error is classified.
        stop();

        // A proxy error also disables the framework cache.
        if (what == MediaPlayerPlus.ERROR_PROXY) {
            ItvFramework.setEnableCache(false);
            //正在播放再报此错误报400412，播放未开始报400408
            if (prepared) {
                errorNum = 400412;
            } else {
                errorNum = 400408;
            }
            playState = PlayerState.NO_SIGNAL;
        } else if (what == MediaPlayerPlus.ERROR_PROXY_LEGACY) {
            errorNum = what;
            playState = PlayerState.ERROR;
        } else if (what == 100) {
            if (extra == 0) {
                errorNum = extra;
                playState = PlayerState.NO_SIGNAL;
            } else {
                errorNum = extra;
                playState = PlayerState.ERROR;
            }
        } else {
            errorNum = extra;
            playState = PlayerState.ERROR;
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
