/*
 * Defines the common player control API as an abstract class with one static instance, created by
 * init. init first sets up the core PlayerManager with the given player set, then installs
 * app.player.control.PlayerManager as the concrete controller. getInstance returns null until init
 * has run. The final methods delegate state and surface preparation to the core PlayerManager
 * singleton. Subclasses implement playback, seeking, release and the queries, and PlayReport uses
 * getVideoWidth for its "pos" field.
 */
package app.player.control;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceView;

import app.itv.core.types.PlayerState;
import app.media.client.core.playback.listener.PlayListenerManager;
import app.player.core.PlayerManager;
import app.player.core.PlayerSet;
import app.stream.QualityLevel;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;

/**
 * 播放器通用功能管理
 */
public abstract class PlayerController {
    /**
     * Replaced on every init call; before the first call it is null.
     */
    public static PlayerController instance;
    public PlayListenerManager listeners = new PlayListenerManager();

    public static final PlayerController getInstance() {
        return instance;
    }
    /**
     * 初始化
     *
     * @param playerSet
     */
    public static final void init(Context context,PlayerSet playerSet) {
        // The core manager must be initialised before the controller is created, because the final
        // methods rely on its singleton.
        PlayerManager.init(context,playerSet);
        instance = new app.player.control.PlayerManager();
    }

    public final PlayListenerManager getListeners() {
        return listeners;
    }

    public final PlayerState getPlayerState(){
        return PlayerManager.getInstance().getState();
    }

    public final void attachSurface(Context context, Bundle args,SurfaceView surfaceView) {
        PlayerManager.getInstance().prepare(context,args,surfaceView);
    }
    /**
     * 播放
     *
     * @param context
     * @param info
     */
    public abstract void play(Context context, Bundle args, VedioBaseInfo info, PlayReport.PlayType playType);

    /**
     * 暂停
     *
     * @param context
     */
    public abstract void pause(Context context, Bundle args);

    /**
     * @param context
     */
    public abstract void resume(Context context, Bundle args);

    public abstract void seekTo(Context context, Bundle bundle,int seconds);

    /**
     * 释放数据结构
     *
     * @param context
     * @param args
     * @param depending
     */
    public abstract void releasePlayer(Context context, Bundle args, boolean depending);

    public abstract void reloadSchedules();


    /**
     * 释放数据结构和播放器
     *
     * @param context
     * @param args
     * @param quit
     * @param releaseView
     */
    public abstract void releasePlayer(Context context, Bundle args, boolean quit, boolean releaseView);


    /**
     * 已播放的秒数
     *
     * @return 已播放的秒数
     */
    public abstract int getElapsedTime();

    /**
     * 获取视频的宽
     *
     * @return
     */
    public abstract int getVideoWidth();

    /**
     * 直播的当前位置: 节目单开始时间 + 播放位置
     *
     * @return 不是直播时返回 0
     */
    public abstract int getLivePosition();

    public abstract void selectTrack(QualityLevel level,int position);

    public abstract VedioBaseInfo getBaseInfo();

    public abstract String getPlayMode();

    public abstract VedioDetailInfo getDetailInfo();

    public abstract void releaseAbnormal(Context context, Bundle bundle, boolean depending, int errCode);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract PlayReport.PlayType getPlayType();

    public abstract VedioScheduleInfo getScheduleInfo();



}
