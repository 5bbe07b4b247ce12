/*
 * The shared INSTANCE polls the current PlaySession on a Handler, once every
 * ItvFramework.getCacheExpiry() milliseconds. setController resets the per-session state,
 * registers INSTANCE for video changes and posts the first poll; passing null unregisters it, and
 * run stops re-posting once controller is null. Each full poll reads duration and position, saves
 * view history for on-demand items, and fires onNearEnd and playNext near or at the end. It then
 * maps the PlayerManager state to error callbacks or a multicast-to-HLS fallback, and pushes
 * buffer and position to the listeners. onVedioChange clears the once-per-video flags.
 */
package app.playback.session;

import android.os.Handler;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.base.DebugMode;
import app.error.PlayException;
import app.itv.core.ItvFramework;
import app.itv.core.types.PlayerState;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.itv.core.types.StreamType;
import app.media.client.core.playback.listener.PlayListenerManager;
import app.media.client.core.playback.listener.OnVedioChangeListener;
import app.player.control.PlayerController;
import app.player.core.PlayerManager;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;

/**
 * 播放器 播放状态 检查器
 */
public class PlayerStatusChecker implements Runnable, OnVedioChangeListener {

    /**
     * The one instance that setController configures and that posts itself as the Runnable on
     * handler.
     */
    public static final PlayerStatusChecker INSTANCE = new PlayerStatusChecker();

    /**
     * Replaced on every setController call and left null after setController(null).
     */
    public Handler handler = new Handler();

    /**
     * Session being polled; while it is null, run does nothing and does not re-post itself.
     */
    public PlaySession controller = null;

    /**
     * Set when onNearEnd fires, so it fires only once per video; cleared by setController and
     * onVedioChange.
     */
    public boolean isCompleteNotified = false;

    /**
     * Set when playNext fires at the end of the item, so it fires only once per video; cleared the
     * same way as isCompleteNotified.
     */
    public boolean isStopNotified = false;

    /**
     * Starting at -1 means the first history save happens once position + 1 reaches the interval;
     * with the default of 30 * 60 that is position 1799, then 3599, and so on.
     */
    public int lastPlayPosition = -1;

    /**
     * State seen on the previous poll; the STOP branch calls playNext only when the state changes
     * from PLAYING to STOP.
     */
    public PlayerState lastPlayStatus = PlayerState.STOP;

    /**
     * Set only in setController, so for the first 2000 ms of a session run just reports buffer
     * changes; after that, every poll is a full check.
     */
    public long lastCheckTime;



    /**
     * 设置播放控制器
     *
     * @param playSession 播放控制器
     */
    public synchronized static void setController(PlaySession playSession) {
        // Removes the pending poll so the loop of the previous session does not keep running
        // beside the new one.
        if (INSTANCE != null && INSTANCE.handler != null) {
            INSTANCE.handler.removeCallbacks(INSTANCE);
            INSTANCE.handler = null;
        }
        INSTANCE.controller = playSession;
        INSTANCE.isCompleteNotified = false;
        INSTANCE.isStopNotified = false;
        INSTANCE.lastPlayPosition = -1;
        INSTANCE.lastPlayStatus =PlayerState.STOP;
        // Starts the 2000 ms buffer-only window that run checks.
        INSTANCE.lastCheckTime = ServerTime.getMillis();
        if (playSession != null) {
            // Registered so that onVedioChange resets the flags when the session moves to another
            // video.
            PlayerController.getInstance().getListeners().addOnVedioChangeListener(INSTANCE);
            if (INSTANCE.handler == null) {
                INSTANCE.handler = new Handler();
                // Posts only the first poll; run's finally block re-posts each later one.
                INSTANCE.handler.postDelayed(INSTANCE, ItvFramework.getCacheExpiry());
            }
        } else {
            // With handler and controller both null, no further poll is scheduled.
            PlayerController.getInstance().getListeners().removeOnVedioChangeListener(INSTANCE);
        }
    }

