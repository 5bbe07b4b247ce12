/*
 * Routes playback to one of three players (HLS, multicast, third) and forwards the Player2 calls
 * to whichever is current. A single instance is built by init() from a PlayerSet and fetched
 * through getInstance(), which throws until init has run. startPlay reads urlInfo from the bundle
 * and picks the player; timeShift, restore and switchMulticastToHls move playback to the HLS
 * player, rebuilding the URL where needed; stop clears the session fields. A Handler started in
 * the constructor broadcasts an OnlineStatusBean about the current player once per second.
 */
package app.player.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import app.adverts.net.StringUtils;
import app.time.ServerTime;
import app.itv.core.ItvFramework;
import app.player.control.PlayReport;
import app.playback.session.LivePlaySession;
import app.itv.core.types.PlayerState;
import app.itv.core.types.StreamType;

import app.stream.QualityLevel;

import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

/**
 * 播放管理
 */
public class PlayerManager implements Player2 {


    /**
     * 外网播放
     */
    public Player2 hlsPlayer = null;
    /**
     * 组播播放
     */
    public Player2 multicastPlayer = null;

    /**
     * Chosen by startPlay or the switching methods; null before the first start and after
     * release(), when the delegating getters return defaults (0, null, STOP, false, or -1 for the
     * error code).
     */
    public Player2 thirdPlayer = null;
    public Player2 currentPlayer = null;
    /**
     * Set only as a side effect of getBufferPercent(); isBuffering() returns the last value.
     */
    public boolean buffering = false;
    /**
     * Play type from the last startPlay call; timeShift checks it and stop() resets it to 0.
     */
    public int type;

    /**
     * URL data for the session, taken from the startPlay bundle; timeShift and restore rewrite its
     * URL in place and stop() clears it.
     */
    public PlayUrl.UrlInfo urlInfo = null;
    /**
     * Read only by timeShift, and only matters when type is 2.
     */
    public int delayFlag;
    public Context context;
    /**
     * Surface saved by prepare() and reused when startPlay and timeShift prepare the chosen
     * player.
     */
    public SurfaceView surfaceView = null;

    public Handler statusHandler;

    public OnlineStatusBean statusBean;

    /**
     * One Intent is reused for every status broadcast; each tick overwrites its extra.
     */
    public Intent statusIntent = new Intent("cn.drarito.intent.action.PLAYER.STATUS.REPORT");

    /**
     * Reset to 0 by startPlay's delay-URL and default branches and by stop(); this class never
     * increments it.
     */
    public int switchCount = 0;

    public static PlayerManager instance;

    /**
     * Throws NullPointerException until init() has created the instance.
     */
    public static PlayerManager getInstance() {
        if (instance == null)
            throw new NullPointerException("PlayerManager Is Not Init !!!");
        else
            return instance;
    }

    /**
     * Lets switchMulticastToHls run once per session; stop() and setMulticastSwitched(false) clear
     * it.
     */
    public boolean multicastSwitched = false;

