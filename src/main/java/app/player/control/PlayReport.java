/*
 * Collects playback metrics for the current video into one shared singleton and sends them as
 * key/value reports to the "playaction" path on the report domain. Callers drive it with
 * startPlay, onBufferChanged, onSeek and stopPlay, and these mutate the shared counters.
 * buildReportParams turns those counters into a parameter map, and reportAction or the other
 * senders wrap that map in a ReportRequest. After startPlay, a Handler-posted HeartbeatTask
 * re-reports "play" periodically. A preview start is held back and sent ten seconds later.
 * stopPlay sends the final report, cancels both posted tasks and clears the per-session counters.
 */
package app.player.control;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.base.DebugMode;
import app.device.NetworkUtils;
import app.device.SpeedResult;
import app.itv.core.ItvFramework;
import app.player.core.Player2;
import app.player.core.PlayerManager;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 播放上报
 */

public class PlayReport {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    public static volatile PlayReport instance;

    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MEDIUM = 2;
    public static final int LEVEL_HIGH = 3;
    public static final int LEVEL_ULTRA = 4;
    public static final String FLAG_OFF = "0";
    public static final String FLAG_ON = "1";
    public static final String FLAG_UNKNOWN = "2";
    public static final int MAX_RETRY = 3;
    public static final int MAX_SPEED_LEVEL = LEVEL_ULTRA;
    /**
     * Last non-blank unicast host prefix; it is reused when the current domain yields none, and
     * reset clears it.
     */
    public String lastDomain = null;
    /**
     * The numeric code of each value is sent as the "et" parameter whenever an action type is set.
     */
    public enum PlayType implements Serializable{
        NOT_EXPLICITLY(10),ACTIVE(11),PREVIEW(12),FAVORITE(13),VIEW_HISTORY(14),SEARCH(15),SMARTPLAY(20),OPENCHANNEL(30);
        public int code = 0;

        PlayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
    public enum PlayAction{
        start,
        play,
        stop,
        seek,
        pause,
        resume;
    }

    /**
     * Included in only the next built report, because buildReportParams sets it back to null after
     * reading it.
     */
    public SpeedResult timeStats = null;
    public VedioBaseInfo currentInfo = null;//当前播放的普通视频
    public VedioBaseInfo lastInfo = null;//最近一次播放的视频
    public long authSyncStart;
    public long authSyncEnd;
    public int syncType;//时间同步方式，1 为 auth
    public String sessionId;//此次播放动作id
    /**
     * Server-clock milliseconds at which this session started. While it is 0 or below,
     * buildReportParams returns null and nothing is reported.
     */
    public long startTime = 0;//playstart开始时间
    public long totalBufferTime = 0;//总缓冲时间
    /**
     * -1 means no first buffer has been measured yet; formatTime turns the negative value into "0"
     * in reports.
     */
    public long firstBufferTime = -1L;//首次缓冲时长
    public long bufferDuration;
    public int bufferCount = 0;//缓冲次数
    public int stallCount;
    public String lostRateLastSec;
    /**
     * Device-clock milliseconds at which the running buffer began, or 0 when no buffer is in
     * progress.
     */
    public long bufferStartTime = 0;//当前缓冲的开始时间
    public long bufferTotal;
    public long maxBuffer;
    public PlayType actionType = null;//播放方式，点播、预览
    /**
     * Non-null only while a delayed preview-start report is waiting. While it is set, reportAction
     * returns at once, so stop and heartbeat reports are skipped.
     */
    public Map<String, String> reportParams = null;//预览结束后上报需要用到的参数
    public Handler handler = new Handler();
    public long maxDelay = 0;//最大延时
    public long lastResumeTime = 0;//上次正常播放时间
    public int seekCount = 0;//seek次数
    public long pauseDuration = 0;//暂停时长
    /**
     * Code of the last action; -1 before any action and after reset. Values above RESUME (7) are
     * stop error codes passed to stopPlay.
     */
    public int actionCode = -1;
    public HeartbeatTask heartbeatTask;
    public Runnable delayedStopTask;
    /**
     * Set by onSeek so the next buffer end also adds its length to pauseDuration.
     */
    public boolean bufferPending = false;
    public boolean firstPlay = true;
    public long firstError;
    /**
     * When positive at a buffer end, it is added to totalBufferTime in place of the measured
     * duration and then zeroed.
     */
    public long pendingBufferTime = -1L;
    /**
     * 缓冲上报是否开启
     *
     * @return
     */
    private boolean isBufferReportEnabled() {
        // Boolean.parseBoolean yields true only for "true" in any case, so a missing or other
        // value disables buffer reports.
        String s = ItvContext.getParm("cn.drarito.api.config.auth.OPEN_BUFFERREPORT");
        return Boolean.parseBoolean(s);
    }
    /**
     * 调用接口上报动作
     *
     * @param context
     * @param playAction
     */
    private void reportAction(final Context context, final PlayAction playAction, int errorCode) {

        // Returns before error tracking and report building, so no report is sent while the
        // delayed preview report is pending.
        if (reportParams != null) {
            return;//预览停止，10秒后上报接口正在上报时，不响应其他
        }
        // Codes from 100000 up to 109999 record the first such error as epoch seconds, once per
        // instance. For example, 100123 with firstError at 0 stores the current seconds. stopPlay
        // does not clear it.
        if (errorCode >= 100000 && errorCode < 110000) {
            if (firstError == 0) {
                firstError = System.currentTimeMillis() / 1000;
            }
        }
        // Built before updateActionCode runs, so any action code written into the map during
        // building is the previous one; "at" is then overwritten with the new code.
        final Map<String, String> params = buildReportParams(context, playAction);
        if (params == null || params.isEmpty()) {
            return;
        }
        updateActionCode(context, playAction, errorCode);
        params.put("at", String.valueOf(actionCode));
        if(currentInfo instanceof VedioScheduleInfo){
            params.put("cat", String.valueOf(actionCode));
        }
        // A preview start (code 0) is not sent now. Its map is kept and sent ten seconds later
        // with fresher speed figures, and reportParams is cleared after the send.
        if (actionCode == 0 && PlayType.PREVIEW.equals(this.actionType)) {
            //预览开始时，不另行上报
            reportParams = params;
            delayedStopTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        collectSpeedStats();
                        new ReportRequest(reportParams).request(null);
                        reportParams = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(delayedStopTask, 10 * 1000);//预览10秒后再上报
        } else {
            // A report is sent only when an action type is known or an error code is given. A
            // plain stop after the type was cleared sends nothing.
            if (this.actionType != null || errorCode > 0) {
                new ReportRequest(params).request(null);
            }
        }
    }

