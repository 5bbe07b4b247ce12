/*
 * Plays a live channel, with pause and time shift handled mostly by a delay offset in seconds
 * written into the stream URL as a delay parameter. timeShiftOffset and delayOffset hold how far
 * behind live playback is; pausedAt and pauseStartTime record the server time of a user pause and
 * of a buffering stall so getPosition can subtract them. play loads today's schedule and registers
 * the session as a ScheduleWatcher, which finishPlayback unregisters; the current schedule's start
 * anchors getElapsedTime, getPosition and getCurrentPosition. pause, resume and seek2 do nothing
 * without extras.
 */
package app.playback.session;

import android.util.Log;

import app.itv.core.ItvFramework;
import app.error.PlayException;
import app.playback.PlaybackConstants;
import app.player.control.PlayReport;
import app.player.core.PlayerManager;
import app.itv.core.types.ProgramKind;
import app.base.DebugMode;
import app.time.DateFormats;
import app.time.ServerTime;
import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;

import java.util.Date;
import java.util.List;

/**
 * 播放的是直播频道
 */
public class LivePlaySession extends VodController implements ScheduleDAO.ScheduleWatcher {

    public static final long CHANNEL_DELAY;

    static {
        String key = "cn.drarito.api.config.parm.CHANNELDELAY";
        // The setting is read in seconds with a default of 120, so CHANNEL_DELAY is in
        // milliseconds, e.g. 120000; getPlayMode divides it back by 1000.
        CHANNEL_DELAY = ItvContext.getParmInt(key, 120) * 1000;
    }

    public volatile VedioScheduleInfo schedule = null;

    /**
     * Schedule start in server seconds: -1 before any schedule is known, which makes getPosition
     * return 0, and 0 once a lookup finds none.
     */
    public volatile int scheduleStart = -1;

    public volatile int pauseStartTime = -1;

    /**
     * Seconds behind live; grown by each finished buffering stall in getPosition and by the pause
     * length in resume.
     */
    public volatile int timeShiftOffset = 0;

    /**
     * Server time of the last pause: 0 initially and after finishPlayback, -1 after resume or
     * seek2, so only a positive value means paused.
     */
    public volatile int pausedAt = 0;

    public int pendingOffset = 0;

    /**
     * Follows timeShiftOffset on start, resume and seek, but is not changed by buffering stalls or
     * finishPlayback.
     */
    public volatile int delayOffset = 0;

