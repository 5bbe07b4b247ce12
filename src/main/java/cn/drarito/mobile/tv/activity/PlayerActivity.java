/*
 * Plays one video full screen and reacts to everything the shared player reports. onCreate binds
 * the SurfaceView and starts the timers, then onNewIntent sends the launching Intent to
 * preparePlay, which picks the video and continue mode, and on to startPlay, which checks stream
 * type, network and parental lock before asking PlayerController to play. The activity registers
 * itself for buffer, completion, error and video-change callbacks, and onError maps each error
 * type and display code to a retry, a login prompt, a dialog or an exit. onPause releases the
 * player and keeps the playing video in resumeInfo, and onResume restarts it. A single fragment
 * under one container tag holds the controller, lock, share, speed-test or restart overlay.
 */
package cn.drarito.mobile.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;
import app.launcher.data.AppPreferences;
import app.launcher.data.DialogFactory;
import app.launcher.data.GestureController;
import app.launcher.data.SmartManager;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialog.ButtonListener;
import app.dialog.LoginDialog;
import app.dialog.PasswordDialog;
import app.continueplay.ContinuePlayCallback;
import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.player.AbsPlayer;
import app.device.NetworkUtils;
import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.media.client.core.playback.listener.OnBufferListener;
import app.media.client.core.playback.listener.OnCompleteListener;
import app.media.client.core.playback.listener.OnErrorListener;
import app.media.client.core.playback.listener.PlayListenerManager;
import app.media.client.core.playback.listener.OnVedioChangeListener;
import app.player.control.PlayReport;
import app.player.control.PlayerController;
import app.player.core.PlayerManager;
import app.itv.core.types.PlayerState;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.StreamType;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.player.AbsPControllerFragment;
import cn.drarito.mobile.tv.fragment.player.PLockFragment;
import cn.drarito.mobile.tv.fragment.player.PRestartFragment;
import cn.drarito.mobile.tv.fragment.player.ShareFragment;
import cn.drarito.mobile.tv.fragment.player.SpeedTestFragment;

import java.text.DecimalFormat;

/**
 * Implements the four player listener interfaces so that one instance can be added to and removed
 * from PlayListenerManager as a unit; addPlayerListeners and removePlayerListeners must stay
 * paired over the same four kinds.
 */
public class PlayerActivity extends BaseActivity implements OnBufferListener, OnCompleteListener, OnErrorListener, OnVedioChangeListener {

    public static final String TAG = "PlayerActivity";
    /**
     * Intent extra key for the Serializable VedioBaseInfo to play; every replay path puts
     * currentInfo back under this key and passes the Intent to preparePlay.
     */
    public static final String VIDEO_PARAM_KEY = "PARM_VEDIO";
    /**
     * Fragment tag shared by every overlay placed in R.id.player_container, so
     * removeContainerFragment and dispatchKeyEvent can find whichever overlay is showing.
     */
    public static final String CONTAINER_TAG = "CONTAINER";
    /**
     * Intent extra key for the ContinueChoice, which preparePlay reads only while continueMode is
     * still null.
     */
    public static final String CONTINUE_TAG_KEY = "continueTag";

    /**
     * Shared controller singleton; all play, release, surface and listener calls in this activity
     * go through it.
     */
    public PlayerController playerManager = PlayerController.getInstance();
    public SurfaceView surfaceView = null;
    /**
     * Set only through setLockPending; onResume shows the lock overlay after restarting a
     * category-1 video only while this is true.
     */
    public boolean lockPending = false;
    /**
     * Created and registered in onResume, then unregistered and nulled in onPause, so at most one
     * receiver is live while the activity is in the foreground.
     */
    public NetworkChangeReceiver receiver = null;
    public View loadingView = null;
    /**
     * The video treated as current; replay, retry and error paths all resubmit it, while
     * preparePlay, onVedioChange and the next-playback lookup overwrite it.
     */
    public VedioBaseInfo currentInfo = null;
    public AbsPControllerFragment controllerFragment;
    public TextView debugView;
    public String localIp;
    /**
     * Created on the first generic error and reused after that; its button text and its
     * exit-or-retry choice come from the type of the error that created it.
     */
    public ConfirmDialog errorDialog;
    /**
     * Counts 100% buffer callbacks received while PLAYING; any callback below 100 resets it to
     * zero.
     */
    public int bufferCount = 0;

    /**
     * True until the parental password is entered correctly; while false, checkParentalLock skips
     * the restriction check. onNewIntent sets it back to true for each new launch.
     */
    public boolean playable = true;

    /**
     * 延迟弹出缓冲的控制
     */
    public boolean bufferTipEnabled = false;

    /**
     * 非WIFI网络第一次检测进入播放的提醒
     */
    public boolean networkWarned = false;

    /**
     * Created at most once by acquireMulticastLock and released, when held, by releasePlayer.
     */
    public WifiManager.MulticastLock multicastLock;
    /**
     * Video saved in onPause when the player is released; onResume restarts it and clears it, and
     * finish and onNewIntent clear it as well.
     */
    public VedioBaseInfo resumeInfo = null;