    /**
     * Overwrites the loss-rate and speed fields of the held preview map with values read at send
     * time. Speeds are divided by 1024, so 2048 becomes "2".
     */
    private void collectSpeedStats() {
        PlayerManager mediaSet = PlayerManager.getInstance();
        PlayStatusInfo statusInfo = mediaSet.getStatusInfo();
        reportParams.put("lr", fetchLostRateLastSec());
        reportParams.put("avglr", statusInfo.getLostRateAvg());
        reportParams.put("maxlr", statusInfo.getLostRateMax());
        reportParams.put("dmult", String.valueOf(statusInfo.getMulticastDelay()));
        reportParams.put("us", String.valueOf(statusInfo.getStartUpSpeed() / 1024));
        reportParams.put("maxs", String.valueOf(statusInfo.getMaxSpeed() / 1024));
        reportParams.put("mins", String.valueOf(statusInfo.getMinSpeed() / 1024));
    }

    /**
     * 构造上报数据
     *
     * @param context
     * @return 上报的数据
     */
    private Map<String, String> buildReportParams(Context context, PlayAction next) {
        // Returns null when there is no current video or no session start. Every caller checks for
        // null except the buffer reports in onBufferChanged, which pass the result on to
        // ReportRequest unchecked.
        if (currentInfo == null || startTime <= 0) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        // Whole seconds since startTime on the server clock. For example, a start 12.7 s ago gives
        // 12.
        int duration = (int) ((ServerTime.getMillis() - startTime) / 1000);
        params.put("d", formatTime(duration));
        // Caps the first-buffer figure at the session length in seconds. For example,
        // firstBufferTime 30 with duration 12 sets it to 12 and bufferDuration to 12000.
        if (firstBufferTime > duration && duration > 0) {
            bufferDuration = duration*1000;
            firstBufferTime = duration;
        }
        // Also caps it at the accumulated buffer total, so first buffer never exceeds total
        // buffer.
        if(firstBufferTime > totalBufferTime){
            bufferDuration = totalBufferTime;
            firstBufferTime = totalBufferTime;
        }
        long currentBufferTime = totalBufferTime;
        // A buffer still in progress is counted up to now. If this is a "play" report and no first
        // buffer exists yet, or this is the first play, the running buffer becomes the first
        // buffer.
        if (bufferStartTime > 0) {
            if ((firstBufferTime == -1||firstPlay) && next == PlayAction.play) {
                bufferCount += 1;
                bufferDuration = System.currentTimeMillis() - bufferStartTime;
                firstBufferTime = bufferDuration;
            }
            // With totalBufferTime 2000 and a buffer that began 500 ms ago, "tb" becomes 2500. The
            // stored total itself is not changed here.
            currentBufferTime += (System.currentTimeMillis() - bufferStartTime);
        }

        params.put("fb", formatTime(firstBufferTime));//首次缓冲
        if (maxBuffer > 0) {
            params.put("maxb", formatTime(maxBuffer));//最大缓冲时长
        }
        params.put("tb", formatTime(currentBufferTime));//总缓冲时长
        params.put("tbms", String.valueOf(bufferTotal));//总缓冲时长
        params.put("bt", formatTime(bufferCount));//缓冲次数
        if (context != null) {
            NetworkUtils.NetworkType networkType = getNetworkType(context);
            params.put("nt", (networkType == NetworkUtils.NetworkType.WIFICONNECTED) ? FLAG_ON : FLAG_OFF);//网络类型
        }

        if (currentInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo scheduleInfo = (VedioScheduleInfo) currentInfo;
            params.put("id", scheduleInfo.getParent().getId());//节目id
            params.put("sid", scheduleInfo.getId());//节目id
            params.put(PlayReportKey.IS_BACK, scheduleInfo.isPlayback() ? FLAG_ON : FLAG_OFF);//是否回看
            if (scheduleInfo.isPlayback()) {
                long spos = scheduleInfo.getStartTimestamp();
                params.put("spos", String.valueOf(spos));
                params.put("cat", String.valueOf(actionCode));
            }
        } else {
            params.put("id", currentInfo.getId());//节目id
            if (currentInfo.isChannelOnDemand()) {
                params.put("cid", currentInfo.getGroup().getId());
                params.put("codid", currentInfo.getParent().getId());
            }
        }
        PlayerManager playerManager = PlayerManager.getInstance();
        Player2 playerSet = playerManager.getCurrentPlayer();
        if (playerSet != null) {
            if (playerSet == playerManager.getHlsPlayer()) {
                //单播
                String dp = extractHostPrefix(playerManager.getMainDomain());
                // If the current domain yields a blank prefix, the previous one is sent instead,
                // and it is stored again either way.
                if(StringUtils.isBlank(dp)){
                    dp = lastDomain;
                }
                lastDomain = dp;
                params.put("dp", dp);//播放域名
                params.put("st", PlayStreamType.UNICAST);
            } else if (playerSet == playerManager.getMulticastPlayer()) {
                //组播
                params.put("st", PlayStreamType.MULTICAST);

                params.put("lr", fetchLostRateLastSec());
                params.put("avglr", playerSet.getStatusInfo().getLostRateAvg());

                String lostRateMax = playerSet.getStatusInfo().getLostRateMax();
                // A positive maximum loss rate counts as one stall for each report built while the
                // multicast player is active.
                if (StringUtils.toFloat(lostRateMax) > 0) {
                    stallCount += 1;
                }
                params.put("maxlr", lostRateMax);
                params.put("dmult", String.valueOf(playerSet.getStatusInfo().getMulticastDelay()));//多播延时
            } else if (playerSet == playerManager.getThirdPlayer()) {
                params.put("st", PlayStreamType.THIRD_PART);//第三方播放
            }
        }
        params.put(PlayReportKey.PLAY_ID, sessionId);

        // maxDelay keeps the largest gap since the last buffer end that any report has seen, in
        // milliseconds.
        if (lastResumeTime > 0) {
            long delay = System.currentTimeMillis() - lastResumeTime;
            if (maxDelay <= delay) {
                maxDelay = delay;
            }
        }
        params.put("mp", formatTime(maxDelay));

        int rate = 0;
        PlayStatusInfo status = playerManager.getStatusInfo();
        if (status != null) {
            rate = status.getBitrate();
            // Speeds from the player status are divided by 1024, and the bitrate below is divided
            // by 1000. For example, a rate of 4500000 is sent as "4500".
            int startUpSpeed = status.getStartUpSpeed() / 1024;
            params.put("us", String.valueOf(startUpSpeed));//起步速度
            int maxSpeed = status.getMaxSpeed() / 1024;
            params.put("maxs", String.valueOf(maxSpeed));//最大速度
            int minSpeed = status.getMinSpeed() / 1024;
            params.put("mins", String.valueOf(minSpeed));//最小速度
        }
        params.put("rate", String.valueOf(rate / 1000));//码率
        params.put("dm", ItvFramework.getMacAddress());
        PlayerController controller = PlayerController.getInstance();
        params.put("pos", String.valueOf(controller.getVideoWidth()));//播放区大小，写宽度就行
        if (actionType != null) {
            params.put("et", String.valueOf(actionType.getCode()));
        }
        params.put("sc", formatTime(seekCount));
        params.put("sb", formatTime(pauseDuration));
        if(firstError > 0){
            params.put("ferr", String.valueOf(firstError));
        }

        long start = loadAuthSyncStart(context);
        params.put("bsync", String.valueOf(start));
        params.put("async", String.valueOf(authSyncEnd));
        params.put("stype", String.valueOf(syncType));
        // DNS, connect and first-byte times are sent once, then cleared so later reports omit
        // them.
        if (timeStats != null) {
            params.put("dtime", String.valueOf(timeStats.getDnsTime()));
            params.put("c", String.valueOf(timeStats.getConnectTime()));//连接时长
            params.put("f", String.valueOf(timeStats.getFirstByteTime()));//首包时长
            timeStats = null;
        }
        return params;
    }

