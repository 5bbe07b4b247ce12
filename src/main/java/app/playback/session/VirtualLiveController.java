/*
 * Plays a virtual channel from a day's schedule list. play loads the schedules for the current
 * server date, stores the current entry and requests its play URL. LIVE entries start at the live
 * point; AD, PLAY_BACK and VOD entries start at the seconds elapsed since the entry's start time.
 * After the first URL success, isPreloading stays true, so entries fetched by onNearEnd, which
 * PlayerStatusChecker calls near an item's end, go through playWithDelay instead of startPlay.
 * resume and seek2 treat the on-demand types as time shift against now, and leave LIVE to the
 * parent class.
 */
package app.playback.session;

import android.os.Bundle;
import android.util.Log;

import app.base.DebugMode;
import app.error.PlayException;
import app.itv.core.types.PlayType;
import app.player.control.PlayReport;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;

import app.error2.CodedException;

import java.util.Date;
import java.util.List;

/**
 * 节目单播放控制器
 */
public class VirtualLiveController extends LivePlaySession {
    /**
     * Read once when the class loads; it gates most of the debug logging.
     */
    public static final boolean DEBUG = DebugMode.isDebug();

    /**
     * 首次播放地址请求完成后置为 true, 之后的节目单以预加载方式播放
     */
    public volatile boolean isPreloading = false;

    public static final int MODE_PLAY = 1;
    public static final int MODE_SCHEDULE = 0;


