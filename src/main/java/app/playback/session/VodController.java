/*
 * Drives one on-demand or catch-up play session: start stores the context, extras and play mode,
 * then startPlay builds a PlayUrl request whose success callback notifies listeners and hands the
 * resolved URL to the player manager. A session ends through finishPlayback (from release or
 * onError) or releaseAbnormal, which may add a view-history record, report stopPlay to the player
 * events and then reset all per-session state. playNext switches to the next episode in the
 * parent's child list or ends the session as complete. playInfo, context and extras are shared by
 * every method, and isNotReady stays true until start has set them.
 */
package app.playback.session;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.base.DebugMode;
import app.time.ServerTime;
import app.error.PlayException;
import app.playback.PlaybackConstants.PlayerSettings;
import app.player.control.PlayReport;
import app.player.callback2.DetailCallback;
import app.player.core.Player2;
import app.itv.core.types.PlayerState;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;

import app.stream.QualityLevel;

import java.util.List;

public class VodController extends PlaySession {

    /**
     * Last position read from the player by getPosition; -1 means none read this session, and
     * finishPlayback treats any value of 0 or less as position 1. volatile makes writes visible
     * across threads.
     */
    public volatile int               lastPosition = -1;
    /**
     * Set by playNext when switching episodes and cleared on URL success and in reset; while true,
     * finishPlayback records position 1 instead of lastPosition.
     */
    public boolean                    hasCompleted = false;
    /**
     * Compared with PREVIEW to decide whether history is written only after ten seconds and
     * whether error 202036 skips stopPlay.
     */
    public PlayReport.PlayType        playMode     = null;             // 试看模式标志
    /**
     * Server-clock millis, refreshed in startPlay; reset sets it to 0, which makes the ten-second
     * preview check fail.
     */
    public long                       startTime    = 0;                              // 开始时间
    /**
     * Set by pause and cleared by resume, so resume reports a resume action only after a pause.
     */
    public boolean                    paused       = false;

    public VodController() {
        startTime = ServerTime.getMillis();
    }

    /**
     * Chooses the play kind (pk) for the URL request from the item type and start position, then
     * requests the URL asynchronously; the result arrives in PlayUrlCallback.
     */
    private void startPlay(final VedioBaseInfo vedio, final int position, final boolean isHttp) {
        playInfo = vedio;
        // Reports 0 percent before the request; the finishing and error paths later report 100.
        getListeners().notifyBuffer(0);
        startTime = ServerTime.getMillis();
        PlayUrl playUrl;
        if (playInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo schedule = (VedioScheduleInfo) playInfo;
            playUrl = new PlayUrl(schedule, extras.getBoolean("isTrailer"));
            // Catch-up items whose parent is a virtual live program use pk 0; every other schedule
            // item uses PLAYBACK.
            if (schedule.getParent() != null && schedule.getParent().getType() == ProgramKind.VIRTUAL_LIVE) {
                playUrl.setPk(0);
            } else {
                playUrl.setPk(PlayUrl.PlayKindType.PLAYBACK.value);
            }
        } else {
            // Any item that is not a VedioScheduleInfo is cast to VedioDetailInfo here.
            playUrl = new PlayUrl((VedioDetailInfo) playInfo, extras.getBoolean("isTrailer"));
            // A positive start on VOD, LINK_VOD or LINK_VOD_CHILD keeps DEFAULT and on other types
            // selects TIMESHIFT, e.g. position 120 on a LINK_VOD item gives DEFAULT; position 0 or
            // -1, as playNext passes, always gives DEFAULT.
            if (position > 0) {
                if (ProgramKind.VOD == vedio.getType() || ProgramKind.LINK_VOD == vedio.getType() || ProgramKind.LINK_VOD_CHILD == vedio.getType()) {
                    playUrl.setPk(PlayUrl.PlayKindType.DEFAULT.value);
                } else {
                    playUrl.setPk(PlayUrl.PlayKindType.TIMESHIFT.value);
                }
            } else {
                playUrl.setPk(PlayUrl.PlayKindType.DEFAULT.value);
            }
        }
        // The order callback must be attached before request runs.
        applyOrderCallback(playUrl);
        // isHttp goes both to the request and, through the callback, as forceHls to
        // startPlayerWithUrl.
        playUrl.request(context, new PlayUrlCallback(vedio, position, isHttp), isHttp);
    }

    /**
     * Context and extras become null here, so isNotReady() stays true until start() runs again.
     */
    private void reset() {
        // Undoes the registration made in startPlayerWithUrl.
        PlayerStatusChecker.setController(null);
        playInfo = null;
        playMode = null;
        lastPosition = -1;
        hasCompleted = false;
        context = null;
        extras = null;
        startTime = 0;
    }