    public PlayerManager(Context context) {
        this.context = context;
        // A Handler built without a Looper argument binds to the calling thread's Looper, so the
        // manager must be constructed on a thread that has one; handleMessage runs on that thread.
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each 10104 message builds a fresh bean from the current player and reschedules
                // itself after 1000 ms, so reporting repeats every second from construction on.
                if (msg.what == 10104) {
                    PlayerState state = getState();
                    statusBean = new OnlineStatusBean();
                    Player2 currPlayer = getCurrentPlayer();

                    // St is 0, 1 or 2 for the HLS, multicast or third player; HLS adds the main
                    // domain's host prefix and connection timings, multicast adds loss rates and
                    // delay.
                    if (currPlayer != null) {
                        if (currPlayer == getHlsPlayer()) {
                            statusBean.setDomain(extractHost(PlayerManager.getInstance().getMainDomain()));
                            statusBean.setSt("0");
                            if (getStatusInfo() != null) {
                                statusBean.setConnectTime(getStatusInfo().getConnectTime());
                                statusBean.setFirstByteTime(getStatusInfo().getFirstByteTime());
                                statusBean.setDnsTime(getStatusInfo().getDnsTime());
                            }
                        } else if (currPlayer == PlayerManager.getInstance().getMulticastPlayer()) {
                            statusBean.setSt("1");
                            if (getStatusInfo() != null) {
                                statusBean.setLr(getStatusInfo().getLostRateLastSec());
                                statusBean.setMaxlr(getStatusInfo().getLostRateMax());
                                statusBean.setAvglr(getStatusInfo().getLostRateAvg());
                                statusBean.setDmult(getStatusInfo().getMulticastDelay());

                            }
                        } else if (currPlayer == PlayerManager.getInstance().getThirdPlayer()) {
                            statusBean.setSt("2");
                        }
                    }

                    if (getStatusInfo() != null) {
                        // Integer division truncates: bitrate 2,500,000 gives rate 2500, and speed
                        // 1023 gives ds 0 while 2048 gives 2.
                        statusBean.setRate((getStatusInfo().getBitrate()) / 1000);
                        int speed = getStatusInfo().getSpeed();
                        statusBean.setDs(getStatusInfo() == null ? 0 : speed / 1024);
                        statusBean.setUs(getStatusInfo().getStartUpSpeed() / 1024);
                        statusBean.setMaxSpeed(getStatusInfo().getMaxSpeed() / 1024);
                        statusBean.setMinSpeed(getStatusInfo().getMinSpeed() / 1024);
                    }

                    // The bean is wrapped in a Bundle under the same key it uses as the intent
                    // extra, and broadcast through the stored context.
                    statusBean.setPs(getPlayStateCode(state));
                    statusBean.setPid(PlayReport.getInstance().getSessionId());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("onlineStatusBean", statusBean);
                    statusIntent.putExtra("onlineStatusBean", bundle);
                    PlayerManager.this.context.sendBroadcast(statusIntent);

                    this.sendEmptyMessageDelayed(10104, 1000);
                }
            }
        };

        // Starts the loop; the first tick runs when the Looper processes this message.
        statusHandler.sendEmptyMessage(10104);
    }

    private String extractHost(String message) {
        if (!StringUtils.isBlank(message)) {
            String replaceStr = "http://";
            String socketMessage = message.replace(replaceStr, "");
            int i = socketMessage.indexOf(".");
            i = i < 0 ? socketMessage.length() : i;// 未找到标识符
            return socketMessage.substring(0, i);
        }
        return null;
    }

    /**
     * PLAYING maps to 0, PAUSE to 1, STOP to 2; any other state, including null, also maps to 0.
     */
    private int getPlayStateCode(PlayerState state) {
        int state_code = 0;
        if (PlayerState.PLAYING == state) {
            state_code = 0;
        } else if (PlayerState.PAUSE == state) {
            state_code = 1;
        } else if (PlayerState.STOP == state) {
            state_code = 2;
        }
        return state_code;
    }

    /**
     * Only the first call has effect; later calls, even with another PlayerSet, keep the existing
     * players. Players are assigned after the constructor has queued the first status tick, which
     * runs later on the Looper.
     */
    public static void init(Context context, PlayerSet playerSet) {
        if (instance == null) {
            instance = new PlayerManager(context);
            instance.hlsPlayer = playerSet.getHlsPlayer();
            instance.thirdPlayer=playerSet.getThirdPlayer();
            instance.multicastPlayer = playerSet.getMulticastPlayer();
         }
    }

    public Player2 getThirdPlayer() {
        return this.thirdPlayer;
    }

    public Player2 getHlsPlayer() {
        return this.hlsPlayer;
    }

    /**
     * An explicit channel type wins; otherwise the sum of TYPE_MULTI's value when an outsite URI
     * exists and TYPE_HLS's value when a URL exists goes through fromValue. Without urlInfo the
     * result is TYPE_HLS.
     */
    public StreamType getChannelType() {
        if (this.urlInfo != null) {
            if (this.urlInfo.getChannelType() == null) {
                int channelType = 0;
                if (!StringUtils.isBlank(this.urlInfo.getOutsiteURI())) {
                    channelType = channelType + StreamType.TYPE_MULTI.getValue();// 支持多播
                }
                if (!StringUtils.isBlank(this.urlInfo.getUrl())) {
                    channelType = channelType + StreamType.TYPE_HLS.getValue();// 支持hls
                }
                return StreamType.fromValue(channelType);
            } else {
                return this.urlInfo.getChannelType();
            }
        }
        return StreamType.TYPE_HLS;
    }

    /**
     * 主站点domain域
     *
     * @return
     */
    public String getMainDomain() {
        return this.urlInfo != null ? this.urlInfo.getMainDomain() : null;
    }

    public Player2 getMulticastPlayer() {
        return this.multicastPlayer;
    }

    public Player2 getCurrentPlayer() {
        return currentPlayer;
    }

    public int getSwitchCount() {
        return switchCount;
    }

    public String getSecondDomain() {
        return this.urlInfo != null ? this.urlInfo.getSecondDomain() : null;
    }

    public PlayUrl.UrlInfo getUrlInfo() {
        return this.urlInfo;
    }

    /**
     * 组播切换到外网HLS播放
     */
    public void switchMulticastToHls() {
        // Needs urlInfo and currentPlayer set, and acts only for a TYPE_HLS_MULTI channel that has
        // not switched yet; the HLS player restarts with the same urlInfo and type and request
        // sequence 0.
        if (!multicastSwitched && (this.urlInfo.getChannelType() == StreamType.TYPE_HLS_MULTI)) {
            Log.i("playerapp", "multicast Switch2Hls start");
            multicastSwitched = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("urlInfo", urlInfo);
            int type = this.type;
            currentPlayer.stop();
            currentPlayer = hlsPlayer;
            currentPlayer.startPlay(context, bundle, type, 0);
        }
    }

    public void setMulticastSwitched(boolean multicastSwitched) {
        this.multicastSwitched = multicastSwitched;
    }

    /**
     * 设置播放源切换的次数。
     */
    public void setSwitchCount(int switchCount) {
        this.switchCount = switchCount;
    }

    @Override
    public PlayerState getState() {
        if (currentPlayer != null) {
            return currentPlayer.getState();
        }
        return PlayerState.STOP;
    }

    @Override
    public boolean selectTrack(QualityLevel qualityLevel, int force) {
        // Returns true whenever a non-multicast player takes the request, whatever that player
        // does with it; with the multicast player or none it returns false.
        if (currentPlayer != null) {
            if ((currentPlayer != multicastPlayer)) {
                currentPlayer.selectTrack(qualityLevel, force);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getBufferPercent() {
        // Only PLAYING and PAUSE read the player's percent and update buffering: 80 sets it true,
        // 100 or more sets it false. Other states, or a null state, return 0 and leave the flag as
        // it was.
        if (currentPlayer != null) {
            int state = 0;
            PlayerState playerState = currentPlayer.getState();
            if (playerState == null) {
                return 0;
            }
            switch (playerState) {
                case PLAYING:
                    state = currentPlayer.getBufferPercent();
                    if (state >= 100) {
                        buffering = false;
                    } else {
                        buffering = true;
                    }
                    break;
                case PAUSE:
                    state = currentPlayer.getBufferPercent();
                    if (state >= 100) {
                        buffering = false;
                    } else {
                        buffering = true;
                    }
                    break;
                default:
                    break;
            }
            return state;
        } else {
            return 0;
        }
    }

    @Override
    public void playWithDelay(Bundle bundle, int delay) {
        // 延时到达后更新当前播放地址信息
        Handler handler = new Handler();
        // delay is in seconds (3 becomes 3000 ms); the anonymous Runnable can read bundle because
        // it is effectively final.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bundle != null) {
                    urlInfo = (PlayUrl.UrlInfo) bundle.getSerializable("urlInfo");
                }
            }
        }, delay * 1000);

        if(currentPlayer != null){
            currentPlayer.playWithDelay(bundle,delay);
        }
    }

    @Override
    public boolean isStarted() {
        if (currentPlayer != null) {
            return currentPlayer.isStarted();
        } else {
            return false;
        }
    }

    @Override
    public void setDefinition(String definition) {
        if (currentPlayer != null) {
            currentPlayer.setDefinition(definition);
        }
    }

    @Override
    public void prepare(Context context, Bundle bundle, SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        // With no current player yet, every configured player is prepared on the same surface so
        // any of them can be chosen by startPlay.
        if (this.currentPlayer != null) {
            this.currentPlayer.prepare(context, bundle, this.surfaceView);
        } else {
            if (this.hlsPlayer != null) {
                this.hlsPlayer.prepare(context, bundle, this.surfaceView);
            }
            if (this.multicastPlayer != null) {
                this.multicastPlayer.prepare(context, bundle, this.surfaceView);
            }
            if (this.thirdPlayer != null) {
                this.thirdPlayer.prepare(context, bundle, this.surfaceView);
            }
        }
    }

    @Override
    public int getDuration() {
        if (currentPlayer != null) {
            return currentPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getPosition() {
        if (currentPlayer != null) {
            return currentPlayer.getPosition();
        }
        return 0;
    }

    @Override
    public void timeShift(int delayTime) {
        // && binds tighter than ||: type 1 always qualifies, type 2 only with delayFlag 1; type 2
        // with delayFlag 0 falls through to the player's own timeShift.
        if (this.type == 1 || this.type == 2 && delayFlag == 1) {
            if (this.urlInfo == null) {
                return;
            }

            String url = this.urlInfo.getUrl();

            // A multicast player is replaced by HLS; the delay parameter is written into the
            // shared urlInfo, so later calls see the rewritten URL. The player is prepared with a
            // null bundle and the saved surface before restarting with request sequence 0.
            if (currentPlayer != null) {
                currentPlayer.stop();
                if (currentPlayer == multicastPlayer) {
                    currentPlayer = hlsPlayer;
                }
                url = LivePlaySession.addDelayParam(url, delayTime);
                Bundle bundle = new Bundle();
                this.urlInfo.setUrl(url);
                bundle.putSerializable("urlInfo", this.urlInfo);

                currentPlayer.prepare(this.context, null, this.surfaceView);
                currentPlayer.startPlay(this.context, bundle, this.type, 0);

                /*已经转为外网延迟播放，直接返回*/
                return;
            }
        }
        // Reached for other types, or with no current player, in which case nothing happens.
        if(currentPlayer != null) {
            currentPlayer.timeShift(delayTime);
        }
    }

    @Override
    public void restore() {
        if (currentPlayer != null) {
            // A non-HLS player is replaced by HLS started behind live by the time since pause():
            // pausing at T and restoring at T+95,500 ms gives delay 95. A current HLS player
            // restores itself.
            if (currentPlayer != hlsPlayer) {
                if (urlInfo == null) {
                    return;
                }
                currentPlayer.stop();
                currentPlayer = hlsPlayer;

                if (urlInfo != null) {
                    int delayTime = 0;
                    delayTime = (int) ((ServerTime.getMillis() - pauseTime) / 1000);
                    String url = urlInfo.getUrl();
                    url = LivePlaySession.addDelayParam(url, delayTime);
                    Bundle bundle = new Bundle();
                    urlInfo.setUrl(url);
                    bundle.putSerializable("urlInfo", urlInfo);
                    currentPlayer.startPlay(context, bundle, type, 0);

                }
                /*已经转为外网播放，直接返回*/
                return;
            }

            currentPlayer.restore();

        }
    }

    @Override
    public PlayStatusInfo getStatusInfo() {
        if (currentPlayer != null) {
            return currentPlayer.getStatusInfo();
        } else {
            return null;
        }
    }

    @Override
    public int getStreamType() {
        if (currentPlayer != null) {
            return currentPlayer.getStreamType();
        }
        return 0;
    }

    @Override
    public String getPlayUrl() {
        if (currentPlayer != null) {
            return currentPlayer.getPlayUrl();
        }
        return null;
    }

    @Override
    public boolean isBuffering() {
        return buffering;
    }

    @Override
    public String getCurrentUrl() {
        if(currentPlayer != null){
            return currentPlayer.getCurrentUrl();
        }

        return null;
    }

    @Override
    public void setDelayFlag(int delayFlag) {
        this.delayFlag = delayFlag;

    }

    @Override
    public int getBufferTime() {
        if(currentPlayer != null){
            return currentPlayer.getBufferTime();
        }
        return 0;
    }

    /**
     * Server time in ms recorded by pause(); restore() turns the time since then into a delay in
     * seconds.
     */
    public long pauseTime = 0l;

    @Override
    public void pause() {
        // Time is recorded only when a player exists, just before that player is paused.
        if (currentPlayer != null) {
            pauseTime = ServerTime.getMillis();
            currentPlayer.pause();
        }
    }

    @Override
    public void reset() {
        if (currentPlayer != null) {
            currentPlayer.reset();
        }

    }

    @Override
    public void startPlay(Context context, Bundle bundle, int playType, int requestSeq) {
        if (bundle != null) {
            // A null bundle keeps the previous urlInfo; type is stored even when the method
            // returns early for missing urlInfo.
            urlInfo = (PlayUrl.UrlInfo) bundle.get("urlInfo");
        }
        this.type = playType;

        if (this.urlInfo == null) {
            return;
        }
        String outsiteURI = null;
        if (!StringUtils.isBlank(this.urlInfo.getOutsiteURI())) {
            outsiteURI = this.urlInfo.getOutsiteURI();
        }

        if (currentPlayer != null) {
            PlayerState state = currentPlayer.getState();
            // A player that is playing or paused is stopped, prepared with the new bundle and no
            // surface, and dropped; in other states it stays current unless a branch below
            // reassigns it.
            if (PlayerState.PLAYING != state && PlayerState.PAUSE != state) {

            } else {
                currentPlayer.stop();
                currentPlayer.prepare(context, bundle, null);
                currentPlayer = null;
            }
        }

        String url = this.urlInfo.getUrl();

        // Branches are tried in order: a URL with a delay parameter (such as "...?delay=30"),
        // forceLoadHls, or a TYPE_THIRD channel picks HLS; an outsite URI with caching enabled
        // picks multicast unless that player is missing or the stream is multicast DRM without
        // keep-alive; otherwise a blank URL picks multicast, else HLS.
        if (!StringUtils.isBlank(url) && (url.contains("&delay=") || url.contains("?delay="))) {
            setSwitchCount(0);
            currentPlayer =  hlsPlayer;
        }else if(bundle != null && bundle.getBoolean("forceLoadHls")){
            currentPlayer =  hlsPlayer;
        } else if (this.urlInfo.getChannelType() == StreamType.TYPE_THIRD) {
            currentPlayer =  hlsPlayer;
        } else if (!StringUtils.isBlank(outsiteURI) && ItvFramework.isEnableCache()) {
            if (multicastPlayer != null) {
                if(this.urlInfo.isMultDrm() && !ItvFramework.isKeepAlive()){
                    currentPlayer = hlsPlayer;
                }else{
                    currentPlayer = multicastPlayer;
                }
            } else {
                currentPlayer = hlsPlayer;
            }
            // The caching branch passes request sequence 0 to the player instead of the caller's
            // value.
            requestSeq = 0;
        } else {
            // 没有HLS地址时使用组播播放器
            if (StringUtils.isBlank(url)) {
                currentPlayer = multicastPlayer;
            } else {
                currentPlayer =  hlsPlayer;
            }
            setSwitchCount(0);
        }


        // If the chosen player is null, as when multicastPlayer is not configured, nothing starts.
        if (currentPlayer != null) {
            currentPlayer.prepare(context, bundle, this.surfaceView);
            this.currentPlayer.startPlay(context, bundle, playType, requestSeq);
        }


    }

    @Override
    public void release() {
        // Clearing currentPlayer makes later calls fall back to defaults until startPlay picks a
        // player again.
        if(currentPlayer != null){
            Log.i("playerapp","PlayerManager:release()");
            currentPlayer.release();
            currentPlayer = null;
        }
    }

    @Override
    public void pauseMulticast() {
        // Does nothing unless the multicast player is current.
        if (currentPlayer == multicastPlayer) {
            currentPlayer.pauseMulticast();
        }
    }

    @Override
    public void stop() {
        Log.d("playerapp", "playmanager stop() begin");
        if (currentPlayer != null) {
            Log.d("playerapp", "playmanager stop() currentPlayer = " + currentPlayer);

            PlayerManager.getInstance().getStatusInfo().releaseSpeed();

            long _timeStart = System.currentTimeMillis();
            currentPlayer.stop();
            long _waitStartTime = 0;
            // Blocks the calling thread: in STB mode it polls isStarted() every 10 ms for about 2
            // s at most; otherwise, unless the MAC address equals "TBOX" with a non-HLS player,
            // for at most 1 s. An interrupt is printed and polling continues.
            if (ItvFramework.isStbMode()) {
                while (!currentPlayer.isStarted()) {
                    if ((System.currentTimeMillis() - _timeStart) > 2 * 1000) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                        // Counts 10 ms sleeps rather than wall time, so the logged value can be
                        // lower than the real wait.
                        _waitStartTime = _waitStartTime + 10;
                        Log.d("playerapp", "_waitStartTime(ms)=" + _waitStartTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (_waitStartTime > 2 * 1000) {
                    Log.d("playerapp", "mp stop() Block Fail, _waitStartTime(ms)=" + _waitStartTime);
                } else {
                    Log.d("playerapp", "mp stop() Block Success, _waitStartTime(ms)=" + _waitStartTime);
                }
            }else if(!"TBOX".equalsIgnoreCase(ItvFramework.getMacAddress()) || currentPlayer == hlsPlayer){
                // 等待播放器停止完成，最多1秒
                while (!currentPlayer.isStarted() && ((System.currentTimeMillis() - _timeStart) < 1 * 1000)) {
                    try {
                        Thread.sleep(10);
                        _waitStartTime = _waitStartTime + 10;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("playerapp", "Block Time (ms)=" + _waitStartTime);
            }

            // The stopped player stays current and is prepared again with no bundle or surface.
            currentPlayer.prepare(context, null, null);
        }


        // Session fields are cleared even when no player is current.
        this.type = 0;
        this.urlInfo = null;
        this.switchCount = 0;
        multicastSwitched = false;
        Log.d("playerapp", "playmanager stop() end");
    }

    @Override
    public int getErrorCode() {
        // -1 signals that no player is current.
        if (currentPlayer != null) {
            return currentPlayer.getErrorCode();
        }
        return -1;
    }
}