    @Override
    public void play(VedioBaseInfo playInfo, int ps) {
        // Registering with PlayerStatusChecker starts the polling that later drives onNearEnd for
        // this session.
        this.playInfo = playInfo;
        getPlayerEvents().startPlay(context, this.playInfo, playMode);
        PlayerStatusChecker.setController(this);
        Date date = ServerTime.getDate();
        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(),
                    "Virtual CH :: CH Start :: Request Schedule DAO :: Start");
        // The schedule list is loaded for the current server date. On failure a CodedException
        // supplies its own error code, and any other error uses 4. handleError also stops the
        // player.
        ScheduleDAO.load(
                getBaseInfo(),
                date,
                new ICallback.AbsCallback() {
                    @Override
                    public void failure(Throwable err) {
                        if (DEBUG)
                            Log.d(VirtualLiveController.class.getSimpleName(),
                                    "Virtual CH :: CH Start :: Request Schedule DAO :: Failed "
                                            + " " + err.getClass().getName() + " : " + err.getMessage());
                        PlayException error;
                        if (err instanceof CodedException) {
                            CodedException apiException = (CodedException) err;
                            error = PlayException.createException(651,
                                    getErrorHeader(), apiException.getCode());
                        } else {
                            error = PlayException.createException(651,
                                    getErrorHeader(), 4);
                        }
                        VirtualLiveController.this.handleError(error);
                    }

                    @Override
                    public void success(Object response) {
                        // A null response is reported through onError without stopping the player,
                        // unlike the handleError paths.
                        if (response == null) {
                            PlayException error = PlayException.createException(651,
                                    4,
                                    3);
                            VirtualLiveController.this.onError(error);
                            return;
                        }
                        List<VedioScheduleInfo> list = (List<VedioScheduleInfo>) response;

                        // size is used only for the debug log.
                        int size = 0;
                        if (DEBUG) {
                            if (list.size() > 0) {
                                size = list.size();
                            }
                            Log.d(VirtualLiveController.class.getSimpleName(),
                                    "Virtual CH :: CH Start :: Request Schedule DAO ::" + " End " + size);
                        }

                        // A negative index means no entry covers the current time, which leads to
                        // the handleError branch below.
                        int current = ScheduleDAO.indexCurrent(list);
                        VedioScheduleInfo schedule = null;
                        if (current >= 0) {
                            schedule = list.get(current);
                        }
                        if (schedule != null) {
                            VirtualLiveController.this.setSchedule(schedule);
                            // play starts the entry only while isPreloading is false; once a URL
                            // has succeeded, it only stores the schedule.
                            if (!isPreloading)
                                VirtualLiveController.this.playSchedule(schedule);
                        } else {
                            if (DEBUG)
                                Log.d(VirtualLiveController.class.getSimpleName(),
                                        "Virtual CH :: CH Start :: Request Schedule DAO :: Location Current Schedule failed");
                            PlayException error = PlayException.createException(651,
                                    getErrorHeader(), 4);
                            VirtualLiveController.this.handleError(error);
                        }
                    }
                }
        );
    }

    @Override
    public void setSchedule(VedioScheduleInfo schedule) {

        // A null schedule is reported and the player stopped, and the stored schedule is left as
        // it was.
        if (isNotReady()) return;
        if (schedule == null) {
            PlayException error = PlayException.createException(651,
                    4,
                    2);
            handleError(error);
            if (DEBUG) {
                Log.d(VirtualLiveController.class.getSimpleName(), "Virtual Channel :: Schedule switch :: null Schedule");
            }
            return;
        }

        // A LIVE entry clears any time shift carried over from an earlier on-demand entry.
        if (PlayType.LIVE == schedule.getScheduleType()) {
            timeShiftOffset = 0;
        }

        if (DEBUG) {
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单切换 :: "
                    + schedule.getId()
                    + "|"
                    + schedule.getName());
        }

        super.setSchedule(schedule);

        if (DEBUG) {
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单切换 :: 结束");
        }
    }

    /**
     * Returns NULL when no schedule is stored; resume and seek2 then match no case and only
     * seek2's onSeek and clamping run.
     */
    public PlayType getPlayType() {
        if (getSchedule() != null) {
            return getSchedule().getScheduleType();
        }

        return PlayType.NULL;
    }

    /**
     * 节目单错误处理
     *
     * @param error
     */
    private void handleError(PlayException error) {
        // onError runs first, then the player is stopped, so a failed schedule does not keep
        // playing the old stream.
        if (isNotReady()) return;
        if (DEBUG) {
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 失败  空节目单, 源错误返回");
        }
        onError(error);
        Log.i("itvapp" ,"mp-->VirtualLiveController:scheduleError()");
        getPlayerManager().stop();
    }

    /**
     * 播放节目单
     *
     * @param schedule
     */
    public void playSchedule(VedioScheduleInfo schedule) {
        if (isNotReady()) return;

        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 开始");

        // A null schedule uses header 2 and code 4, the same pair used in onNearEnd.
        if (schedule == null) {
            PlayException exception = PlayException.createException(651,
                    2,
                    4);
            handleError(exception);
            return;
        }

        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 请求播放地址 :: 开始 :: ID -> " + schedule.getId()
                    + "|Name ->" + schedule.getName());

        // 播放节目单
        PlayUrl playUrl = new PlayUrl(schedule, false);
        playUrl.setPk(0);
        applyOrderCallback(playUrl);


        // Inside this callback, schedule and getErrorHeader refer to SchedulePlayCallback's field
        // and method, not to the session's.
        playUrl.request(context, new SchedulePlayCallback(schedule) {
            @Override
            public void playUrlFailure(PlayException error) {
                if (DEBUG) {
                    Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 请求播放地址 :: 失败 " + error.getErrorCode());
                }
                onError(error);
            }

            @Override
            public void playUrlSuccess(PlayUrl.UrlInfo playUrl) {
                if (DEBUG)
                    Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 请求播放地址 :: 完成");
                // Checked again because the URL request finishes later, by which time the session
                // may no longer be ready.
                if (isNotReady()) return;

                // extras is created lazily, and then carries the aspect and the UrlInfo to the
                // PlayerManager.
                if (extras == null) extras = new Bundle();
                extras.putString("PLAY_ASPECT", playUrl.getAspect());
                extras.putSerializable("urlInfo", playUrl);

                if (schedule == null) {
                    playUrlFailure(PlayException.createException(651,
                            getErrorHeader(),
                            4));
                    return;
                }
                PlayType scheduleType = schedule.getScheduleType();
                Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: scheduleType = " + scheduleType);
                switch (scheduleType) {
                    case LIVE:
                        if (!isPreloading) {
                            if (DEBUG)
                                Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 直播播放 url : " + playUrl.getMainDomain() + playUrl.getUrl());
                            // -1 is passed as the position for live playback, while on-demand
                            // types pass the computed offset.
                            getPlayerManager().startPlay(context, extras, getStreamType(), -1);
                        } else {
                            if (DEBUG)
                                Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 直播播放预加载 url : " + playUrl.getMainDomain() + playUrl.getUrl());
                            // Preloading uses playWithDelay with 10 instead of startPlay, the same
                            // for LIVE and on-demand types.
                            getPlayerManager().playWithDelay(extras, 10);
                        }
                        break;
                    case AD:  //广告
                    case PLAY_BACK:
                    case VOD:
                        //时间偏移量: 当前时间 - 节目单开始时间
                        int offset = ServerTime.getSecondsInt() - schedule.getStartTimestamp();
                        if (!isPreloading) {
                            if (DEBUG)
                                Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 点播播放 " + offset + " url : " + playUrl.getMainDomain() + playUrl.getUrl());
                            getPlayerManager().startPlay(context, extras, getStreamType(), offset);
                        } else {
                            if (DEBUG)
                                Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 点播播放预加载 " + offset + " url : " + playUrl.getMainDomain() + playUrl.getUrl());
                            getPlayerManager().playWithDelay(extras, 10);
                        }
                        break;
                    default:
                        // An unknown schedule type is reported and the player stopped.
                        PlayException exception = PlayException.createException(651,
                                getErrorHeader(),
                                4);
                        onError(exception);
                        Log.i("itvapp" ,"mp-->VirtualLiveController:MPlayCallback() switch default.");
                        getPlayerManager().stop();
                        if (DEBUG) {
                            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 节目单类型错误");
                        }
                }
                // Set after every URL success, including the default error branch, so all later
                // entries take the preload path.
                isPreloading = true;
            }
        });
    }


    /**
     * This holds the schedule for the URL callback. getErrorHeader gives 2, which is passed as
     * the second argument to createException.
     */
    public abstract class SchedulePlayCallback implements PlayUrl.PlayCallback {
        public VedioScheduleInfo schedule;

        public SchedulePlayCallback(VedioScheduleInfo schedule) {
            this.schedule = schedule;
        }

        public int getErrorHeader() {
            return 2;
        }
    }

    @Override
    public void onNearEnd() {
        if (isNotReady()) return;

        final VedioScheduleInfo schedule = getSchedule();
        if (schedule == null) {
            if (DEBUG)
                Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单预加载 :: 请求下一条节目单 :: 失败  当前节目单为空");
            handleError(PlayException.createException(651, 2, 4));
            return;
        }

        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单预加载 :: 请求下一条节目单 :: 开始 :: Current -> " + schedule.getId());
        // The next entry goes through playSchedule; since isPreloading is already true by then, it
        // is queued with playWithDelay.
        ScheduleDAO.nextSchedule(schedule, new ICallback.AbsCallback() {
            @Override
            public void failure(Throwable err) {
                if (DEBUG)
                    Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单预加载 :: 请求节目单列表 :: 失败 " + " " + err.getClass().getName() + " : " + err.getMessage());

                PlayException error = PlayException.createException(651,
                        getErrorHeader(), 4);
                handleError(error);
            }

            @Override
            public void success(Object response) {
                VedioScheduleInfo schedule = (VedioScheduleInfo) response;
                if (DEBUG) {
                    if (schedule != null) {
                        if (DEBUG)
                            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单预加载  :: 请求下一条节目单 :: 结束 :: Next -> " + schedule.getId());
                    } else {
                        if (DEBUG)
                            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单预加载  :: 请求下一条节目单 :: 失败 未找到下一条节目单");
                    }
                }

                if (schedule != null) {
                    playSchedule(schedule);
                } else {
                    PlayException error = PlayException.createException(651,
                            getErrorHeader(), 4);
                    handleError(error);
                }
            }
        });

    }


    @Override
    public void resume() {
        switch (getPlayType()) {
            case VOD:
            case PLAY_BACK:
            case AD:
                // Only acts if a pause was recorded; setting pausedAt to -1 afterwards makes a
                // second resume a no-op.
                if (pausedAt > 0) {
                    getPlayerEvents().updateActionCode(context, PlayReport.PlayAction.resume, 0);
                    //重新播放
                    getPlayerManager().restore();
                    //暂停播放时间差
                    int offset = ServerTime.getSecondsInt() - pausedAt;
                    //修改时间偏移量
                    timeShiftOffset += offset;
                    pausedAt = -1;
                }
                break;
            case LIVE:
                super.resume();
                break;
        }
    }

    @Override
    public void seek2(int seekTo) {
        getPlayerEvents().onSeek();
        // Seeks are clamped to 0..getElapsedTime(). Example: with 300 elapsed, 350 becomes 300 and
        // -5 becomes 0.
        int maxSeek = getElapsedTime();
        if (seekTo > maxSeek) {
            seekTo = maxSeek;
        } else if (seekTo < 0) {
            seekTo = 0;
        }
        switch (getPlayType()) {
            case LIVE:
                // The delay flag is 1 for live seeks and 0 for on-demand time shift.
                getPlayerManager().setDelayFlag(1);
                super.seek2(seekTo);
                break;
            case VOD:
            case PLAY_BACK:
            case AD:
                getPlayerEvents().updateActionCode(context, PlayReport.PlayAction.seek, 0);
                getPlayerManager().setDelayFlag(0);
                //通过(当前时间 - 回退时间)进行定位
                getPlayerManager().timeShift(maxSeek - seekTo);
                //修改timeShiftOffset为回退时间
                timeShiftOffset = maxSeek - seekTo;
                // Clearing pausedAt keeps a later resume from adding pause time on top of the new
                // offset.
                pausedAt = -1;
                break;
        }
    }

    @Override
    public int getStreamType() {
        // Passed to startPlay; because it is not 0, PlayerStatusChecker's STOP branch never calls
        // playNext for this session.
        return 2;
    }
}