    /**
     * Carries the request arguments across the asynchronous URL lookup so the success path can
     * start the player at the requested position.
     */
    public class PlayUrlCallback implements PlayUrl.PlayCallback {

        /**
         * 播放信息对象
         */
        public VedioBaseInfo vedio;
        /**
         * 播放开始位置
         */
        public int position;
        /**
         * 是否请求HTTP播放地址
         */
        public boolean forceHls;

        public PlayUrlCallback(VedioBaseInfo vedio, int position, boolean forceHls) {
            this.vedio = vedio;
            this.position = position;
            this.forceHls = forceHls;
        }

        @Override
        public void playUrlSuccess(PlayUrl.UrlInfo uri) {
            // Clears the flag set by playNext, since the new item is now starting.
            hasCompleted = false;
            // The item's own channel type wins; a schedule item without one takes its parent's,
            // and otherwise the URL keeps the value it already had.
            if (vedio.getLiveChannelType() != null) {
                uri.setChannelType(vedio.getLiveChannelType());
            } else if (vedio instanceof VedioScheduleInfo) {
                if (vedio.getParent() != null) {
                    uri.setChannelType(vedio.getParent().getLiveChannelType());
                }
            }
            // Listeners see the resolved URL before the player is started with it.
            getListeners().notifyUrlReady(vedio, uri);
            startPlayerWithUrl(uri, position, forceHls);
        }

        @Override
        public void playUrlFailure(PlayException exception) {
            // With a null vedio, neither finishPlayback nor the error notification runs.
            if (vedio == null) {
                return;
            }
            onError(exception);
        }
    }

    /**
     * Returns without starting if the session was reset while the URL request was pending.
     */
    public void startPlayerWithUrl(PlayUrl.UrlInfo uri, int position, boolean forceHls) {
        if (playInfo == null) {
            return;
        }
        // Creates extras when start was given null, so the keys below can still be stored.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putSerializable("urlInfo", uri);
        extras.putSerializable("isEncryption", playInfo.isEncryption());
        extras.putBoolean("forceLoadHls", forceHls);
        getPlayerManager().startPlay(context, extras, getStreamType(), position);
        // replay passes forceHls true and so skips the startPlay report.
        if (!forceHls) {
            getPlayerEvents().startPlay(context, playInfo, playMode);
        }
        PlayerStatusChecker.setController(this);
    }

    /**
     * Decides whether, and at what position, to add a view-history record, then reports stopPlay
     * and resets the session.
     */
    public void finishPlayback(final int errorCode, final boolean hasComplete) {
        getListeners().notifyBuffer(100);
        // With no item there is nothing to record, so only the state is cleared.
        if (playInfo == null) {
            reset();
            return;
        }

        VedioDetailInfo show = null;
        int currentPosition = 0;
        // Catch-up items record their parent show at position 0; preview plays record only after
        // more than ten seconds since startTime, e.g. started at 1000 and finished at 12000
        // records, finished at 10500 does not.
        if (playInfo instanceof VedioScheduleInfo) {        // 直播回看
            if (!PlayReport.PlayType.PREVIEW.equals(playMode)) {
                show = playInfo.getParent();
            } else {
                if (startTime > 0 && ServerTime.getMillis() - startTime > 10 * 1000) {
                    show = playInfo.getParent();
                }
            }
        } else {                                            // 点播
            if (!PlayReport.PlayType.PREVIEW.equals(playMode)) {
                show = (VedioDetailInfo) playInfo;
                // e.g. lastPosition -1 records 1 and lastPosition 300 records 300; preview plays
                // keep position 0.
                if (hasCompleted || lastPosition <= 0) {
                    currentPosition = 1;
                } else {
                    currentPosition = lastPosition;
                }
            } else {
                if (startTime > 0 && ServerTime.getMillis() - startTime > 10 * 1000) {
                    show = (VedioDetailInfo) playInfo;
                }
            }
        }
        if (show != null) {
            // A VOD show that ran to completion records its full length instead.
            if (hasComplete && ProgramKind.VOD == show.getType()) {
                currentPosition = show.getLength();
            }
            // Trailers, a null extras, and error codes 202036 and 400001 never produce a history
            // record.
            if (extras != null && !extras.getBoolean("isTrailer") && errorCode != 202036 && errorCode != 400001) {
                new ViewHistoryRetrofitRequest(RecordAction.ADD, null, show, currentPosition).request(null);
                if (DebugMode.isDebug()) {
                    Log.d(VodController.class.getSimpleName(), "===data===观看记录ADD");
                }
            }
        }
        if (errorCode == 202036) { // 试看模式下该错误码不调用stopPlay
            if (playMode != PlayReport.PlayType.PREVIEW) {
                getPlayerEvents().stopPlay(context, playInfo, errorCode);
            }
        } else {
            getPlayerEvents().stopPlay(context, playInfo, errorCode);
        }
        // reset comes last because the calls above still read playInfo, context and extras.
        reset();
    }

