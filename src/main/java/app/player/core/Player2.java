/*
 * Common playback contract: PlayerManager implements it and forwards each call to one of several
 * concrete players that also implement it. In PlayerManager a player is prepared with a surface
 * before startPlay, paused, time-shifted or restored while running, then stopped and released. The
 * getters report the running stream's state, position, buffering and error details.
 */
package app.player.core;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceView;

import app.itv.core.types.PlayerState;

import app.stream.QualityLevel;

import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;

/**
 * 播放器接口
 * <ul>
 * <li>该接口用于统一PlayManager和实际的播放器实现（即各个具体的PlayController）
 * </ul>
 *
 */
public interface Player2 {

    /**
     * 启动
     */
    void startPlay(Context context, Bundle bundle, int playType, int requestSeq);

    /**
     * 准备播放
     */
    void prepare(Context context, Bundle bundle, SurfaceView view);

    /**
     * PlayerManager forwards this to the current player at once and applies the bundle's urlInfo
     * only after delay seconds.
     */
    void playWithDelay(Bundle bundle, int delay);

    void setDelayFlag(int delayFlag);

    /**
     * 停止播放
     */
    void stop();

    int getStreamType();

    String getPlayUrl();

    /**
     * 返回状态
     */
    PlayerState getState();

    /**
     * 暂停组播播放
     */
    void pauseMulticast();

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 重置
     */
    void reset();

    /**
     * 是否已经开始了播放
     */
    boolean isStarted();

    /**
     * 切换码流
     */
    boolean selectTrack(QualityLevel qualityLevel, int force);

    /**
     * 获取缓冲百分比
     */
    int getBufferPercent();

    void setDefinition(String definition);

    int getDuration();

    void timeShift(int delayTime);

    void restore();

    int getPosition();

    PlayStatusInfo getStatusInfo();

    boolean isBuffering();

    /**
     * 当前播放的地址
     */
    String getCurrentUrl();

    int getBufferTime();

    /**
     * 释放资源
     */
    void release();

    int getErrorCode();
}