    //用户登录后，返回app根据此变量进行自动播放
    public String epgDomain = null;
    /**
     * Snapshots taken in verifyLogin before the login dialog opens, then compared with the values
     * after login succeeds.
     */
    public String nodeId = null;

    //续播选择
    public ContinuePlayCallback.ContinueChoice continueMode;

    /**
     * Main-thread Handler that drives both repeating runnables; finish removes both callbacks from
     * it.
     */
    public Handler handler = new Handler();

    /**
     * Refreshes the stats overlay every 1000 ms by reposting itself for as long as the handler is
     * set.
     */
    public Runnable statsUpdater = new Runnable() {
        @Override
        public void run() {
            updateStatsView();
            if (handler != null) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Reposts itself every 1000 ms only while PlayerManager returns status info; the first null
     * result ends the loop, since only onCreate posts it.
     */
    public Runnable speedUpdater = new Runnable() {
        @Override
        public void run() {
            PlayStatusInfo statusInfo = PlayerManager.getInstance().getStatusInfo();
            if (statusInfo != null) {
                statusInfo.setSpeed(statusInfo.getSpeed());
                if (handler != null) {
                    handler.postDelayed(this, 1000);
                }
            }

        }
    };

    /**
     * Called from onNewIntent and onResume; removePlayerListeners in onPause and finish undoes it.
     */
    private void addPlayerListeners() {
        PlayListenerManager listeners = playerManager.getListeners();
        listeners.addOnVedioChangeListener(this);
        listeners.addOnBufferListener(this);
        listeners.addOnCompleteListener(this);
        listeners.addOnErrorListener(this);
    }

    /**
     * Creates the lock with tag multicast.player on first use, then acquires it only when it is
     * not already held, so repeated calls hold it once. Any exception is printed and swallowed,
     * and playback goes on without the lock.
     */
    private void acquireMulticastLock() {
        try {
            if (null == multicastLock) {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                multicastLock = wifiManager.createMulticastLock("multicast.player");
            }
            if (null != multicastLock && !multicastLock.isHeld()) {
                multicastLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when playback must stop for the password dialog. Schedule items and linked VOD
     * children are checked against their parent when they have one. Once playable is false,
     * meaning the password was already accepted, the check is skipped and false is returned.
     */
    private boolean checkParentalLock(VedioBaseInfo video) {
        if (!this.playable) {
            return false;
        }
        switch (video.getType()) {
            case SCHEDULE:
            case LINK_VOD_CHILD:
                if (video.getParent() != null)
                    video = video.getParent();
                break;
            default:
                break;
        }
        // The cast needs the checked video, after the parent swap, to be a VedioDetailInfo.
        boolean locked = AppPreferences.getInstance(this).isPlayRestricted((VedioDetailInfo) video);
        if (locked) {
            showParentalCheckDialog();
            return true;
        }
        return false;
    }


    /**
     * Releases only when the lock exists and is held, so calling it with no lock or a second time
     * does nothing.
     */
    private void releaseMulticastLock() {
        if (null != multicastLock && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    //登录后若EPG域名和节点都未变化则重新播放，否则退出
    private void verifyLogin() {
        // Captures the current EPG domain and node id so onSuccess can tell whether the login
        // moved the session somewhere else.
        epgDomain = ItvContext.getEpgDomain();
        nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
        DialogFactory.createChoiceDialog(PlayerActivity.this, new LoginDialog.LoginCallback() {
            @Override
            public void onSuccess() {
                // Same domain and node: the current video is put back into the activity's own
                // Intent and replayed. Any change ends the activity instead.
                if (epgDomain.equals(ItvContext.getEpgDomain()) && nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))) {
                    Intent intent = getIntent();
                    intent.putExtra(VIDEO_PARAM_KEY, currentInfo);
                    preparePlay(intent);
                    cancelLoginDialog();
                } else {
                    finish();
                }
            }
            @Override
            public void failure(Throwable exception) {
                // On failure the confirm button exits, while cancel opens verifyLogin again, which
                // takes fresh snapshots before the new dialog.
                DialogFactory.showLoginFailure(PlayerActivity.this, exception.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        finish();
                    }
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        verifyLogin();
                    }
                });
            }
        }, true).show();
    }

    /**
     * Removes whatever overlay holds CONTAINER_TAG; does nothing when none is attached.
     */
    private void removeContainerFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTAINER_TAG);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * Chooses the video and continue mode, then hands both to startPlay. A null Intent means play
     * currentInfo again, or its parent when currentInfo is a schedule item. With an Intent, its
     * extra wins and becomes currentInfo. No video at all is reported as PlayException(651, 651).
     */
    private void preparePlay(Intent retIntent) {
        Log.i(TAG, "preparePlay");
        VedioBaseInfo info;
        if (retIntent == null) {
            if (currentInfo.getType() == ProgramKind.SCHEDULE) {
                info = currentInfo.getParent();
            } else {
                info = currentInfo;
            }
        } else {
            info = (VedioBaseInfo) retIntent.getSerializableExtra(VIDEO_PARAM_KEY);
            // Example: extra null and currentInfo set keeps currentInfo; extra present overwrites
            // currentInfo; both null leaves info null and leads to the error path.
            if (this.currentInfo != null && info == null) {
                info = this.currentInfo;
            } else {
                this.currentInfo = info;
            }
        }
        if (info == null) {
            onError(new PlayException(651, 651));
        } else {
            // continueMode is set only once: after the first pass, or after ContinuePlayCallback
            // reports a choice, later calls reuse it and ignore the Intent's continueTag.
            if (continueMode == null) {
                if (retIntent != null) {
                    continueMode = (ContinueChoice) retIntent.getSerializableExtra(CONTINUE_TAG_KEY);
                } else {
                    //用户返回直播
                    continueMode = ContinueChoice.NOCONTINUE;
                }
            }
            // startPlay may still stop without playing; see its own checks.
            startPlay(info, continueMode);
        }
    }

    /**
     * Releases through the controller with isReleasePlay set, hides the surface, then drops the
     * multicast lock; onPause, onError and the playback-over dialog all go through here.
     */
    private void releasePlayer(Context context) {
        Bundle param = new Bundle();
        param.putBoolean("isReleasePlay", true);
        playerManager.releasePlayer(context, param, true);
        surfaceView.setVisibility(View.GONE);

        releaseMulticastLock();
    }

    /**
     * Must remove the same four registrations that addPlayerListeners made.
     */
    private void removePlayerListeners() {
        PlayListenerManager listeners = playerManager.getListeners();
        listeners.removeOnVedioChangeListener(this);
        listeners.removeOnBufferListener(this);
        listeners.removeOnCompleteListener(this);
        listeners.removeOnErrorListener(this);
    }

    /**
     * Builds an HTML block from the PlayerManager status info and sets it on debugView. Bitrate is
     * divided by 1000 and speed by 1024 after parsing, with unparsable text becoming 0; for
     * example bitrate 2500000 shows as 2500k and speed 204800 as 200. Returns early with no change
     * when there is no status info.
     */
    private void updateStatsView() {
        PlayStatusInfo statusInfo = PlayerManager.getInstance().getStatusInfo();
        if (statusInfo == null) {
            return;
        }
        String bitrateText = String.valueOf(statusInfo.getBitrate());
        String speedText = String.valueOf(statusInfo.getSpeed());
        String cdn = statusInfo.getCdn();
        // This field must hold numeric text: Float.parseFloat throws on null or non-numeric input,
        // while bitrate and speed go through toLongOrDefault.
        float lostRate = Float.parseFloat(statusInfo.getLostRateLastSec());

        // The #.##% pattern scales by 100, so a loss rate of 0.0125 shows as 1.25%.
        DecimalFormat df = new DecimalFormat("#.##%");
        StringBuffer sb = new StringBuffer();
        sb.append("Content Bitrate:");
        long bitrate = StringUtils.toLongOrDefault(bitrateText, 0L);
        sb.append(" <font color=#01b9ff>");
        sb.append(bitrate / 1000);
        sb.append("k</font>");

        sb.append(" <br/> Speed(kbps):");
        long speed = StringUtils.toLongOrDefault(speedText, 0L);
        sb.append(" <font color=#01b9ff>");
        sb.append(speed / 1024);
        sb.append("</font>");

        sb.append(" <br/> Lost Percentage(%):");

        sb.append(" <font color=#01b9ff>");
        sb.append(df.format(lostRate));
        sb.append("</font>");

        sb.append(" <br/> CDN:");
        sb.append(" <font color=#01b9ff>");
        sb.append(cdn);
        sb.append("</font>");

        // The local IP is looked up once and cached in localIp until the cached value is blank.
        if (StringUtils.isBlank(localIp)) {
            localIp = NetworkUtils.getLocalIp();
        }
        sb.append(" <br/>IP:<font color=#ff33cc>");
        sb.append(localIp);
        sb.append("</font>");

        sb.append(" <br/>外网IP:<font color=#ff33cc>");
        // The outside IP is read from the CLIENT_IP parameter on every refresh.
        sb.append(ItvContext.getParm("cn.drarito.api.config.parm.CLIENT_IP"));
        sb.append("</font>");
        if (AppConfig.exoPlayerFirst) {
            sb.append("<br/> PlayerType:<font color=#ff33cc>Exo</font>");
        } else {
            sb.append("<br/> PlayerType:<font color=#ff33cc>Mp</font>");
        }
        if (debugView != null)
            debugView.setText(Html.fromHtml(sb.toString()));
    }

    /**
     * Non-cancelable password prompt. Cancel closes the activity. Confirm compares the entered
     * text with the USER_PWD parameter: a match sets playable to false so the replay through
     * preparePlay skips the lock, while a mismatch only shows a toast and leaves the dialog open.
     */
    private void showParentalCheckDialog() {
        PasswordDialog dialog = DialogFactory.createNoticeDialog(this, new ButtonListener() {

            @Override
            public void onCancel(ConfirmDialog dialog) {
                dialog.cancel();
                finish();
            }

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                boolean right = ((PasswordDialog) dialog).getPassword().equals(
                        ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"));
                if (right) {
                    playable = false;
                    Intent data = new Intent();
                    data.putExtra(VIDEO_PARAM_KEY, currentInfo);
                    preparePlay(data);
                    dialog.cancel();
                } else {
                    Toast.makeText(PlayerActivity.this, getString(R.string.parental_check_fail), Toast.LENGTH_LONG).show();
                }

            }
        });
        dialog.setCancelable(false);
        dialog.setContentText(getString(R.string.parental_check_tips));
        dialog.show();
    }

    /**
     * Opened when a playback item completes. Releases the player first, then asks the user: OK
     * replays through preparePlay(null), which for a schedule item goes to its parent, and cancel
     * fetches the next playback item. The overlay is removed right after the dialog is shown.
     */
    private void showPlaybackOverDialog(String content, String btnOne, String btnTwo) {
        releasePlayer(this);
        ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, new ButtonListener() {

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.cancel();
                preparePlay(null);
            }

            @Override
            public void onCancel(ConfirmDialog dialog) {
                dialog.cancel();
                // The loading, start, failure and end callbacks do nothing, so a failed lookup
                // leaves the player released with no further dialog.
                ScheduleDAO.nextPlayback((VedioScheduleInfo) currentInfo, new ICallback() {

                    @Override
                    public void loading() {

                    }

                    @Override
                    public void success(Object res) {
                        // A returned item replaces currentInfo before it plays; null plays the
                        // parent of the current item and leaves currentInfo unchanged.
                        if (res != null) {
                            currentInfo = (VedioScheduleInfo) res;
                            startPlay(currentInfo, ContinueChoice.NOCONTINUE);
                        } else {
                            startPlay(currentInfo.getParent(), ContinueChoice.NOCONTINUE);
                        }
                    }

                    @Override
                    public void start() {

                    }

                    @Override
                    public void failure(Throwable exception) {
                    }

                    @Override
                    public void end() {
                    }

                });
            }
        });
        dialog.setContentText(content).setOkText(btnOne).setCancelText(btnTwo);
        dialog.setCancelable(false);
        dialog.show();
        removeContainerFragment();
    }

    /**
     * Every playback start passes through here. In order: multi-stream channels fail with display
     * code 200651, the mobile-data stop may return silently, no active network reports 651, and a
     * parental lock returns after opening its dialog. Only then is the old player released, the
     * surface shown and the controller told to play, after which the controller overlay replaces
     * the container.
     */
    private void startPlay(VedioBaseInfo video, ContinuePlayCallback.ContinueChoice choice) {
        Log.i(TAG, "startVedio-" + video.toString());

        if (video.getLiveChannelType() == StreamType.TYPE_MULTI) {
            onError(new PlayException(651, 200651));
            return;
        }

        // The gesture controller learns the video before the network checks, so it is updated even
        // when playback then stops.
        GestureController.getInstance(this).setCurrentVideo(video);

        // The first start on a mobile-only connection (no Wi-Fi, no wired link) returns without
        // playing and sets networkWarned, so the next attempt goes through. NetworkChangeReceiver
        // clears the flag again when Wi-Fi or a wired link comes back. The "cn.drarito.mobile.mpt"
        // package never gets this stop.
        if (!getPackageName().equals("cn.drarito.mobile.mpt") && !networkWarned
                && !NetworkUtils.isWifiConnected(this)
                && NetworkUtils.isMobileConnected(this)
                && !NetworkUtils.isLineConnected(this)) {
            networkWarned = true;
            return;
        }

        if (!NetworkUtils.isActiveNetworkConnected(getApplicationContext())) {
            Log.d(TAG, "startideo:network error 651");
            onError(new PlayException(651, 651));
            return;
        }

        boolean lockEnabled = checkParentalLock(video);
        if (lockEnabled) {
            return;
        }

        Bundle param = new Bundle();

        // Category 0 videos get a ContinuePlayCallback in the bundle, and the user's choice is
        // stored in continueMode so later replays reuse it. The same bundle goes to both
        // releasePlayer and play.
        if (video.getType().category == 0 && !isFinishing()) {
            ContinuePlayCallback callback = new ContinuePlayCallback(this, choice, new ContinuePlayCallback.ContinueListener() {
                @Override
                public void choose(ContinuePlayCallback.ContinueChoice choice) {
                    continueMode = choice;
                }
            });
            param.putSerializable("PLAY_CONTINUE_CALLBACK", callback);
        }

        // The previous session is released before the new one starts, using the same bundle.
        playerManager.releasePlayer(this, param, true);

        surfaceView.setVisibility(View.VISIBLE);

        if (video.getLiveChannelType() == StreamType.TYPE_MULTI) {
            acquireMulticastLock();
        }

        // Buffer tips stay off after play is requested until NOTIPSBUFFER seconds pass, default 2,
        // so the default enables them 2000 ms later; until then onBuffer only hides the loading
        // view.
        playerManager.play(this, param, video, PlayReport.PlayType.NOT_EXPLICITLY);

        // 延迟截获缓冲，避免播放开始就弹框
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                bufferTipEnabled = true;
            }

        }, ItvContext.getParmInt("cn.drarito.api.config.parm.NOTIPSBUFFER", 2) * 1000);

        // Clearing the container first means any lock or share overlay is dropped on each start
        // before the controller overlay goes in.
        removeContainerFragment();

        showControllerFragment(true);

    }

    /**
     * replace swaps out any fragment in player_container, so only the newest overlay stays, always
     * under the shared tag.
     */
    private void showContainerFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.player_container, fragment, CONTAINER_TAG);
        transaction.commit();
    }

    public void setLockPending(boolean pending) {
        this.lockPending = pending;
    }

    /**
     * Always builds a fresh controller fragment after clearing the old one's schedule adapter.
     * createFragment may return null, in which case nothing is shown and controllerFragment is
     * left null.
     */
    public void showControllerFragment(boolean show) {
        if (null != controllerFragment) {
            controllerFragment.clearScheduleAdapter();
        }
        controllerFragment = AbsPControllerFragment.createFragment(show);
        if (controllerFragment != null) {
            showContainerFragment(controllerFragment);
        }
    }

    public void showLockFragment() {
        showContainerFragment(new PLockFragment());
    }

    /**
     * Shows the surface again and resubmits currentInfo through preparePlay.
     */
    public void replayCurrent() {
        surfaceView.setVisibility(View.VISIBLE);
        Intent it = new Intent();
        it.putExtra(VIDEO_PARAM_KEY, currentInfo);
        preparePlay(it);
    }

    public void showShareFragment() {
        showContainerFragment(new ShareFragment());
    }

    public void showSpeedTestFragment() {
        showContainerFragment(new SpeedTestFragment());
    }

    /**
     * Central error handler. It closes the controller's dialog, picks a display code, looks up its
     * localized text, then releases the player and clears the overlay before branching on type and
     * code. Every branch that does not return ends by rebuilding the controller overlay and
     * scheduling its hide messages.
     */
    @Override
    public void onError(PlayException ex) {
        if (controllerFragment != null) {
            controllerFragment.cancelDialog();
        }
        Integer type = ex.getErrorCode();
        int code;
        // Example: a type-653 error while offline keeps type 653 but shows code 651, gets the
        // net_connect_error text if no localized text exists, and its dialog exits.
        if (!NetworkUtils.isActiveNetworkConnected(getApplicationContext())) {
            code = 651;
        } else {
            code = ex.getDisplayCode();
        }

        String displayStr = Globalization.getInstance().obtaionCode(this, String.valueOf(code));

        releasePlayer(this);
        removeContainerFragment();
        // A null error type skips all dialogs and only restores the controller overlay.
        if (type == null) {
            showControllerFragment(true);
        } else if (code == 202011 || code == 202012) {
            //202011 被顶号
            if (code == 202011 && ItvContext.isLogin()) {
                // For 202011 with a logged-in user, a long toast is shown and a logout request is
                // sent with the saved Last_Token; on success the stored user name and password are
                // blanked, and a failed request is ignored.
                Toast.makeText(this, StringUtils.isBlank(displayStr) ? getString(R.string.error_kicked) : displayStr, 1).show();
                MobileLogin logout = new MobileLogin("", "", AppPreferences.getInstance(this).getString("Last_Token", null));
                logout.request(new IRequest.RequestCallback() {
                    @Override
                    public void success(IRequest request) {
                        AppPreferences.getInstance(PlayerActivity.this).putString("user_name", "");
                        AppPreferences.getInstance(PlayerActivity.this).putString("pass_word", "");
                    }
                    @Override
                    public void failure(IRequest request, Throwable exception) {
                    }
                });
            }
            // Both 202011 and 202012 end in verifyLogin, which replays or exits depending on the
            // session after login.
            verifyLogin();
        } else if (type == 655) {

            // Type 655: with a self domain set, OK opens WebFrameActivity with action 2 and the
            // current content id before finishing; without one the dialog has only a confirm
            // button. Every button closes the activity.
            ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, new ButtonListener() {

                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    if (!StringUtils.isBlank(ItvContext.getSelfDomain())) {
                        Intent intent = new Intent(PlayerActivity.this, WebFrameActivity.class);
                        intent.putExtra("action", 2);
                        intent.putExtra("contentID", currentInfo.getId());
                        startActivity(intent);
                    }
                    dialog.cancel();
                    finish();
                }

                @Override
                public void onCancel(ConfirmDialog dialog) {
                    dialog.cancel();
                    finish();
                }
            });

            if (StringUtils.isBlank(ItvContext.getSelfDomain())) {
                dialog.setOkOnly(getString(R.string.btn_sure));
            } else {
                dialog.setOkText(getString(R.string.btn_order));
                dialog.setCancelText(getString(R.string.btn_cancel));
            }

            dialog.setContentText(StringUtils.isBlank(displayStr) ? getString(R.string.error_permission) : displayStr);
            dialog.setCancelable(false);
            dialog.show();
        } else if (type == 656) {
            // Type 656 retries the current video after 3000 ms, with buffer tips off until the
            // retry runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent it = new Intent();
                    it.putExtra(VIDEO_PARAM_KEY, currentInfo);
                    preparePlay(it);
                    bufferTipEnabled = true;
                }
            }, 3000);
            bufferTipEnabled = false;

        } else if (type == 651 && (code == 101506 || code == 101004)) {

            // Type 651 with code 101506 or 101004 shows the code and the error_source text; both
            // buttons close the activity.
            ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, new ButtonListener() {

                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    dialog.cancel();
                    finish();
                }

                @Override
                public void onCancel(ConfirmDialog dialog) {
                    dialog.cancel();
                    finish();
                }
            });
            dialog.setContentText("(" + code + ")\n" + getString(R.string.error_source));
            dialog.setCancelable(false);
            dialog.show();
        } else if (type == 651 && code == 101508) {
            // Code 101508 under type 651 gets the same exit-only dialog with the error__508 text.
            ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, new ButtonListener() {

                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    dialog.cancel();
                    finish();
                }

                @Override
                public void onCancel(ConfirmDialog dialog) {
                    dialog.cancel();
                    finish();
                }
            });
            dialog.setContentText("(" + code + ")\n" + getString(R.string.error__508));
            dialog.setCancelable(false);
            dialog.show();

        } else {

            // Remaining errors: while Wi-Fi or mobile data is up, the switch fills in a default
            // message by type and code or takes one of the early-return paths; otherwise only the
            // net_connect_error default applies. The text then goes into the shared errorDialog.
            if (NetworkUtils.isWifiConnected(this) || NetworkUtils.isMobileConnected(this)) {
                switch (type) {
                    case 651:
                        if (code == 651) {
                            if (StringUtils.isBlank(displayStr)) {
                                displayStr = getString(R.string.net_connect_error);
                            }
                        } else {
                            // 400408 replays at once and returns, so no dialog is shown and
                            // startPlay, not this method, rebuilds the controller overlay.
                            if (code == 400408) {
                                Intent intent = new Intent();
                                intent.putExtra(VIDEO_PARAM_KEY, currentInfo);
                                preparePlay(intent);
                                return;
                            }
                            // 400412 retries after 3000 ms in the same way as type 656.
                            if (code == 400412) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent it = new Intent();
                                        it.putExtra(VIDEO_PARAM_KEY, currentInfo);
                                        preparePlay(it);
                                        bufferTipEnabled = true;
                                    }
                                }, 3000);
                                bufferTipEnabled = false;
                                return;
                            }
                            // Example: 202015 lies in 202013 to 202017 and gets error__no_play by
                            // default, while 210301 gets error__301. These show a confirm-only
                            // dialog that closes the activity and return before the shared
                            // errorDialog or the controller overlay.
                            if (code == 210301 || code == 210102 || (code >= 202013 && code <= 202017) || (code >= 302013 && code <= 302017)) {
                                ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, new ButtonListener() {

                                    @Override
                                    public void onConfirm(ConfirmDialog dialog) {
                                        dialog.cancel();
                                        finish();
                                    }

                                    @Override
                                    public void onCancel(ConfirmDialog dialog) {
                                    }
                                });
                                dialog.setOkOnly(getString(R.string.btn_sure));
                                if ((code >= 202013 && code <= 202017) || (code >= 302013 && code <= 302017)) {
                                    if (StringUtils.isBlank(displayStr)) {
                                        displayStr = getString(R.string.error__no_play);
                                    }
                                } else if (StringUtils.isBlank(displayStr)) {
                                    displayStr = getString(R.string.error__301);
                                }
                                dialog.setContentText(displayStr);
                                dialog.setCancelable(false);
                                dialog.show();
                                return;
                            }

                            // 202022 and 302022 default to error__2022; any other type-651 code
                            // defaults to error_source.
                            if (code == 202022 || code == 302022) {
                                if (StringUtils.isBlank(displayStr)) {
                                    displayStr = getString(R.string.error__2022);
                                }
                            } else {
                                if (StringUtils.isBlank(displayStr)) {
                                    displayStr = getString(R.string.error_source);
                                }

                            }
                        }
                        break;
                    case 653:
                        if (code == 564438) {
                            // The first 564438 error while exoPlayerFirst is on turns that global
                            // flag off and retries after 3000 ms; the stats view then reports Mp.
                            // If the flag is already off, the error is shown instead.
                            if (AppConfig.exoPlayerFirst) {
                                Log.d(TAG, "transform mp player");
                                AppConfig.exoPlayerFirst = false;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent it = new Intent();
                                        it.putExtra(VIDEO_PARAM_KEY, currentInfo);
                                        preparePlay(it);
                                        bufferTipEnabled = true;
                                    }
                                }, 3000);
                                bufferTipEnabled = false;
                                return;
                            }
                            if (StringUtils.isBlank(displayStr)) {
                                displayStr = getString(R.string.error_unknown);
                            }
                            break;
                        }
                        // Other type-653 codes default to error_player.
                        if (StringUtils.isBlank(displayStr)) {
                            displayStr = getString(R.string.error_player);
                        }
                        break;
                    default:
                        // Any other error type falls back to error_unknown when no localized text
                        // exists.
                        if (StringUtils.isBlank(displayStr)) {
                            displayStr = getString(R.string.error_unknown);
                        }
                        break;
                }
            } else if (StringUtils.isBlank(displayStr)) {
                displayStr = getString(R.string.net_connect_error);
            }

            // The dialog is built only once; later errors reuse it and only change its text.
            if (errorDialog == null) {
                errorDialog = DialogFactory.createConfirmDialog(this, new ButtonListener() {

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        // type is captured from the call that built the dialog: for 651 or 653 the
                        // button closes the activity, otherwise it replays currentInfo.
                        if ((type == 653) || (type == 651)) {
                            finish();
                        } else {
                            Intent retIntent = new Intent();
                            retIntent.putExtra(VIDEO_PARAM_KEY, currentInfo);
                            preparePlay(retIntent);
                        }
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {

                    }
                });
                if ((type == 653) || (type == 651)) {
                    errorDialog.setOkOnly(getString(R.string.exit));
                } else {
                    errorDialog.setOkOnly(getString(R.string.retry));
                }
            }
            // The code is prefixed on each show, so code 651 with text T shows as (651) on one
            // line and T on the next.
            displayStr = "(" + code + ")\n" + displayStr;
            errorDialog.setContentText(displayStr);
            errorDialog.show();
        }

        // The overlay is rebuilt after every dialog branch so the user still has controls behind
        // the dialog.
        showControllerFragment(true);
        if (controllerFragment != null) {
            controllerFragment.scheduleHideMessages();
        }

    }

    /**
     * Drives the loading view. Before the tip delay ends, or while AbsPlayer.urlValid is false, it
     * only hides the view. After that, any percent below 100 shows it and resets bufferCount, and
     * 100 hides it and counts one finished buffer when the controller reports PLAYING.
     */
    @Override
    public void onBuffer(int percent) {
        if (!this.bufferTipEnabled || !AbsPlayer.urlValid) {
            // 未过开始缓冲阀值时直接隐藏缓冲view
            loadingView.setVisibility(View.GONE);
            return;
        }

        PlayerController controller = PlayerController.getInstance();
        PlayerState state = controller.getPlayerState();
        if (percent < 100) {
            bufferCount = 0;
            loadingView.setVisibility(View.VISIBLE);
        } else {
            if (state == PlayerState.PLAYING) {
                // Example: the fourth 100% callback during PLAYING makes bufferCount 4, the first
                // value over 3 that can dismiss a visible errorDialog.
                bufferCount++;
            }
            loadingView.setVisibility(View.GONE);
            // 正常缓冲次数超过3次且网络已连接时，关闭错误弹框
            if (bufferCount > 3 && null != errorDialog && errorDialog.isShowing()) {
                if (NetworkUtils.isMobileConnected(this) || NetworkUtils.isWifiConnected(this)) {
                    errorDialog.dismiss();
                }
            }
        }
    }

    /**
     * Volume keys go to the controller overlay on key-down only, and other volume events fall
     * through to the default handling. While the lock overlay is showing, every other key is
     * consumed and only reveals its lock button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTAINER_TAG);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (fragment instanceof AbsPControllerFragment && event.getAction() == KeyEvent.ACTION_DOWN) {
                    ((AbsPControllerFragment) fragment).increaseVolume();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (fragment instanceof AbsPControllerFragment && event.getAction() == KeyEvent.ACTION_DOWN) {
                    ((AbsPControllerFragment) fragment).decreaseVolume();
                    return true;
                }
                break;

            default:
                if (fragment instanceof PLockFragment) {
                    PLockFragment lockFragment = (PLockFragment) fragment;
                    lockFragment.showLockButton();
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Besides closing, finish detaches the listeners, forgets resumeInfo, clears the controller's
     * schedule adapter and stops both repeating runnables; back and many dialog buttons end here.
     */
    @Override
    public void finish() {
        super.finish();
        System.out.println("-----finish");
        removePlayerListeners();
        this.resumeInfo = null;
        if (null != controllerFragment) {
            controllerFragment.clearScheduleAdapter();
        }
        handler.removeCallbacks(speedUpdater);
        handler.removeCallbacks(statsUpdater);
    }

    /**
     * Detail videos become currentInfo and get an overlay built with createFragment(false);
     * anything else is cast to VedioScheduleInfo, and only playback items refresh the overlay,
     * leaving currentInfo unchanged.
     */
    @Override
    public void onVedioChange(VedioBaseInfo info) {
        if (info instanceof VedioDetailInfo) {
            currentInfo = info;
            showControllerFragment(false);
        } else if (((VedioScheduleInfo) info).isPlayback()) {
            showControllerFragment(false);
        }
    }

    /**
     * Finished playback schedule items open the playback-over dialog, other schedule items do
     * nothing, and any other video closes the activity.
     */
    @Override
    public void onComplete(VedioBaseInfo info) {
        if (info instanceof VedioScheduleInfo) {
            VedioScheduleInfo scheduleInfo = (VedioScheduleInfo) info;

            if (scheduleInfo.isPlayback()) {
                showPlaybackOverDialog(getString(R.string.dialog_back_over), getString(R.string.dialog_back_to_live), getString(R.string.dialog_next_schedule));
            }
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back always finishes, so the listener and timer cleanup in finish runs.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Lays out the player with the screen kept on, attaches the surface to the controller, starts
     * the timers and then handles the launch Intent through onNewIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        playerManager.attachSurface(this, null, surfaceView);

        loadingView = findViewById(R.id.player_loading);

        debugView = (TextView) findViewById(R.id.test);
        // The stats overlay and its 1000 ms refresh exist only while playerStatsShown is set.
        if (AppConfig.playerStatsShown) {
            debugView.setVisibility(View.VISIBLE);
            handler.postDelayed(statsUpdater, 1000);
        } else {
            debugView.setVisibility(View.GONE);
        }
        // The speed loop starts whether or not the stats overlay is shown.
        handler.postDelayed(speedUpdater, 1000);
        onNewIntent(getIntent());
    }

    /**
     * Resets per-launch state, with buffer tips off, the parental check on and no saved resume
     * video, registers the listeners, then plays the given Intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("PlayerDebug", "---------------------onNewIntent");
        bufferTipEnabled = false;
        playable = true;
        resumeInfo = null;
        addPlayerListeners();
        Intent retIntent = getIntent();
        if (retIntent == null) {
            onError(new PlayException(651, 651));
        } else {
            preparePlay(intent);
        }
    }

    /**
     * Always drops the network receiver. When SmartManager reports a play request the player keeps
     * running; otherwise the listeners are removed, the current video is saved in resumeInfo and
     * the player is released.
     */
    @Override
    public void onPause() {
        super.onPause();
        System.out.println("-----onPause");

        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (SmartManager.getInstance().isPlayRequested()) {
            return;
        } else {
            removePlayerListeners();
            this.resumeInfo = playerManager.getBaseInfo();
            releasePlayer(this);
        }

    }

    /**
     * Registers the listeners and a fresh CONNECTIVITY_CHANGE receiver, then restarts a saved
     * video with SHOWCONFIMCONTINUE unless SmartManager has a play request pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("-----onResume");
        addPlayerListeners();

        receiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);
        // 之前播放的视频不为空时恢复播放
        if (resumeInfo != null && !SmartManager.getInstance().isPlayRequested()) {
            startPlay(resumeInfo, ContinuePlayCallback.ContinueChoice.SHOWCONFIMCONTINUE);
            // The lock overlay goes on top of the controller overlay that startPlay just added,
            // only for category-1 videos while lockPending is set.
            if (lockPending && resumeInfo.getType().category == 1) {
                showLockFragment();
            }
            // Clearing it here keeps a second resume from replaying the same video.
            resumeInfo = null;
        }
    }

    /**
     * Handles each connectivity broadcast: Wi-Fi or a wired link clears networkWarned; mobile data
     * without Wi-Fi swaps in the restart overlay and stops, except in the mpt package; otherwise
     * the current video may be replayed.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            if (NetworkUtils.isWifiConnected(context) || NetworkUtils.isLineConnected(context)) {
                networkWarned = false;
            }

            if (!NetworkUtils.isWifiConnected(context) && NetworkUtils.isMobileConnected(context) && !getPackageName().equals("cn.drarito.mobile.mpt")) {
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.player_container, new PRestartFragment(), CONTAINER_TAG);
                transaction.commit();
                return;
            }

            // Replay needs errorDialog to exist and not be showing, plus Wi-Fi or mobile data up;
            // before the first generic error a reconnect does nothing here.
            if (errorDialog != null && !errorDialog.isShowing()) {
                if (NetworkUtils.isWifiConnected(context) || NetworkUtils.isMobileConnected(context)) {
                    Intent retIntent = new Intent();
                    retIntent.putExtra(VIDEO_PARAM_KEY, currentInfo);
                    preparePlay(retIntent);
                }
            }
        }
    }

}
