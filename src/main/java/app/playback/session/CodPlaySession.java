/*
 * Plays channel on-demand content on top of VodController. getPosition caches the player position
 * in lastPosition2, and release writes that value to view history before stopping the report and
 * clearing playInfo, context and extras. playNext tries a locally found next episode; otherwise it
 * asks CodDAO asynchronously and either starts the result through PlayerController or reports a
 * PlayException to onError.
 */
package app.playback.session;

import app.error.PlayException;
import app.playback.PlaybackConstants;
import app.player.control.PlayReport;
import app.player.control.PlayerController;
import app.player.callback2.DetailCallback;
import app.player.core.Player2;
import app.itv.core.types.PlayerState;
import app.itv.core.types.RecordAction;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.CodDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;

import app.error2.CodedException;

/**
 * 直播点播和频道点播
 */
public class CodPlaySession extends VodController {

    /**
     * -1 until a position is read while playing or paused; the value is stored unclamped, unlike
     * the one getPosition returns.
     */
    public volatile int lastPosition2 = -1;

    @Override
    public VedioDetailInfo getDetailInfo() {
        return super.getDetailInfo();
    }

    @Override
    public VedioBaseInfo getBaseInfo() {
        VedioBaseInfo baseInfo = super.getBaseInfo();
        // Reports the parent of the superclass's base info, or null when the superclass has none.
        return baseInfo != null ? baseInfo.getParent() : null;
    }

    @Override
    public int getPosition() {
        Player2 player = getPlayerManager();
        PlayerState state = player.getState();

        // In any other state the cache keeps its previous value and 0 is returned.
        if (state == PlayerState.PLAYING || state == PlayerState.PAUSE) {
            lastPosition2 = player.getPosition();
            return lastPosition2 >= 0 ? lastPosition2 : 0;
        }
        return 0;
    }

    @Override
    public void playNext() {
        if (playInfo == null) {
            return;
        }
        // Buffer 0 is signalled before the lookup, and again by loading() while the asynchronous
        // request runs.
        this.getListeners().notifyBuffer(0);
        VedioDetailInfo nextInfo = (VedioDetailInfo) findNextEpisode(playInfo);
        if (nextInfo != null) {
            playInfo = nextInfo;
            play(nextInfo, -1);
        } else {
            CodDAO.loadNextVodByVedio((VedioDetailInfo) playInfo, new ICallback.AbsCallback() {
                @Override
                public void success(Object data) {
                    VedioDetailInfo detailInfo = (VedioDetailInfo) data;

                    // The confirm callback is cleared before extras are handed on for an active
                    // play of the loaded item.
                    extras.putSerializable(PlaybackConstants.CallbackKeys.CONFIRM_CALLBACK, null);
                    PlayerController.getInstance().play(context, extras, detailInfo, PlayReport.PlayType.ACTIVE);
                }

                @Override
                public void failure(Throwable e) {
                    if (e instanceof CodedException) {
                        CodedException e2 = (CodedException) e;
                        // A CodedException's code becomes the server part of the display code and
                        // any other failure uses 1; with an error header of 2 that gives 200001.
                        PlayException e3 = PlayException.createException(651, this.getErrorHeader(), e2.getCode());
                        CodPlaySession.this.onError(e3);
                    } else {
                        PlayException e3 = PlayException.createException(651, this.getErrorHeader(), 1);
                        CodPlaySession.this.onError(e3);
                    }
                }

                @Override
                public void loading() {
                    CodPlaySession.this.getListeners().notifyBuffer(0);
                }
            });

        }
    }

    @Override
    public void release(boolean removeSession) {
        // Buffer 100 is always sent, but the cleanup runs only while playInfo is set, so repeat
        // calls do nothing more.
        this.getListeners().notifyBuffer(100);
        if (this.playInfo != null) {
            if (this.playInfo instanceof VedioScheduleInfo) {
                // Schedule items are recorded under their parent; anything else is cast to
                // VedioDetailInfo.
                new ViewHistoryRetrofitRequest(RecordAction.ADD, null, this.playInfo.getParent(), this.lastPosition2)
                        .request(null);
            } else {
                new ViewHistoryRetrofitRequest(RecordAction.ADD, null, ((VedioDetailInfo) this.playInfo),
                        this.lastPosition2).request(null);
            }

            this.getPlayerEvents().stopPlay(context, this.playInfo, 0);
            PlayerStatusChecker.setController(null);
            this.playInfo = null;
            this.context = null;
            this.extras = null;
        }
    }

    @Override
    public void applyOrderCallback(PlayUrl playUrl) {
        DetailCallback callback = (DetailCallback) extras.getSerializable(PlaybackConstants.CallbackKeys.ORDER_CALLBACK);
        // extras must be set here; the callback is attached only when extras hold one under
        // ORDER_CALLBACK.
        if (callback != null) {
            playUrl.setOrderCallback(callback);
        }
    }

}
