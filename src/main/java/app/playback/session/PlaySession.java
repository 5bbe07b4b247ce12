/*
 * Base class of every playback session, with a factory that picks a subclass from the item's kind
 * and abstract hooks for start, pause, resume, seek, release and position queries. Subclasses
 * share the playInfo, context and extras fields and reach the listener manager, player and report
 * through process-wide singletons.
 */
package app.playback.session;

import android.content.Context;
import android.os.Bundle;

import app.error.PlayException;
import app.media.client.core.playback.listener.PlayListenerManager;
import app.player.control.PlayReport;
import app.player.control.PlayerController;
import app.player.core.Player2;
import app.player.core.PlayerManager;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;

import app.stream.QualityLevel;

/**
 * 播放会话 <回放、点播、直播、虚拟直播>
 */
public abstract class PlaySession {

    /**
     * Item being played with its context and extras; the subclasses read these in their controls,
     * and CodPlaySession.release sets all three to null.
     */
    public VedioBaseInfo playInfo = null;
    public Context context = null;
    public Bundle extras = null;

    /**
     * 按节目类型创建播放会话
     */
    public static PlaySession create(VedioBaseInfo info) {
        // A null info gives no session, as do kinds the switch does not list.
        if (info == null) {
            return null;
        }

        // Channel on-demand items get a CodPlaySession whatever their kind, so this check must
        // stay ahead of the switch.
        if (info.isChannelOnDemand()) { // 频道点播
            return new CodPlaySession();
        }

        ProgramKind kind = info.getType();
        // VOD, linked VOD children and schedules all share VodController.
        switch (kind) {
        case VOD:
        case LINK_VOD_CHILD:
        case SCHEDULE:
            return new VodController();
        case COD:
            return new CodPlaySession();
        case LIVE:
            return new LivePlaySession();
        case VIRTUAL_LIVE:
            return new VirtualLiveController();
        default:
            return null;
        }
    }

    /**
     * These accessors return process-wide singletons, so every session shares one listener manager,
     * player manager and report.
     */
    public final PlayListenerManager getListeners() {
        return PlayerController.getInstance().getListeners();
    }

    public final Player2 getPlayerManager() {
        return PlayerManager.getInstance();
    }

    public PlayReport getPlayerEvents() {
        return PlayReport.getInstance();
    }

    /**
     * 已播放的秒数
     */
    public abstract int getElapsedTime();

    public abstract VedioDetailInfo getDetailInfo();

    /**
     * 片长
     */
    public abstract int getDuration();

    public abstract VedioBaseInfo getBaseInfo();

    public abstract String getPlayMode();

    public abstract int getStreamType();

    public abstract int getPosition();

    /**
     * 返回正在播放的节目单
     */
    public abstract VedioScheduleInfo getSchedule();

    /**
     * Pauses playback of the item that start supplied.
     */
    public abstract void pause();

    public abstract void start(Context context, Bundle extras, VedioBaseInfo info, int position,
            PlayReport.PlayType playType);

    /**
     * 释放, 后续不再使用
     */
    public abstract void release(boolean removeSession);

    public abstract void resume();

    /**
     * playNext, onNearEnd and onError do nothing unless a subclass overrides them.
     */
    public void playNext() {
    }

    public abstract void seek2(int position);

    public abstract void releaseAbnormal(int errorCode);

    public void onNearEnd() {
    }

    /**
     * LivePlaySession routes schedule cache errors here, and CodPlaySession its failed next-item
     * lookups.
     */
    public void onError(PlayException e) {

    }

    public abstract void selectTrack(QualityLevel quality, int position);
}