    /**
     * Poll time counted while multicast reports an error; each handleMulticastError call adds one
     * poll interval.
     */
    public long multicastElapsed = 0;
    /**
     * Once the counted time reaches MULTICAST_OVERTIME (default 3000) while speed is 0, it falls
     * back and resets the counter; any speed above 0 also resets it. Example: with a 1000 ms
     * interval and speed 0, the counter goes 1000, 2000, 3000, and the third call switches.
     */
    private void handleMulticastError(PlayerManager playerManager, PlayStatusInfo statusInfo) {
        Log.i("itvapp" ,"multicast error,after "
                + ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 3 * 1000) + "ms switch to hls");
        multicastElapsed = multicastElapsed + ItvFramework.getCacheExpiry();
        if (multicastElapsed >= ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 3 * 1000)
                && statusInfo.getSpeed() == 0) {
            // If the URL is blank, only a VodController session is replayed; the counter still
            // resets for every session type.
            if (StringUtils.isBlank(playerManager.getUrlInfo().getUrl())) {
                if (controller instanceof VodController) {
                    ((VodController) PlayerStatusChecker.this.controller).replay();
                }
            } else {
                playerManager.switchMulticastToHls();
            }
            multicastElapsed = 0;
        } else {
            if (statusInfo.getSpeed() >0) {
                multicastElapsed = 0;
            }
        }
    }

    @Override
    public void onVedioChange(VedioBaseInfo vedioInfo) {
        // A new video clears both flags, so the next item can trigger onNearEnd and playNext
        // again.
        isCompleteNotified = false;
        isStopNotified = false;
        // Resets the history-report baseline, so saving starts again from the new video's
        // beginning.
        lastPlayPosition = -1;
    }

    /**
     * Last buffer percent sent to onBufferChanged; -1 forces the next reading to be sent, and the
     * STOP branch resets it to -1.
     */
    public int lastNetState = -1;

    @Override
    public void run() {

        // Any exception is swallowed (logged only in debug mode) and finally still re-posts, so a
        // failing poll does not end the loop.
        try {
            if (controller == null || controller.playInfo == null) {
                return;
            }
            if (ServerTime.getMillis() - lastCheckTime < 2000) {
                int netState = PlayerManager.getInstance().getBufferPercent();
                if (netState != lastNetState) {
                    lastNetState = netState;
                    if (controller != null)
                        controller.getPlayerEvents().onBufferChanged(controller.context, netState);
                }
                return;
            }

            PlayListenerManager listeners = PlayerController.getInstance().getListeners();
            // Read once per poll and used by the end checks and by notifyPosition.
            int duration = controller.getDuration();
            int position = controller.getPosition();
            int elapsedTime = controller.getElapsedTime();

            //播放完成回调
            if (duration > 0 && position >= 0 && duration < Integer.MAX_VALUE) {
                //点播时候上报点播播放记录
                if (controller.playInfo instanceof VedioDetailInfo
                        && (controller.playInfo.getType() == ProgramKind.VOD
                        || controller.playInfo.getType() == ProgramKind.LINK_VOD
                        || controller.playInfo.getType() == ProgramKind.LINK_VOD_CHILD)) {
                    // Only VOD, LINK_VOD and LINK_VOD_CHILD details are saved, once every
                    // PLAYTALKINTERVAL units of position.
                    if (position - lastPlayPosition >= ItvContext.getParmInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL", 30 * 60)) {
                        lastPlayPosition = position;
                        VedioDetailInfo vedioDetailInfo = (VedioDetailInfo) controller.playInfo;
                        if(vedioDetailInfo != null) {
                            //更新观看历史
                            new ViewHistoryRetrofitRequest(RecordAction.ADD, null, vedioDetailInfo
                                    , lastPlayPosition)
                                    .request(null);
                        }
                    }
                }
                // Within 10 of the end, onNearEnd fires once per video. On VirtualLiveController
                // this fetches and queues the next schedule.
                if (duration - position <= 10 && !isCompleteNotified) {
                    isCompleteNotified = true;
                    controller.onNearEnd();
                }
                // Setting lastPlayStatus to STOP here keeps the STOP branch below from calling
                // playNext a second time in the same poll.
                if (duration <= position && !isStopNotified) {
                    isStopNotified = true;
                    lastPlayStatus = PlayerState.STOP;
                    Log.i("itvapp" ,"mp-->PlayerStatusCheck: player isCompleted");
                    controller.playNext();
                }
            }

            PlayerManager playerManager = PlayerManager.getInstance();
            PlayerState playerCurrentState = playerManager.getState();
            PlayStatusInfo statusInfo = playerManager.getStatusInfo();
            // The player's error code decides which PlayException the ERROR and NO_SIGNAL branches
            // raise.
            int errorType = playerManager.getErrorCode();

            if (playerCurrentState != null) {
                switch (playerCurrentState) {
                    case PLAYING:
                        // Multicast fallback runs only for a TYPE_HLS_MULTI channel that is
                        // online, with MULTI_AUTO_HLS set to 1 and status error type 1.
                        if (playerManager.getStatusInfo().getErrorType() == 1
                                && playerManager.getChannelType() == StreamType.TYPE_HLS_MULTI
                                && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE
                                && ItvContext.getParmInt("cn.drarito.api.config.parm.MULTI_AUTO_HLS", 0) == 1) {
                            handleMulticastError(playerManager, statusInfo);
                        }
                        break;
                    case STOP:
                        lastNetState = -1;
                        // Only sessions whose getStreamType() is 0 advance here;
                        // VirtualLiveController returns 2.
                        if (controller != null
                                && controller.getStreamType() == 0
                                    && lastPlayStatus == PlayerState.PLAYING){
                            Log.i("itvapp" ,"mp-->PlayerStatusCheck: player\'s status is STOP.");
                            controller.playNext();
                        }
                        break;
                    case ERROR:
                        // Code 199999 is reported as 651 and every other code as 653, each
                        // carrying errorType.
                        if (errorType == 199999) {
                            controller.onError(new PlayException(651, errorType));
                        } else {
                            controller.onError(new PlayException(653, errorType));
                        }
                        break;
                    case NO_SIGNAL:
                        // Codes 102001 and 102101 go to the multicast fallback only when the
                        // multicast player is the current one under the same conditions as
                        // PLAYING; every other path reports 651 with errorType.
                        if (errorType == 102001 || errorType == 102101) {
                            if (playerManager.getChannelType() == StreamType.TYPE_HLS_MULTI
                                    && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE
                                    && ItvContext.getParmInt("cn.drarito.api.config.parm.MULTI_AUTO_HLS", 0) == 1
                                    && playerManager.getCurrentPlayer() == playerManager.getMulticastPlayer()) {
                                handleMulticastError(playerManager, statusInfo);
                            } else {
                                controller.onError(new PlayException(651, errorType));
                            }
                        } else if (errorType == 101506 || errorType == 101004 || errorType == 101508) {
                            controller.onError(new PlayException(651, errorType));
                        } else {
                            controller.onError(new PlayException(651, errorType));
                        }
                        break;
                    default:
                        break;
                }
                // Stored for every non-null state, including PLAYING, so the next poll can detect
                // a PLAYING to STOP change.
                lastPlayStatus = playerCurrentState;
            }

            int netState = playerManager.getBufferPercent();
            if (netState != lastNetState) {
                lastNetState = netState;
                if (controller != null)
                    controller.getPlayerEvents().onBufferChanged(controller.context, netState);
            }
            // Listeners get buffer and position on every full poll, whether or not the buffer
            // value changed.
            listeners.notifyBuffer(netState);
            listeners.notifyPosition(duration, position, elapsedTime);

        }catch (Exception e){
            if (DebugMode.isDebug())
                Log.e(LivePlaySession.class.getSimpleName(), e.getMessage(), e);
        } finally {
            // Keeps polling while a session is set, even after an exception.
            if (controller != null)
                handler.postDelayed(this, ItvFramework.getCacheExpiry());
        }
    }
}