    /**
     * Copies an optional DetailCallback stored under PLAY_ORDER_CALLBACK in extras onto the URL
     * request; without extras or that key, nothing is set.
     */
    public void applyOrderCallback(PlayUrl playUrl) {
        if (extras == null) {
            return;
        }
        DetailCallback callback = (DetailCallback) extras.getSerializable("PLAY_ORDER_CALLBACK");
        if (callback != null) {
            playUrl.setOrderCallback(callback);
        }
    }

    @Override
    public VedioBaseInfo getBaseInfo() {
        return playInfo;
    }

    /**
     * Finds current in its parent's child list by equals and returns the entry after it. Past the
     * last entry, or when current is not in the list, it returns the first episode only if
     * PlayerSettings.enabled is true, e.g. index 2 of 3 gives null or episode 0. Non-detail items,
     * or items with no parent or child list, give null.
     */
    public VedioBaseInfo findNextEpisode(VedioBaseInfo current) {
        if (current instanceof VedioDetailInfo) {
            VedioDetailInfo vedio = (VedioDetailInfo) current;
            if (vedio.getParent() != null && vedio.getParent().getChild() != null) {
                List<VedioDetailInfo> episodes = vedio.getParent().getChild();
                int index = episodes.indexOf(current);
                if (index >= 0 && ++index < episodes.size()) {
                    return episodes.get(index);
                }
                if (PlayerSettings.enabled) {
                    return episodes.get(0);
                }
            }
        }
        return null;
    }

    @Override
    public int getStreamType() {
        return 0;
    }

    public boolean isNotReady() {
        return playInfo == null || context == null || extras == null;
    }

    public void play(VedioBaseInfo vedio, int position) {
        startPlay(vedio, position, false);
    }

    @Override
    public final void start(Context context, Bundle extras, VedioBaseInfo vedio, int position, PlayReport.PlayType playType) {
        this.context = context;
        this.extras = extras;
        playMode = playType;
        // Fields are set before play because startPlay reads context and extras.
        play(vedio, position);
    }

    /**
     * Restarts the current item from position 0 with isHttp true, which skips the startPlay
     * report.
     */
    public void replay() {
        startPlay(playInfo, 0, true);
    }

    @Override
    public void release(boolean hasCompleted) {
        // Error code 0 marks a normal stop.
        finishPlayback(0, hasCompleted);
    }

    @Override
    public void onError(final PlayException item) {
        // finishPlayback resets the session first, so listeners are notified after playInfo is
        // already null.
        finishPlayback(item.getDisplayCode(), false);
        getListeners().notifyBuffer(100);
        getListeners().notifyError(item);
    }

    @Override
    public void playNext() {
        if (playInfo == null) {
            return;
        }
        if (isNotReady()) {
            return;
        }
        Log.i("demoplayer", "VodController:onComplete()");
        getListeners().notifyBuffer(100);
        // With a next episode, the current one is stopped and recorded at position 1 before
        // switching; without one, listeners get onComplete and the session is released as
        // completed.
        VedioBaseInfo next = findNextEpisode(playInfo);
        if (next != null) {
            getPlayerManager().stop();
            getPlayerEvents().stopPlay(context, playInfo, 0);
            if (playInfo instanceof VedioDetailInfo) {
                new ViewHistoryRetrofitRequest(RecordAction.ADD, null, (VedioDetailInfo) playInfo, 1).request(null);
            }
            getListeners().notifyVedioChanged(next);
            // If the session ends before the next URL succeeds, finishPlayback sees these values
            // and records position 1.
            lastPosition = 0;
            hasCompleted = true;
            // A start of -1 selects the DEFAULT play kind in startPlay.
            play(next, -1);
        } else {
            getListeners().notifyComplete(playInfo);
            release(true);
        }
    }