    public static String addDelayParam(String url, int delay) {
        if (StringUtils.isBlank(url)) {
            return null;
        }

        // Negative delays become 0 and others round down to a multiple of 5, e.g. 17 becomes 15.
        delay = delay < 0 ? 0 : delay / 5 * 5;

        String urlNew = null;
        // An existing value is replaced up to the next ampersand, so "a?x=1&delay=30&y=2" with 47
        // gives "a?x=1&delay=45&y=2"; otherwise the parameter is appended with & or ?.
        int index = url.indexOf("delay=");
        if (index != -1) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(url.substring(0, index)).append("delay=").append(delay);
            int last = url.indexOf("&", index);
            if (last != -1) {
                buffer.append(url.substring(last));
            }
            urlNew = buffer.toString();
        } else if (url.contains("?")) {
            urlNew = url + "&delay=" + delay;
        } else {
            urlNew = url + "?delay=" + delay;
        }
        return urlNew;
    }

    /**
     * Blank input gives null; a URL without a delay parameter is returned unchanged.
     */
    private String removeDelayParam(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }

        if (url.contains("&delay=")) {
            return url.replaceAll("&delay=[^&]*", "");
        } else if (url.contains("?delay=")) {
            // "u?delay=5&x=1" becomes "u?x=1", and "u?delay=5" becomes "u?" and then "u".
            return url.replaceAll("\\?delay=[^&]*&?", "?").replaceAll("\\?$", "");
        }
        return url;
    }

    @Override
    public void play(VedioBaseInfo info, int position) {
        super.play(info, position);
        loadSchedules();
    }

    @Override
    public void startPlayerWithUrl(PlayUrl.UrlInfo urlInfo, int position, boolean needMulticast) {

        // position is taken as a time shift in seconds that the URL carries, so the player itself
        // is started at 0.
        timeShiftOffset = position;
        delayOffset = position;
        String urlOld = urlInfo.getUrl();

        if (timeShiftOffset > 0) {
            String timeShiftedUrl = addDelayParam(urlOld, timeShiftOffset);
            urlInfo.setUrl(timeShiftedUrl);
        } else {
            String timeShiftedUrl = removeDelayParam(urlOld);
            urlInfo.setUrl(timeShiftedUrl);
        }

        super.startPlayerWithUrl(urlInfo, 0, needMulticast);
    }

    @Override
    public void finishPlayback(int pip, boolean notify) {
        super.finishPlayback(pip, notify);
        pausedAt = 0;
        timeShiftOffset = 0;
        ScheduleDAO.removeScheduleWatcher(this);
    }

    public int getDelayOffset() {
        return delayOffset;
    }

    public int getCurrentPosition() {
        int localTime = getPosition();
        int dateTime = scheduleStart;
        // Server second being watched, e.g. a schedule start of 1000 and a position of 540 give
        // 1540.
        int seekTime = dateTime + localTime;
        return seekTime;
    }

    public void loadSchedules() {
        Date date = ServerTime.getDate();
        // The lookup is asynchronous, while the watcher is registered immediately, on every call.
        ScheduleDAO.load(getBaseInfo(), date, new ICallback.AbsCallback() {
            @Override
            public void success(Object data) {
                List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>) data;
                int index = ScheduleDAO.indexCurrent(schedules);
                if (index >= 0) {
                    setSchedule(schedules.get(index));
                } else {
                    setSchedule(null);
                }
            }

            @Override
            public void failure(Throwable e) {
                setSchedule(null);
                if (DebugMode.isDebug()) {
                    Log.e("itvapp", e.getMessage(), e);
                }
            }
        });
        ScheduleDAO.addScheduleWatcher(this);
    }

    public void reloadSchedules() {
        loadSchedules();
    }

    public void setSchedule(VedioScheduleInfo schedule) {
        if (schedule != null) {
            this.schedule = schedule;
            scheduleStart = schedule.getStartTimestamp();
            // Unlike haveNewSchedules, this path also notifies listeners of the new schedule.
            this.schedule.setPlayback(false);
            this.getListeners().notifyVedioChanged(this.schedule);
        } else {
            this.schedule = null;
            scheduleStart = 0;
        }
    }

    @Override
    public int getElapsedTime() {
        return ServerTime.getSecondsInt() - scheduleStart;
    }

    @Override
    public int getDuration() {
        return getSchedule() == null ? Integer.MAX_VALUE : getSchedule().getEndTimestamp()
                - getSchedule().getStartTimestamp();
    }

    @Override
    public String getPlayMode() {
        // Pause takes priority; time shift is reported only beyond CHANNEL_DELAY seconds, more
        // than 120 by default, and smaller offsets give null.
        return this.pausedAt > 0 ? PlaybackConstants.PlayModes.PAUSE
                : timeShiftOffset > (CHANNEL_DELAY / 1000L) ? PlaybackConstants.PlayModes.TIME_SHIFT : null;
    }

    @Override
    public void haveNewSchedules(List<VedioScheduleInfo> schedules, String fetchedKey) {
        // Only updates keyed by this channel's id and today's server date are applied.
        String currentKey = ScheduleDAO.key(getBaseInfo().getId(),
                DateFormats.compactDateFormat().format(ServerTime.getDate()));
        // 若key对应当前频道的当前时间(今天)
        if (fetchedKey != null && fetchedKey.equals(currentKey)) {
            // The schedule is looked up at the moment being watched rather than now, so
            // time-shifted viewing keeps its programme.
            int index = ScheduleDAO.indexCurrent(schedules, getCurrentPosition());

            if (index > -1) {
                this.schedule = schedules.get(index);
                scheduleStart = this.schedule.getStartTimestamp();
            } else {
                this.schedule = null;
                scheduleStart = 0;
            }
        }
    }

    @Override
    public int getPosition() {
        int position = 0;
        // getPosition also changes state: off the multicast player it starts and ends the
        // buffering stall timer.
        if (scheduleStart == -1) {
            return position;
        }
        int elapsed = getElapsedTime();
        PlayerManager playerManager = PlayerManager.getInstance();
        // On the multicast player neither pauses nor time shift are subtracted from the elapsed
        // time.
        if (playerManager.getCurrentPlayer() == playerManager.getMulticastPlayer()) {
            return elapsed;
        } else {
            int bufferPercent = playerManager.getBufferPercent();
            int secs = ServerTime.getSecondsInt();
            // A stall timer starts when the buffer falls below 100; once it is full again, the
            // stall's length is added to timeShiftOffset.
            if (bufferPercent < 100) {
                if (pauseStartTime == -1) {
                    pauseStartTime = secs;
                }
            } else if (pauseStartTime > 0) {
                // 缓冲结束了
                timeShiftOffset += secs - pauseStartTime;
                pauseStartTime = -1;
            }

            int pauseElapsedTime = (pauseStartTime > 0 ? secs - pauseStartTime : 0);

            // Example: start 1000, now 1600 and offset 60 give 540; during a stall begun at 1590
            // they give 530; paused at 1500 they give 440.
            position = pausedAt > 0 ? pausedAt - scheduleStart : elapsed - pauseElapsedTime;
            position -= timeShiftOffset;
        }
        return position >= 0 ? position : 0;
    }

    /**
     * 当前的节目单
     */
    @Override
    public VedioScheduleInfo getSchedule() {
        return schedule;
    }

    @Override
    public void playNext() {
        if (DebugMode.isDebug()) {
            Log.d(LivePlaySession.class.getSimpleName(), "当前节目单结束 -> " + schedule.getId());
        }
        ScheduleDAO.nextSchedule(schedule, new ICallback.AbsCallback() {
            @Override
            public void success(Object data) {
                VedioScheduleInfo nextSchedule = (VedioScheduleInfo) data;
                if (DebugMode.isDebug()) {
                    Log.d(LivePlaySession.class.getSimpleName(), "更新下一条节目单 -> " + nextSchedule.getId());
                }
                setSchedule(nextSchedule);
            }

            @Override
            public void failure(Throwable e) {
                if (e instanceof ScheduleDAO.CacheErrorException) {
                    // Cache errors reach onError as a PlayException; any other failure only clears
                    // the schedule.
                    onError((PlayException) e);
                } else {
                    setSchedule(null);
                    if (DebugMode.isDebug()) {
                        Log.e(LivePlaySession.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        });
    }

    @Override
    public void pause() {
        if (extras == null) {
            return;
        }

        // Nothing happens unless extras hold a UrlInfo with a non-blank URL under "urlInfo".
        PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) extras.getSerializable("urlInfo");
        if (urlInfo == null || StringUtils.isBlank(urlInfo.getUrl())) {
            return;
        }

        pausedAt = ServerTime.getSecondsInt();
        super.pause();
    }

    @Override
    public void resume() {
        if (extras == null) {
            return;
        }

        PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) extras.getSerializable("urlInfo");
        if (urlInfo == null || StringUtils.isBlank(urlInfo.getUrl())) {
            return;
        }

        if (pausedAt > 0) {
            int elapsed = ServerTime.getSecondsInt() - pausedAt;

            if (ItvFramework.isLogEnabled()) {
                // With logging enabled the stream is re-requested at the pause length plus
                // timeShiftOffset, e.g. a 30-second pause with offset 10 gives 40; otherwise both
                // offsets grow and the player resumes in place.
                seek2(elapsed + timeShiftOffset);
                getPlayerEvents().updateActionCode(context, PlayReport.PlayAction.resume, 0);
            } else {
                timeShiftOffset += elapsed;
                delayOffset += elapsed;
                super.resume();
            }
            pausedAt = -1;
        }
    }

    @Override
    public void seek2(int position) {
        if (extras == null) {
            return;
        }

        // 不能seek到未来
        int elapsed = getElapsedTime();
        // Offsets larger than the current programme's elapsed time are cut down to it.
        position = position > elapsed ? elapsed : position;

        // Returns early only when already live, asked for live, and pausedAt is negative.
        if (this.timeShiftOffset == 0 && position == 0 && pausedAt < 0) {
            return;
        }

        if (position <= 0) {
            this.timeShiftOffset = 0;
            this.delayOffset = 0;
            position = 0;
        } else {
            this.timeShiftOffset = position;
            this.delayOffset = position;
        }

        getPlayerEvents().onSeek();
        getPlayerEvents().updateActionCode(context, PlayReport.PlayAction.seek, 0);
        // Virtual live channels shift inside the player; others restart through super.play, which
        // bypasses this class's play, so schedules are not reloaded.
        if (this.playInfo.getType() == ProgramKind.VIRTUAL_LIVE) {
            getPlayerManager().timeShift(timeShiftOffset);
        } else {
            Log.d("itvapp.livecontroll", "livecontroller时移" + timeShiftOffset);
            super.play(playInfo, position);
        }

        pausedAt = -1;
    }

    @Override
    public int getStreamType() {
        return 1;
    }
}