    /**
     * Called after each heartbeat report so the next interval tracks its own maximum and minimum
     * speed.
     */
    private void resetSpeedStats() {
        PlayStatusInfo status = PlayerManager.getInstance().getStatusInfo();
        status.reInitMaxAndMinSpeed();
    }

    /**
     * Sends negative values and values above 1400000000 as "0". For example, firstBufferTime -1
     * becomes "0".
     */
    private String formatTime(long duration) {
        if (duration > 1400000000 || duration < 0) {
            duration = 0;
        }
        return String.valueOf(duration);
    }

    /**
     * Reads the sync times only while authSyncStart is still 0 and a context exists; after a
     * successful read the cached value is returned. A row "100|200" sets start 100, end 200 and
     * syncType 1. Any exception is printed and leaves the fields as they were.
     */
    private long loadAuthSyncStart(Context context) {
        if (authSyncStart > 0 || context == null) {
            return authSyncStart;
        }
        Cursor cursor = null;
        try {
            String provider = "content://cn.drarito.auth.provider/ba_sync_time";
            String column = "ba_sync_time";
            Uri uri = Uri.parse(provider);
            cursor = context.getContentResolver().query(uri, new String[]{column},
                    null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                String syncTime = cursor.getString(0);
                if (!StringUtils.isBlank(syncTime) && syncTime.contains("|")) {
                    final String[] split = syncTime.split("\\|");
                    authSyncStart = StringUtils.toLongOrDefault(split[0], 0L);
                    authSyncEnd = StringUtils.toLongOrDefault(split[1], 0L);
                    syncType = 1;//auth
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return authSyncStart;
    }


    /**
     * Each run sends a "play" report, resets the speed extremes and then posts a new task for the
     * next interval. The field always points at the latest task, so stopPlay can remove it.
     */
    public class HeartbeatTask implements Runnable {
        public Context context;

        public HeartbeatTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                reportAction(context, PlayAction.play, 0);
                resetSpeedStats();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (DebugMode.isDebug()) {
                Log.d(PlayReport.class.getSimpleName(), "===Action.play===");
            }
            heartbeatTask = new HeartbeatTask(context);
            // The interval parameter is in seconds and defaults to 1800, so the next run is posted
            // 1,800,000 ms later.
            handler.postDelayed(heartbeatTask, ItvContext.getParmInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL", 1800) * 1000);
        }
    }

    /**
     * Lazily creates the single shared instance. The inner null check stops two racing threads
     * from each creating one.
     */
    public static PlayReport getInstance() {
        if (instance == null) {
            synchronized (PlayReport.class) {
                if (instance == null) {
                    instance = new PlayReport();
                }
            }
        }
        return instance;
    }

    /**
     * 获得当前网络
     *
     * @return
     */
    private NetworkUtils.NetworkType getNetworkType(Context context) {
        if (context == null) {
            return NetworkUtils.NetworkType.UNKNOWN;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            // Maps active network type 9 to LINECONNECTED and 1 to WIFICONNECTED. Any other type,
            // or no active network, counts as DISCONNECTED, and only WIFICONNECTED sends "nt" as
            // "1".
            if (9 == ni.getType()) {
                return NetworkUtils.NetworkType.LINECONNECTED;
            } else if (1 == ni.getType()) {
                return NetworkUtils.NetworkType.WIFICONNECTED;
            } else {
                return NetworkUtils.NetworkType.DISCONNECTED;
            }
        } else {
            return NetworkUtils.NetworkType.DISCONNECTED;
        }
    }

    /**
     * Returns true when the main domain yields a blank or null host prefix. startPlay uses that
     * result as one of its reasons to clear the counters.
     */
    private boolean hasPlayDomain(){
        PlayerManager playerManager = PlayerManager.getInstance();
        String mainDomain = playerManager.getMainDomain();
        mainDomain = extractHostPrefix(mainDomain);
        return StringUtils.isBlank(mainDomain);
    }

    /**
     * 缓冲进度改变
     *
     * @param earlyTime 缓冲进度，大于等于 100 表示缓冲结束
     */
    public void onBufferChanged(Context context, int earlyTime) {

        // A value of 100 or more ends the running buffer, and anything lower starts one if none is
        // running.
        if (earlyTime >= 100) {
            if (bufferStartTime > 0) {
                if (firstPlay) {
                    firstPlay = false;
                }
            }
            // When no buffer is running, bufferStartTime is 0 and this is the current epoch time.
            // The bufferStartTime checks below and the one-hour cap on maxBuffer keep that value
            // out of the totals.
            long duration = System.currentTimeMillis() - bufferStartTime;
            if (duration > 0 && bufferStartTime > 0) {
                bufferTotal+=duration;
                bufferCount += 1;
                if (pendingBufferTime > 0) {
                    totalBufferTime += pendingBufferTime;
                    pendingBufferTime = 0;
                } else {
                    totalBufferTime += duration;
                }
            }
            long serverTime = ServerTime.getMillis();
            // The first buffer is taken when none is recorded and the session time is within 3 s
            // of total buffering. For example, a start 10000 ms ago with 8000 ms buffered passes,
            // because 10000 is at most 11000.
            if (bufferStartTime > 0 && (serverTime - startTime) <= (totalBufferTime + 3000) && firstBufferTime < 0) {
                bufferDuration = duration;
                firstBufferTime = duration;
            }

            // Clearing the start time first lets a later start signal begin a new buffer. When
            // enabled, an END report is sent with the refreshed counters.
            if (bufferStartTime > 0) {
                bufferStartTime = 0;
                if (isBufferReportEnabled()) {
                    final Map<String, String> params = buildReportParams(context, null);
                    if(params != null){
                        params.put("at", String.valueOf(PlayEventCode.END));
                    }
                    new ReportRequest(params).request(null);
                }
                // A buffer that follows a seek also counts toward the paused time.
                if (bufferPending) {
                    bufferPending = false;
                    pauseDuration += duration;
                }
            }
            if (lastResumeTime <= 0) {
                lastResumeTime = System.currentTimeMillis();
            }
            // Keeps the longest single buffer under one hour. A buffer of exactly 3600000 ms or
            // more is ignored.
            if (maxBuffer >= 0 && duration > maxBuffer && duration < 3600 * 1000) {
                maxBuffer = duration;
            }
        } else {
            // Repeated start signals during one buffer are ignored, so only the first sets the
            // start time and sends the STALL report.
            if (bufferStartTime <= 0) {
                bufferStartTime = System.currentTimeMillis();
                if (isBufferReportEnabled()) {
                    final Map<String, String> params = buildReportParams(context, null);
                    if(params != null){
                        params.put("at", String.valueOf(PlayEventCode.STALL));
                    }
                    new ReportRequest(params).request(null);
                }
            }
            // Zeroing this stops the report delay measure until the buffer ends and sets it again.
            lastResumeTime = 0;
        }

    }

    /**
     * Clears the session counters and action code but keeps currentInfo, the session id, maxBuffer
     * and any posted tasks.
     */
    public void reset() {
        seekCount = 0;
        pauseDuration = 0;//暂停时长
        totalBufferTime = 0;
        bufferTotal = 0;
        firstBufferTime = -1L;//首次缓冲时长
        bufferCount = 0;
        stallCount = 0;
        startTime = 0;
        bufferStartTime = 0;//当前缓冲的开始时间
        maxDelay = 0;//最大延时
        lastResumeTime = 0;//上次正常播放时间
        bufferPending = false;
        actionCode = -1;
        lastDomain = null;
        firstPlay = true;
    }

    /**
     * seek 操作
     *
     */
    public void onSeek() {
        seekCount += 1;
        // Marks the next buffer end as caused by this seek.
        bufferPending = true;
    }

    /**
     * Besides setting actionCode, this sends its own report at once for SEEK, PAUSE and RESUME
     * (codes 5 to 7). A stop with a non-zero error code stores the error code itself.
     */
    public void updateActionCode(Context context, PlayAction next, int errorCode) {
        switch (next) {
            case start:
                actionCode = PlayEventCode.START;
                break;
            case play:
                actionCode = PlayEventCode.PLAY;
                break;
            case stop:
                if (errorCode != 0) {
                    actionCode = errorCode;
                } else {
                    actionCode = PlayEventCode.STOP;
                }
                break;
            case seek:
                actionCode = PlayEventCode.SEEK;
                break;
            case pause:
                actionCode = PlayEventCode.PAUSE;
                break;
            case resume:
                actionCode = PlayEventCode.RESUME;
                break;
            default:
                actionCode = -1;
                break;
        }
        if (actionCode >= PlayEventCode.SEEK && actionCode <= PlayEventCode.RESUME) {
            final Map<String, String> params = buildReportParams(context, null);
            if(params!=null &&params.size() > 0){
                params.put("at", String.valueOf(actionCode));
                new ReportRequest(params).request(null);
            }
        }
    }

    public void setAuthSyncEnd(long authSyncEnd) {
        // Only the first non-zero value sticks; later calls are ignored while the field is
        // non-zero.
        if(this.authSyncEnd == 0)this.authSyncEnd = authSyncEnd;
    }

    public void setAuthSyncStart(long authSyncStart) {
        if(this.authSyncStart ==0)this.authSyncStart = authSyncStart;
    }

    public void setTimeStats(SpeedResult timeStats) {
        this.timeStats = timeStats;
    }

    public void setStartTime(long realTime) {
        this.startTime = realTime;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    /**
     * 播放开始上报
     */
    public void startPlay(Context context, VedioBaseInfo vedioDeatailInfo, PlayType type) {
        if (vedioDeatailInfo  == null) throw  new NullPointerException();

        // Counters restart after a stop with an error code, when a different video id starts, or
        // when the domain yields no host prefix. Otherwise the buffer and seek figures carry over,
        // for example across a seek.
        if (actionCode > PlayEventCode.RESUME || (lastInfo != null && !lastInfo.getId().equals(vedioDeatailInfo.getId()))
                || hasPlayDomain()) {
            seekCount = 0;
            pauseDuration = 0;
            firstBufferTime = -1L;
            bufferDuration = -1L;
            totalBufferTime = 0;
            bufferTotal = 0;
            bufferCount = 0;
            stallCount = 0;
            lastInfo = vedioDeatailInfo;
            bufferPending = false;
            firstPlay = true;
        }
        currentInfo = vedioDeatailInfo;
        actionType = type;//播放方式
        // An existing start time is kept, so a restart within the same session keeps counting from
        // the first start.
        if (startTime <= 0) {
            startTime = ServerTime.getMillis();
        }
        // A new session id is made only after a normal stop, an error stop or a reset or fresh
        // instance (code -1).
        if (actionCode == PlayEventCode.STOP || (actionCode > PlayEventCode.RESUME) || actionCode == -1) {
            sessionId = UUID.randomUUID().toString();//开始播放时初始化
        }
        // A start that follows a seek sends no report and posts no new heartbeat, because the
        // earlier heartbeat is still posted.
        if(actionCode == PlayEventCode.SEEK){
            return;
        }
        reportAction(context, PlayAction.start, 0);
        heartbeatTask = new HeartbeatTask(context);
        // Each start posts a heartbeat, and the field holds only the newest one.
        handler.postDelayed(heartbeatTask, ItvContext.getParmInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL", 1800) * 1000);
    }

    /**
     * 停止播放上报
     */
    public void stopPlay(final Context context, VedioBaseInfo vedioDeatailInfo,int errorCode) {
        // Gives a stop without a prior start a start time, so buildReportParams can still produce
        // a map.
        if (startTime <= 0) {
            startTime = ServerTime.getMillis();
        }
        this.currentInfo = vedioDeatailInfo;
        lastInfo = vedioDeatailInfo;
        // The stop report reads the counters before they are cleared below.
        reportAction(context, PlayAction.stop, errorCode);
        currentInfo = null;
        // Removing both posted tasks stops the heartbeat and drops any preview report still
        // waiting.
        if (heartbeatTask != null) {
            handler.removeCallbacks(heartbeatTask);
            heartbeatTask = null;
        }
        if (delayedStopTask != null) {
            handler.removeCallbacks(delayedStopTask);
            delayedStopTask = null;
        }
        maxDelay = 0;//最大延时
        seekCount = 0;
        pauseDuration = 0;//暂停时长
        firstBufferTime = -1L;//首次缓冲时长
        bufferDuration = -1L;
        totalBufferTime = 0;
        bufferTotal = 0;
        bufferCount = 0;
        stallCount = 0;
        startTime = 0;
        lastResumeTime = 0;//上次正常播放时间
        actionType = null;//播放方式
        bufferStartTime = 0;//当前缓冲的开始时间
        reportParams = null;
        firstPlay = true;
        maxBuffer = 0;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public String extractHostPrefix(String mainDomain) {
        String currentPlayUrl = null;
        if (!StringUtils.isBlank(mainDomain)) {
            currentPlayUrl = mainDomain.replace("http://", "");
            int endIndex = currentPlayUrl.indexOf(".");
            if (endIndex < 0) {
                endIndex = currentPlayUrl.length();
            }
            currentPlayUrl = currentPlayUrl.substring(0, endIndex);
        }
        return currentPlayUrl;
    }

    /**
     * @return 首次缓冲时长
     */
    public Long getFirstBufferTime() {
        // Passes through formatTime, so the unmeasured value -1 reads as 0.
        return Long.parseLong(formatTime(firstBufferTime));
    }

    public long getBufferDuration() {
        // bufferDuration is set to -1 on reset paths, which this reads as 0.
        return bufferDuration < 0?0:bufferDuration;
    }

    /**
     * Also caches the value in lostRateLastSec.
     */
    public String fetchLostRateLastSec() {
        PlayerManager playerManager = PlayerManager.getInstance();
        PlayStatusInfo statusInfo = playerManager.getStatusInfo();
        lostRateLastSec = statusInfo.getLostRateLastSec();
        return lostRateLastSec;
    }

    public int getStallCount(){
        return stallCount;
    }

    public long getMaxBuffer() {
        return maxBuffer;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SpeedResult getTimeStats() {
        return timeStats;
    }

    public long getTotalBufferTime() {
        return totalBufferTime;
    }

    public long getBufferTotal() {
        return bufferTotal;
    }

    /**
     * Each instance sends one map to the "playaction" path on the report domain.
     */
    public class ReportRequest extends AbsEpgRetrofitRequest {

        public Map<String, String> params = null;

        public ReportRequest(Map<String, String> params) {
            this.params = params;

            if(DebugMode.isDebug()){
                Log.d(PlayReport.class.getSimpleName(),"===data===" + params);
            }
        }

        @Override
        public void onFailure(Throwable e, String msg) {

        }

        @Override
        public String setDomain() {
            return ItvContext.getReportDomain();
        }

        @Override
        public String setPath() {
            return "playaction";
        }

        @Override
        public Map<String, String> setParm() {
            // The given pairs are added on top of the base parameters and replace any with the
            // same key. A null or empty map sends only the base parameters.
            final Map<String, String> parm = super.setParm();
            if (params != null && params.size() > 0) {
                parm.putAll(params);
            }
            return parm;
        }
    }

    private static class PlayReportKey {
        static final String IS_BACK = "ib";
        static final String PLAY_ID = "pid";
    }

    /**
     * Values sent as "at". Codes above RESUME are treated as stop error codes elsewhere.
     */
    private class PlayEventCode {
        static final int START = 0;
        static final int STOP = 2;
        static final int PLAY = 1;
        static final int STALL = 3;
        static final int RESUME = 7;
        static final int SEEK = 5;
        static final int PAUSE = 6;
        static final int END = 4;
    }

    private class PlayStreamType {
        static final String MULTICAST = "1";
        static final String UNICAST = "0";
        static final String THIRD_PART = "2";
    }



}