    /**
     * Trailer length when the isTrailer extra is true, else the full length; catch-up items give
     * end minus start timestamp, e.g. 5400 - 1800 = 3600; other items give 0.
     */
    @Override
    public int getDuration() {
        if (playInfo instanceof VedioDetailInfo) {
            VedioDetailInfo vedio = (VedioDetailInfo) playInfo;
            if (extras != null && extras.getBoolean("isTrailer")) {
                return vedio.getTrailerLength();
            } else {
                return vedio.getLength();
            }
        } else if (playInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo schedule = (VedioScheduleInfo) playInfo;
            return schedule.getEndTimestamp() - schedule.getStartTimestamp();
        } else {
            return 0;
        }
    }

    /**
     * Reads the player only while playing or paused and caches the raw value in lastPosition for
     * history records; readings of 0 or less return 0 but stay cached as read.
     */
    @Override
    public int getPosition() {
        Player2 player = getPlayerManager();
        PlayerState state = player.getState();
        if (state == PlayerState.PLAYING || state == PlayerState.PAUSE) {
            lastPosition = player.getPosition();
            if (lastPosition <= 0) {
                return 0;
            } else {
                return lastPosition;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getElapsedTime() {
        return getPlayerManager().getBufferTime();
    }

    /**
     * Returns the item only when it is a VedioDetailInfo for which isChannelOnDemand is true;
     * otherwise null.
     */
    @Override
    public VedioDetailInfo getDetailInfo() {
        if (playInfo instanceof VedioDetailInfo) {
            if (playInfo.isChannelOnDemand()) {
                return (VedioDetailInfo) this.playInfo;
            }
        }
        return null;
    }

    @Override
    public VedioScheduleInfo getSchedule() {
        throw new IllegalStateException("点播不允许调用此方法");
    }

    /**
     * PAUSE state always gives Pause; otherwise SCHEDULE items give Playback, and other items give
     * Playback only when isForcedWatermark is true, else null.
     */
    @Override
    public String getPlayMode() {
        if (getBaseInfo() == null) {
            return null;
        }
        if (getBaseInfo().getType() == ProgramKind.SCHEDULE) {
            if (getPlayerManager().getState() == PlayerState.PAUSE) {
                return "Pause";
            } else {
                return "Playback";
            }
        } else {
            if (getPlayerManager().getState() == PlayerState.PAUSE) {
                return "Pause";
            } else if (getBaseInfo().isForcedWatermark()) {
                return "Playback";
            } else {
                return null;
            }
        }
    }

    /**
     * Seeking exactly to the duration on an item with no next episode ends playback through
     * playNext instead of seeking, e.g. duration 3600 and seekTo 3600 on the last episode; every
     * other case seeks the player.
     */
    @Override
    public void seek2(int seekTo) {
        if (seekTo == getDuration()) {
            VedioBaseInfo next = findNextEpisode(playInfo);
            if (next == null) {
                Log.i("demoplayer", "mp-->VodController:seek()");
                playNext();
                return;
            }
        }
        getPlayerEvents().onSeek();
        getPlayerManager().timeShift(seekTo);
        getPlayerEvents().updateActionCode(context, PlayReport.PlayAction.seek, 0);
    }

    @Override
    public void selectTrack(QualityLevel quality, int position) {
        getPlayerManager().selectTrack(quality, position);
    }

    /**
     * Always adds history at lastPosition (the parent show for catch-up items), without the
     * trailer, preview or error-code checks of finishPlayback; only codes 903 and 904 are passed
     * on to stopPlay, any other code is reported as 0.
     */
    @Override
    public void releaseAbnormal(int errorCode) {
        getListeners().notifyBuffer(100);
        if (playInfo instanceof VedioScheduleInfo) {
            new ViewHistoryRetrofitRequest(RecordAction.ADD, null, playInfo.getParent(), lastPosition).request(null);
        } else {
            new ViewHistoryRetrofitRequest(RecordAction.ADD, null, (VedioDetailInfo) playInfo, lastPosition).request(null);
        }
        if (errorCode == 903 || errorCode == 904) {
            getPlayerEvents().stopPlay(context, playInfo, errorCode);
        } else {
            getPlayerEvents().stopPlay(context, playInfo, 0);
        }
        reset();
    }

    @Override
    public void pause() {
        getPlayerManager().pause();
        getPlayerEvents().updateActionCode(context, PlayReport.PlayAction.pause, 0);
        paused = true;
    }

    @Override
    public void resume() {
        getPlayerManager().restore();
        // A resume with no earlier pause restores the player but sends no resume action.
        if (paused) {
            getPlayerEvents().updateActionCode(context, PlayReport.PlayAction.resume, 0);
            paused = false;
        }
    }

}
