/*
 * Drives the on-screen controls of the video player: the title and controller bars, the side
 * panels and the volume bar, plus favorites, parental lock, bitrate choice and pushing playback to
 * a set-top box. createFragment picks a subclass by program type. onCreateView and
 * onActivityCreated then bind the views and load detail, schedule and favorite state. The shared
 * SmartManager flag isPlayRequested decides whether taps and callbacks act on the local
 * PlayerController or on the remote box. stopPlayer sets that flag. playFromLastPosition,
 * showDisconnectDialog and clearScheduleAdapter clear it. A Handler auto-hides the bars after
 * CONTROLS_TIMEOUT_MS, and every user interaction restarts that timer through
 * resetControllerTimeout.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;
import app.ui.adapter.ScheduleAdapter;
import app.launcher.data.AppPreferences;
import app.launcher.data.ConnectionType;
import app.launcher.data.DeviceInfo2;
import app.launcher.data.DialogFactory;
import app.launcher.data.GestureController;
import app.launcher.data.MqttClient;
import app.launcher.data.SmartManager;
import app.dialog.ConfirmDialog;
import app.dialog.ConnectionHelper;
import app.dialog.LoginDialog;
import app.dialog.PasswordDialog;
import app.model.RemoteKeyCodes;
import app.adverts.net.StringUtils;
import app.time.DateFormats;
import app.time.ServerTime;
import app.media.client.core.playback.listener.OnToggleListener;
import app.player.callback.LifecycleListener;
import app.media.client.core.playback.listener.OnPositionListener;
import app.player.control.FavoriteManager;
import app.player.control.PlayReport;
import app.player.control.PlayerController;
import app.player.core.PlayerManager;
import app.itv.core.types.PlayerState;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.widget.LiveSeekBar;
import cn.drarito.mobile.tv.widget.ScheduleSeekBar;
import cn.drarito.mobile.tv.widget.VerticalSeekBar;

import com.bumptech.glide.Glide;

import app.stream.QualityLevel;

import java.util.Date;
import java.util.Locale;

/**
 * Base class for the live, schedule and VOD controller fragments. It is the touch, click and
 * volume-bar listener, the favorite-state listener and the remote-box play listener all at once,
 * so one instance receives callbacks from several singletons.
 */
public abstract class AbsPControllerFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, VerticalSeekBar.OnProgressListener,
        OnToggleListener, SmartManager.PlayerListener, OnPositionListener, LifecycleListener {
    public static final String LOG_TAG = "itvapp.pc";
    /**
     * What the handler uses to hide the bars; resetControllerTimeout posts it and removes any
     * earlier copy first.
     */
    public static final int MSG_HIDE_CONTROLS = 0x3E9;
    /**
     * Delay in milliseconds for both the bar auto-hide message and message 1003, which hides the
     * volume bar in showControls.
     */
    public static final int CONTROLS_TIMEOUT_MS = 10000;
    /**
     * Values of loginStep, which tells showLoginDialog's success callback what to do once login
     * finishes.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_FAVORITE = 1;
    /**
     * STATE_LOGIN leads to toggleParentalLock after a successful login, not to a plain login.
     */
    public static final int STATE_LOGIN = 2;
    /**
     * Set by createFragment before the fragment is attached; onCreateView reads it to show the
     * bars at once, without animation.
     */
    public boolean showControlsOnStart = false;
    public View midLayout;
    public TextView titleText;
    public TextView descText;
    public TextView midTitleText;
    public TextView stateText;
    public View desLayout;
    public GridView linkVodGrid;
    public TextView startTimeText;
    public TextView endTimeText;
    public SeekBar vodSeek;
    public LiveSeekBar liveSeek;
    public ScheduleSeekBar scheduleSeek;
    public View titleLayout;
    public View controllerLayout;
    public View desButton;
    public View playButton;
    public View pauseButton;
    public View linkVodButton;
    public View pushButton;
    public View pushBackButton;
    public View controlsButton;
    public View lockControlsButton;
    public View lockButton;
    public View shareButton;
    public View speedTestButton;
    public View lockGroup;
    public TextView subtitleButton;
    /**
     * Holds the cover views for the program's type; onCreateView fills only the fields that match
     * that type.
     */
    public DetailViews detailViews;
    public View midMenuLayout;
    public VerticalSeekBar volumeSeek;
    public ImageView pushTypeImage, addVolPush, subVolPush;
    public LinearLayout pushVolLayout;
    public View coverView;
    public TextView subtitleText;
    public ListView subtitleList;
    public View scheduleList;
    public View guideView;
    public ProgressBar favoriteLoading;
    /**
     * animating is true from the start to the end of the top in or out animation, and onClick and
     * toggleControls ignore input meanwhile. switchPending is raised by onSeekRequested and
     * cleared 800 ms later by message 1002. pushAllowed is false while an MQTT push is active.
     */
    public boolean animating = false, switchPending, pushAllowed = true;
    public ItvLoadingView loadingView;
    public ImageView favoriteButton;
    /**
     * Offset computed in onProgress and passed as PLAY_POSITION when local playback resumes after
     * a push.
     */
    public int seekOffset;
    public ConfirmDialog dialog;
    public AudioManager audioManager;
    public Animation bottomInAnim, bottomOutAnim, topInAnim, topOutAnim;
    /**
     * Local player singleton; the remote-box controller is the separate SmartManager returned by
     * getPlayerController.
     */
    public PlayerController player = PlayerController.getInstance();
    public VedioDetailInfo detailInfo;
    public Activity activity;
    public VedioScheduleInfo scheduleInfo;
    /**
     * Raised by onProgressChanged and consumed by touchListener, so the system volume is written
     * once per drag.
     */
    public boolean touchActive;
    public RelativeLayout rootLayout;
    /**
     * maxVolume is set in initVolume to ten times the stream maximum, which gives the volume bar
     * finer steps than the stream.
     */
    public int maxVolume = 100, loginStep = 0;
    /**
     * Read by startPlayback: when true, a live push carries the current play offset instead of
     * "0".
     */
    public boolean timeShiftEnabled=false;
    /**
     * Upper time bound for the schedule query: server time now for a plain program, or the
     * schedule's end time.
     */
    public Date endTime;
    /**
     * Created lazily on the first showBitrateMenu call and reused after that.
     */
    public PopupWindow bitratePopup;
    public ImageView bitrateAbsButton, bitrateHighButton, bitrateMediumButton, bitrateLowButton;
    /**
     * Runs on the thread that created the fragment. onDestroy clears all of its messages and
     * delayed runnables.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Ends the short window that onSeekRequested opens while a push is active.
                case 1002:
                    switchPending = false;
                    break;

                // Hides the bars only if they are showing and nothing is being pushed; while
                // pushing the controls stay up.
                case MSG_HIDE_CONTROLS:
                    if (isControlsVisible() && !getPlayerController().isPlayRequested()) {
                        toggleControls();
                    }
                    break;
                // Posted by showControls to hide the volume bar CONTROLS_TIMEOUT_MS after it was
                // last shown.
                case 1003:
                    volumeSeek.setVisibility(View.GONE);
                    break;
            }
        }
    };

    public AbsPControllerFragment() {
        // Queues the first auto-hide message at construction, so bars shown on start disappear
        // after the timeout unless an interaction resets it.
        resetControllerTimeout();
    }

    /**
     * Returns null when the current program or its type is missing. LIVE and VIRTUAL_LIVE get
     * PCLiveFragment, SCHEDULE gets PCScheduleFragment, and every other type gets PCVodFragment.
     * The flag is stored on the new fragment before it is returned.
     */
    public static AbsPControllerFragment createFragment(boolean showControlsOnStart) {
        AbsPControllerFragment fragment = null;
        VedioBaseInfo vod = PlayerController.getInstance().getBaseInfo();
        if (vod == null || vod.getType() == null) return null;
        ProgramKind mobileType = vod.getType();
        switch (mobileType) {
            case LIVE:
            case VIRTUAL_LIVE:
                fragment = new PCLiveFragment();
                break;
            case SCHEDULE:
                fragment = new PCScheduleFragment();
                break;
            case VOD:
            case LINK_VOD:
            case COD:
            default:
                fragment = new PCVodFragment();
                break;
        }
        fragment.showControlsOnStart = showControlsOnStart;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the host activity early because initAnimations, initVolume and setFullscreen
        // below need it before onActivityCreated runs.
        if (this.getActivity() != null) {
            this.activity = this.getActivity();
        }
        View view = inflater.inflate(R.layout.frag_player_controller, null);
        titleLayout = view.findViewById(R.id.pc_title_layout);
        // Pads the title layout's parent by the status bar height so the bar sits below it; a
        // reported height under 10 is replaced with 50.
        int statusHeight = DeviceInfo2.getStatusBarHeight(this.getActivity());
        if (statusHeight < 10) {
            statusHeight = 50;
        }
        ((View) titleLayout.getParent()).setPadding(0, statusHeight, 0, 0);
        controllerLayout = view.findViewById(R.id.pc_controller_layout);
        lockGroup = view.findViewById(R.id.player_controller_lock_group);
        shareButton = view.findViewById(R.id.player_share);
        // The guide view is looked up only while the "play_guide" preference is still true, so
        // later it stays null and each use of it checks for null.
        if (AppPreferences.getInstance(getActivity()).getBoolean("play_guide", true)) {
            guideView = view.findViewById(R.id.player_controller_guide);
        }
        pushVolLayout = view.findViewById(R.id.push_vol_ll);
        addVolPush = view.findViewById(R.id.add_vol_push);
        subVolPush = view.findViewById(R.id.sub_vol_push);
        pushTypeImage = view.findViewById(R.id.image_push_type_player_abs);
        midMenuLayout = view.findViewById(R.id.pc_mid_menu_layout);
        titleText = view.findViewById(R.id.pc_title_txt);
        descText = view.findViewById(R.id.pc_mid_des_txt);
        midTitleText = view.findViewById(R.id.pc_mid_title_txt);
        stateText = view.findViewById(R.id.state_txt);
        desLayout = view.findViewById(R.id.pc_mid_des_layout);
        linkVodGrid = view.findViewById(R.id.pc_mid_linkvod_grid);
        volumeSeek = view.findViewById(R.id.pc_mid_vol_seek);
        playButton = view.findViewById(R.id.pc_play_btn);
        pauseButton = view.findViewById(R.id.pc_pause_btn);
        vodSeek = view.findViewById(R.id.pc_vod_seek);
        liveSeek = view.findViewById(R.id.pc_live_seek);
        scheduleSeek = view.findViewById(R.id.pc_schedule_seek);
        startTimeText = view.findViewById(R.id.pc_start_time_txt);
        endTimeText = view.findViewById(R.id.pc_end_time_txt);
        linkVodButton = view.findViewById(R.id.pc_mid_menu_linkvod_btn);
        pushButton = view.findViewById(R.id.pc_mid_menu_push_btn);
        pushBackButton = view.findViewById(R.id.pc_push_back_btn);
        lockButton = view.findViewById(R.id.pc_mid_menu_lock_btn);
        favoriteButton = view.findViewById(R.id.pc_title_favorite_btn);
        favoriteLoading = view.findViewById(R.id.favorite_loading);
        subtitleButton = view.findViewById(R.id.play_subtitle_btn);
        subtitleText = view.findViewById(R.id.subTitleTV);
        subtitleList = view.findViewById(R.id.subtitle_listview);
        scheduleList = view.findViewById(R.id.schedule_listview);
        loadingView = view.findViewById(R.id.loading_view);
        lockControlsButton = view.findViewById(R.id.pc_mid_menu_controls_lock_btn);
        controlsButton = view.findViewById(R.id.pc_mid_menu_controls_btn);
        rootLayout = view.findViewById(R.id.layoutMain);
        bitrateAbsButton = view.findViewById(R.id.bt_bitrate_abs);
        desButton = view.findViewById(R.id.pc_mid_menu_des_btn);
        speedTestButton = view.findViewById(R.id.pc_speed_test_btn);

        rootLayout.setOnTouchListener(this);
        detailViews = new DetailViews();
        // Bindings use the parent program when there is one, so a schedule item or a linked child
        // shows its parent's cover and lock state; either way the value is cast to
        // VedioDetailInfo.
        VedioDetailInfo info;
        if (player.getBaseInfo().getParent() != null) {
            info = (VedioDetailInfo) player.getBaseInfo().getParent();
        } else {
            info = (VedioDetailInfo) player.getBaseInfo();
        }
        updateParentalLockView(info);
        // Live, virtual live and COD programs use the channel cover with a name and an image. VOD
        // and LINK_VOD use the VOD cover, which is filled asynchronously by bindVodDetail. Other
        // types leave coverView unset.
        switch (info.getType()) {
            case LIVE:
            case VIRTUAL_LIVE:
            case COD:
                coverView = view.findViewById(R.id.channel_cover_view);
                detailViews.nameText = view.findViewById(R.id.channel_name);
                detailViews.imageView = view.findViewById(R.id.channel_detail_img);
                bindChannelDetail(info);
                break;
            case VOD:
            case LINK_VOD:
                coverView = view.findViewById(R.id.vod_cover_view);
                detailViews.nameText = view.findViewById(R.id.vod_name);
                detailViews.directorText = view.findViewById(R.id.director);
                detailViews.actorText = view.findViewById(R.id.actor);
                detailViews.languageText = view.findViewById(R.id.language);
                detailViews.durationText = view.findViewById(R.id.duration);
                detailViews.imageView = view.findViewById(R.id.vod_detail_img);
                bindVodDetail(info);
                break;
            default:
                break;
        }
        addVolPush.setOnClickListener(this);
        subVolPush.setOnClickListener(this);
        linkVodButton.setOnClickListener(this);
        pushButton.setOnClickListener(this);
        pushBackButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        controlsButton.setOnClickListener(this);
        lockControlsButton.setOnClickListener(this);
        bitrateAbsButton.setOnClickListener(this);
        view.findViewById(R.id.pc_title_back_btn).setOnClickListener(this);
        view.findViewById(R.id.pc_title_favorite_btn).setOnClickListener(this);
        view.findViewById(R.id.pc_vol_btn).setOnClickListener(this);
        shareButton.setOnClickListener(this);
        speedTestButton.setOnClickListener(this);
        desButton.setOnClickListener(this);

        midLayout = view.findViewById(R.id.pc_mid_layout);
        midLayout.setOnTouchListener(this);
        // All three seek bars start hidden here; each gets touchListener so dragging keeps the
        // bars up and the volume is applied on release.
        vodSeek.setVisibility(View.GONE);
        liveSeek.setVisibility(View.GONE);
        scheduleSeek.setVisibility(View.GONE);
        linkVodButton.setVisibility(View.GONE);
        vodSeek.setOnTouchListener(touchListener);
        liveSeek.setOnTouchListener(touchListener);
        scheduleSeek.setOnTouchListener(touchListener);
        volumeSeek.setOnTouchListener(touchListener);

        if (guideView != null) {
            guideView.setOnClickListener(this);
        }
        // Feature switches from AppConfig remove push, parental and favorite controls. One
        // specific host package name removes all of them regardless.
        if (!AppConfig.smartPlayEnabled) {
            pushButton.setVisibility(View.GONE);
        }
        if (!AppConfig.parentalControlEnabled) {
            controlsButton.setVisibility(View.GONE);
            lockControlsButton.setVisibility(View.GONE);
        }
        if (!AppConfig.favoritesEnabled) {
            favoriteButton.setVisibility(View.GONE);
            favoriteLoading.setVisibility(View.GONE);
        }
        if (getActivity().getPackageName().equals("cn.drarito.mobile.mpt")) {
            controlsButton.setVisibility(View.GONE);
            lockControlsButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            favoriteLoading.setVisibility(View.GONE);
            pushButton.setVisibility(View.GONE);
        }
        // The bitrate button appears only when the configured rate type equals "4", compared after
        // trimming and ignoring case. The icon follows the stored "bitrate_sp" preference, and
        // unknown stored values fall back to Bitrate0.
        String rate_type = (String) ItvContext.getAllData().get("cn.drarito.api.config.parm.RATYPE");
        if (StringUtils.equalsTrimmedIgnoreCase(rate_type, "4")) {
            int rate = AppPreferences.getInstance(getActivity()).getInt("bitrate_sp", QualityLevel.Bitrate0.getValue());
            QualityLevel qualityLevel = QualityLevel.Bitrate0;
            if (rate == QualityLevel.Bitrate0.getValue()) {
                qualityLevel = QualityLevel.Bitrate0;
            } else if (rate == QualityLevel.Bitrate1.getValue()) {
                qualityLevel = QualityLevel.Bitrate1;
            } else if (rate == QualityLevel.Bitrate2.getValue()) {
                qualityLevel = QualityLevel.Bitrate2;
            }
            updateBitrateIcon(qualityLevel);
            bitrateAbsButton.setVisibility(View.VISIBLE);
        } else {
            bitrateAbsButton.setVisibility(View.GONE);
        }
        // The animations must exist before anything calls toggleControls or showControls, and
        // hideAllViews closes every side panel before the first frame.
        initAnimations();
        hideAllViews();
        // Shows the bars without animation when asked. setFullscreen(true) clears FLAG_FULLSCREEN,
        // so the status bar is visible along with the controls.
        if (showControlsOnStart) {
            titleLayout.setVisibility(View.VISIBLE);
            controllerLayout.setVisibility(View.VISIBLE);
            lockGroup.setVisibility(View.VISIBLE);
            if (AppConfig.shareButtonShown) {
                shareButton.setVisibility(View.VISIBLE);
            }
            setFullscreen(true);
        } else {
            titleLayout.setVisibility(View.GONE);
            controllerLayout.setVisibility(View.GONE);
            lockGroup.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
        // Needs the activity cached above to reach the AudioManager.
        initVolume();

        if (this.activity != null) {
            this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        return view;
    }

    /**
     * Fills detailInfo, scheduleInfo and endTime, which refreshTitleInfo, the favorite calls and
     * startPlayback all depend on, then registers this fragment with the favorite and remote-play
     * singletons.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        VedioBaseInfo baseInfo = player.getBaseInfo();
        String num = "";
        // For a plain program the schedule query runs up to the current server time. The title is
        // prefixed with the channel number when one exists, so number 12 and name News give
        // "[12]News".
        if (baseInfo instanceof VedioDetailInfo) {
            endTime = ServerTime.getDate();
            detailInfo = (VedioDetailInfo) baseInfo;
            if (baseInfo.getParent() != null) {
                num = baseInfo.getParent().getNumber();
            } else {
                num = ((VedioDetailInfo) baseInfo).getNumber();
            }
            if (num != null) {
                titleText.setText("[" + num + "]" + baseInfo.getName());
            } else {
                titleText.setText(baseInfo.getName());
            }
        } else if (baseInfo instanceof VedioScheduleInfo) {
            scheduleInfo = (VedioScheduleInfo) baseInfo;
            detailInfo = (VedioDetailInfo) baseInfo.getParent();
            endTime = scheduleInfo.getEndTime();
            if (baseInfo.getParent() != null) {
                num = baseInfo.getParent().getNumber();
            } else {
                num = ((VedioDetailInfo) baseInfo).getNumber();
            }
            if (num != null) {
                titleText.setText("[" + num + "]" + baseInfo.getName());
            } else {
                titleText.setText(baseInfo.getName());
            }
        }
        // Live-type programs start loading their schedule list here; other types fill the
        // description panel.
        refreshTitleInfo();
        FavoriteManager.getInstance().setOnFavoriteStateListener(this);
        // The favorite state is queried for the parent when there is one; the answer comes back
        // through onToggle.
        if (baseInfo.getParent() != null) {
            FavoriteManager.getInstance().queryFavorite((VedioDetailInfo) baseInfo.getParent());
        } else {
            FavoriteManager.getInstance().queryFavorite(detailInfo);
        }
        getPlayerController().setPlayListener(this);
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Syncs the play and pause buttons with the local player each time the fragment resumes;
     * states other than playing and paused leave them unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        PlayerState state = PlayerController.getInstance().getPlayerState();
        if (PlayerState.PLAYING == state) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        } else if (PlayerState.PAUSE == state) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When GestureController does not consume the event, lifting a finger toggles the bars, unless
     * a push is active. When it does consume it, the bars are shown and the volume bar is resynced
     * to the system volume: stream 7 of 15 on a bar of 150 gives 70. The event is always consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!GestureController.getInstance(activity).onTouch(event)) {
            if (!getPlayerController().isPlayRequested() && event.getAction() == MotionEvent.ACTION_UP) {
                toggleControls();
            }
        } else {
            showControls();
            volumeSeek.setProgress((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeSeek.getMax()) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            if (getPlayerController().isPlayRequested()) onSeekRequested(null);
        }
        return true;
    }

    /**
     * Empty hook; subclasses may override it.
     */
    public void onBitrateSelected(QualityLevel level) {

    }

    /**
     * Empty hook; subclasses may override it.
     */
    public void onBitrateChangeDone(QualityLevel bitrate) {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The timeout restarts before the animating check, so even an ignored tap keeps the bars
        // up.
        resetControllerTimeout();
        if (animating) return;
        // The play button swaps to the pause button, which also resumes the remote box when a push
        // is active.
        if (id == R.id.pc_play_btn) {
            showPauseButton(true);
        } else if (id == R.id.pc_pause_btn) {
            if (!getPlayerController().isPlayRequested()) {
                if (PlayerManager.getInstance().isBuffering()) {
                    return;
                }
            }
            // isPlayRequested表示远程推送，isBuffering表示本地缓冲缓冲loading
            if (getPlayerController().isPlayRequested() && loadingView.getVisibility() == View.VISIBLE) {
                return;
            }
            showPlayButton(true);
        } else if (id == R.id.pc_title_back_btn) {
            finishActivity();
        } else if (id == R.id.pc_title_favorite_btn) {
            // Favorites need a login. Otherwise STATE_FAVORITE is recorded, so the toggle runs
            // once login succeeds.
            if (ItvContext.isLogin()) {
                toggleFavorite();
            } else {
                loginStep = STATE_FAVORITE;
                showLoginDialog();
            }
        } else if (id == R.id.pc_push_back_btn) {
            onPushBackClick();
        } else if (id == R.id.pc_mid_menu_des_btn) {
            toggleDescription();
        } else if (id == R.id.pc_mid_menu_linkvod_btn) {
            toggleLinkVodList();
        } else if (id == R.id.pc_mid_menu_lock_btn) {
            onLockClick();
        } else if (id == R.id.pc_mid_menu_controls_lock_btn || id == R.id.pc_mid_menu_controls_btn) {
            checkLoginThenFavorite();
        } else if (id == R.id.pc_mid_menu_push_btn) {
            onPushMenuClick();
        } else if (id == R.id.pc_vol_btn) {
            onVolumeButtonClick();
        } else if (id == R.id.play_subtitle_btn) {
            onSubtitleClick();
        } else if (id == R.id.player_controller_guide) {
            guideView.setVisibility(View.GONE);
        } else if (id == R.id.player_share) {
            ((PlayerActivity) activity).showShareFragment();
        } else if (id == R.id.pc_speed_test_btn) {
            ((PlayerActivity) activity).showSpeedTestFragment();
        } else if (id == R.id.add_vol_push) {
            // The remote volume buttons act only while a push is active; otherwise the tap does
            // nothing.
            if (getPlayerController().isPlayRequested()) {
                pushVolumeUp();
            }
        } else if (id == R.id.sub_vol_push) {
            if (getPlayerController().isPlayRequested()) {
                pushVolumeDown();
            }
        } else if (id == R.id.bt_bitrate_abs) {
            showBitrateMenu();
        } else if (id == R.id.bt_bitrate_low) {
            player.selectTrack(QualityLevel.Bitrate0, PlayerManager.getInstance().getPosition());
            AppPreferences.getInstance(getActivity()).putInt("bitrate_sp", QualityLevel.Bitrate0.getValue());
            updateBitrateIcon(QualityLevel.Bitrate0);
            dismissBitrateMenu();
        } else if (id == R.id.bt_bitrate_medium) {
            player.selectTrack(QualityLevel.Bitrate1, PlayerManager.getInstance().getPosition());
            AppPreferences.getInstance(getActivity()).putInt("bitrate_sp", QualityLevel.Bitrate1.getValue());
            updateBitrateIcon(QualityLevel.Bitrate1);
            dismissBitrateMenu();
        } else if (id == R.id.bt_bitrate_high) {
            player.selectTrack(QualityLevel.Bitrate2, PlayerManager.getInstance().getPosition());
            AppPreferences.getInstance(getActivity()).putInt("bitrate_sp", QualityLevel.Bitrate2.getValue());
            updateBitrateIcon(QualityLevel.Bitrate2);
            dismissBitrateMenu();
        }
    }

    @Override
    public void onDestroy() {
        // Drops pending hide, volume and switch messages and the delayed runnable from
        // scheduleHideMessages, so none of them runs against a destroyed fragment.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Does nothing until onActivityCreated has set detailInfo. Live types reload the schedule
     * list, starting from the current schedule's start timestamp or from 0; other types fill the
     * description and mid title.
     */
    public void refreshTitleInfo() {
        if (detailInfo == null) {
            return;
        }
        switch (detailInfo.getType()) {
            case VIRTUAL_LIVE:
            case LIVE:
            case SCHEDULE:
                if (scheduleInfo != null) {
                    loadScheduleList(scheduleInfo.getStartTimestamp());
                } else {
                    loadScheduleList(0);
                }
                break;
            default:
                descText.setText(detailInfo.getDesc());
                midTitleText.setText(detailInfo.getName());
                break;
        }
    }

    @Override
    public void onProgressChanged(int progress, boolean fromUser) {
        resetControllerTimeout();
        if (fromUser) {
            if (getPlayerController().isPlayRequested()) onSeekRequested(progress);
        }
        touchActive = true;
    }

    @Override
    public void onBoxStop() {
        if (getPlayerController().isPlayRequested()) {
            showPlayButton(false);
        }
    }

    @Override
    public void onToggle(boolean favorite) {
        if (!AppConfig.favoritesEnabled) {
            return;
        }
        favoriteLoading.setVisibility(View.GONE);
        if (!favoriteButton.isShown()) {
            favoriteButton.setVisibility(View.VISIBLE);
        }
        favoriteButton.setTag(favorite);
        if (favorite) {
            favoriteButton.setBackgroundResource(R.drawable.play_fav_btn_selector);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.play_nofav_btn_selector);
        }
    }

    @Override
    public void onBuffering() {
        if (getPlayerController().isPlayRequested()) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onReady() {
    }

    @Override
    public void onPlay() {
        if (getPlayerController().isPlayRequested()) {
            showPauseButton(false);
        }
    }

    @Override
    public void onBoxPause() {
        if (getPlayerController().isPlayRequested()) {
            showPlayButton(false);
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onVolumeChange(int volume) {
    }

    @Override
    public void onPosition(int position, int start, int end) {
        String statusText = player.getPlayMode();
        String activity = "";
        if ("Playback".equals(statusText)) {
            activity = this.activity.getString(R.string.frag_play_back);
        } else if ("TimeShift".equals(statusText)) {
            activity = this.activity.getString(R.string.frag_time_shift);
        } else if ("Pause".equals(statusText)) {
            activity = this.activity.getString(R.string.frag_pause);
        }
        stateText.setText(activity);
    }

    /**
     * 远程推送 音量加
     */
    public void pushVolumeUp() {
        // The route depends on the connection type set by startPlayback: LOCAL sends a key over
        // the direct box connection, MQTT sends the key through the broker, and any other state,
        // such as NONE after a disconnect, only logs.
        if (getPlayerController().getState() == ConnectionType.LOCAL) {
            getPlayerController().sendKey(RemoteKeyCodes.KeyCode.VOLUME_UP);
        } else if (getPlayerController().getState() == ConnectionType.MQTT) {
            MqttClient.getInstance().send(getPlayerController().buildKeyParams(RemoteKeyCodes.KeyCode.VOLUME_UP), new MqttClient.MqttResponseListener() {
                @Override
                public void onTimeout() {
                    Log.e("itvapp.push", "push vol success");
                }

                @Override
                public void onCancel() {
                    Log.d("itvapp.push", "push vol success");
                }
            });
        } else {
            Log.e("itvapp.push", "push type error");
        }
    }

    /**
     * 远程推送 音量减
     */
    public void pushVolumeDown() {
        // Same routing as pushVolumeUp, with the volume-down key.
        if (getPlayerController().getState() == ConnectionType.LOCAL) {
            getPlayerController().sendKey(RemoteKeyCodes.KeyCode.VOLUME_DOWN);
        } else if (getPlayerController().getState() == ConnectionType.MQTT) {
            MqttClient.getInstance().send(getPlayerController().buildKeyParams(RemoteKeyCodes.KeyCode.VOLUME_DOWN), new MqttClient.MqttResponseListener() {
                @Override
                public void onTimeout() {
                    Log.e("itvapp.push", "push vol success");
                }

                @Override
                public void onCancel() {
                    Log.d("itvapp.push", "push vol success");
                }
            });
        } else {
            Log.e("itvapp.push", "error push type null");
        }
    }

    /**
     * After 6 seconds this removes any pending hide message, so the bars stay up until something
     * calls resetControllerTimeout again.
     */
    public void scheduleHideMessages() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeMessages(MSG_HIDE_CONTROLS);
            }
        }, 6000L);
    }

    private void bindChannelDetail(VedioDetailInfo detail) {
        // The image is loaded only for a non-blank URL; otherwise the image view keeps whatever it
        // had.
        detailViews.nameText.setText(detail.getName());
        if (!StringUtils.isBlank(detail.getImageUrl())) {
            Glide.with(this.activity).load(detail.getImageUrl()).into(detailViews.imageView);
        }
    }

    /**
     * The list view's old adapter is stopped before it is replaced, so only the new adapter keeps
     * refreshing. The adapter is given the loading, retry and no-data views so it can switch
     * between them itself.
     */
    private void loadScheduleList(int position) {
        final ItvLoadingView progressBar = scheduleList.findViewById(R.id.loading);
        final View retry = scheduleList.findViewById(R.id.retry);
        final View error = scheduleList.findViewById(R.id.no_data);
        final ListView listView = scheduleList.findViewById(R.id.list_view);
        if (listView.getAdapter() != null) {
            ((ScheduleAdapter) listView.getAdapter()).stopRefresh();
        }
        ScheduleAdapter adapter = new ScheduleAdapter(activity, progressBar, listView, retry, error, position);
        listView.setAdapter(adapter);
        // Scrolling the schedule restarts the auto-hide timer, so the bars do not vanish while the
        // user browses.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                resetControllerTimeout();
            }
        });
        // The schedule is loaded up to endTime, with results delivered into the adapter. The retry
        // button keeps the adapter in its tag, so a retry reloads into the list's current adapter.
        ScheduleDAO.load(detailInfo, endTime, adapter);
        retry.setTag(adapter);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleAdapter adapter = (ScheduleAdapter) v.getTag();
                ScheduleDAO.load(detailInfo, endTime, adapter);
            }
        });
    }

    private void bindVodDetail(VedioDetailInfo detail) {
        // Loads full details asynchronously. Only success updates the views; a failure leaves them
        // as they were.
        VedioDetailDAO.load(detail, new ICallback() {
            @Override
            public void success(Object value) {
                VedioDetailInfo detail = (VedioDetailInfo) value;
                detailViews.nameText.setText(detail.getName());
                // A field is overwritten when it is still empty or the new value is not blank, so
                // a blank later result never erases text already shown.
                if (detailViews.directorText.getText().equals("") || !StringUtils.isBlank(detail.getDirector())) {
                    detailViews.directorText
                            .setText(String.format(activity.getString(R.string.vod_director), detail.getDirector() == null ? "" : detail.getDirector()));
                }
                if (detailViews.actorText.getText().equals("") || !StringUtils.isBlank(detail.getActor())) {
                    detailViews.actorText.setText(String.format(activity.getString(R.string.vod_actor), detail.getActor() == null ? "" : detail.getActor()));
                }
                if (detailViews.languageText.getText().equals("") || !StringUtils.isBlank(detail.getLanguage())) {
                    detailViews.languageText
                            .setText(String.format(activity.getString(R.string.vod_language), detail.getLanguage() == null ? "" : detail.getLanguage()));
                }
                // The duration is formatted only when the length is positive; otherwise the label
                // shows an empty value.
                detailViews.durationText.setText(String.format(activity.getString(R.string.vod_duration), detail.getLength() > 0 ? formatDuration(detail.getLength()) : ""));
                if (!StringUtils.isBlank(detail.getImageUrl())) {
                    Glide.with(activity).load(detail.getImageUrl()).into(detailViews.imageView);
                }
            }

            @Override
            public void loading() {
            }

            @Override
            public void failure(Throwable e) {

            }

            @Override
            public void end() {
            }

            @Override
            public void start() {
            }
        });
    }

    /**
     * Any level other than the three known ones leaves the icon unchanged.
     */
    private void updateBitrateIcon(QualityLevel bitrate) {
        if (QualityLevel.Bitrate0 == bitrate) {
            bitrateAbsButton.setImageResource(R.drawable.eco_normal_bg);
        } else if (QualityLevel.Bitrate1 == bitrate) {
            bitrateAbsButton.setImageResource(R.drawable.sd_normal_bg);
        } else if (QualityLevel.Bitrate2 == bitrate) {
            bitrateAbsButton.setImageResource(R.drawable.hd_normal_bg);
        }
    }

    /**
     * Controller for pushing to the remote box, separate from the local player in the player
     * field.
     */
    public SmartManager getPlayerController() {
        return SmartManager.getInstance();
    }

    /**
     * Does nothing if the activity was never cached.
     */
    private void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    private void onLockClick() {
        // Assumes the host is a PlayerActivity. After the lock fragment is shown, the system bars
        // are dimmed and FLAG_FULLSCREEN is set.
        PlayerActivity activity = (PlayerActivity) this.activity;
        if (activity != null) {
            activity.showLockFragment();
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            setFullscreen(false);
        }
    }

    /**
     * Shows the mid menu if it was hidden, and closes it along with every other panel if it was
     * showing.
     */
    private void toggleMidMenu() {
        if (midMenuLayout.getVisibility() == View.VISIBLE) {
            hideAllViews();
        } else {
            hideAllViews();
            midMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a login, STATE_LOGIN is recorded and the login dialog opens; its success, like the
     * logged-in branch here, toggles the parental lock.
     */
    private void checkLoginThenFavorite() {
        if (!ItvContext.isLogin()) {
            loginStep = STATE_LOGIN;
            showLoginDialog();
        } else {
            toggleParentalLock();
        }
    }

    /**
     * startPlayback runs when a box is already connected or none has been discovered; in the
     * latter case startPlayback falls back to MQTT. When devices exist but none is connected,
     * connectStb asks for a password first.
     */
    private void onPushMenuClick() {
        hideAllViews();
        if (getPlayerController().isConnected()) {
            startPlayback();
        } else if (getPlayerController().getDeviceList().size() <= 0) {
            startPlayback();
        } else {
            connectStb();
        }
    }

    private void connectStb() {
        // The connection state is checked again after onConnected, since the callback alone does
        // not start a push; both the unconnected and the failure paths show the same toast.
        DialogFactory.showPasswordDialog(activity, new ConnectionHelper.ConnectCallback() {
            @Override
            public void onConnected() {
                if (getPlayerController().isConnected()) {
                    startPlayback();
                } else {
                    String message = activity.getString(R.string.stb_connect_error);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(Throwable e) {
                String message = activity.getString(R.string.stb_connect_error);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void stopPushPlayback() {
        // Mirrors the branch in startPlayback: with no direct link and no devices the stop goes
        // over MQTT, and pushAllowed is restored; otherwise the direct connection stops playback.
        if (!getPlayerController().isConnected() && getPlayerController().getDeviceList().size() <= 0) {
            MqttClient.getInstance().send(getPlayerController().buildStopParams(), null);
            pushAllowed = true;
        } else {
            getPlayerController().stopPlay();
        }
    }

    /**
     * Leaves push mode: the normal menu, seek area and volume bar come back, and the bitrate popup
     * closes. The remote stop then takes the same route as startPlayback used, and finally local
     * playback resumes from seekOffset.
     */
    private void onPushBackClick() {
        linkVodButton.setVisibility(View.VISIBLE);
        pushBackButton.setVisibility(View.GONE);
        pushButton.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
        pushTypeImage.setImageDrawable(null);
        pushTypeImage.setVisibility(View.GONE);
        desButton.setEnabled(true);
        speedTestButton.setEnabled(true);
        dismissBitrateMenu();
        ((View) endTimeText.getParent()).setVisibility(View.VISIBLE);
        ((View) playButton.getParent()).setVisibility(View.VISIBLE);
        ((View) linkVodButton.getParent()).setVisibility(View.VISIBLE);
        volumeSeek.setVisibility(View.VISIBLE);
        pushVolLayout.setVisibility(View.GONE);

        if (!getPlayerController().isConnected() && getPlayerController().getDeviceList().size() <= 0) {
            MqttClient.getInstance().send(getPlayerController().buildStopParams(), null);
            pushAllowed = true;
        } else {
            getPlayerController().stopPlay();
        }
        // Clears isPlayRequested and restarts the local player, so later box callbacks are
        // ignored.
        playFromLastPosition();
    }

    /**
     * Every other panel closes before the subtitle list opens.
     */
    private void onSubtitleClick() {
        hideAllViews();
        subtitleList.setVisibility(View.VISIBLE);
    }

    /**
     * A second tap closes the volume bar and every other panel; otherwise the other panels close
     * and the bar opens, whether or not a push is active.
     */
    private void onVolumeButtonClick() {
        if (volumeSeek.getVisibility() == View.VISIBLE) {
            hideAllViews();
        } else {
            hideAllViews();
            if (getPlayerController().isPlayRequested()) {
                volumeSeek.setVisibility(View.VISIBLE);
            } else {
                volumeSeek.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The title layout alone stands for the whole set of bars, since both animation listeners
     * change it together with the others.
     */
    public boolean isControlsVisible() {
        return titleLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 初始化动画
     */
    private void initAnimations() {
        // Only the top animations have listeners. The bottom animations run alongside them, and
        // the top listeners set visibility for both bars.
        bottomInAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_out);

        topInAnim = AnimationUtils.loadAnimation(activity, R.anim.top_in);
        topOutAnim = AnimationUtils.loadAnimation(activity, R.anim.top_out);
        topInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Blocks clicks and toggles until the animation ends.
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                titleLayout.setVisibility(View.VISIBLE);
                controllerLayout.setVisibility(View.VISIBLE);
                lockGroup.setVisibility(View.VISIBLE);
                if (AppConfig.shareButtonShown) {
                    shareButton.setVisibility(View.VISIBLE);
                }
                // The guide shows once, on the first appearance of the bars, and then the
                // preference is cleared. Its channel hint is shown for live types, but not while a
                // schedule is being played back.
                if (guideView != null && AppPreferences.getInstance(getActivity()).getBoolean("play_guide", true)) {
                    if (detailInfo != null && (detailInfo.getType() == ProgramKind.LIVE || detailInfo.getType() == ProgramKind.VIRTUAL_LIVE)) {
                        guideView.findViewById(R.id.play_guide_channel_txt).setVisibility(View.VISIBLE);
                        if (player.getBaseInfo() instanceof VedioScheduleInfo && ((VedioScheduleInfo) player.getBaseInfo()).isPlayback()) {
                            guideView.findViewById(R.id.play_guide_channel_txt).setVisibility(View.GONE);
                        }
                    }
                    guideView.setVisibility(View.VISIBLE);
                    AppPreferences.getInstance(getActivity()).putBoolean("play_guide", false);
                }
                animating = false;
            }
        });
        topOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Hides the bars only when the out animation finishes, so they stay visible while
            // sliding away.
            @Override
            public void onAnimationEnd(Animation animation) {
                titleLayout.setVisibility(View.GONE);
                controllerLayout.setVisibility(View.GONE);
                lockGroup.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if (guideView != null) guideView.setVisibility(View.GONE);
                animating = false;
            }
        });
    }

    /**
     * 初始化声音
     */
    private void initVolume() {
        // The bar's range is ten times the stream maximum. With a stream maximum of 15 and volume
        // 6, the max is 150 and the progress 60, using integer division.
        volumeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.vol_progress_bg));
        volumeSeek.setThumb(getResources().getDrawable(R.drawable.vol_thumb_selector));
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 10;
        volumeSeek.setMax(maxVolume);
        volumeSeek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeSeek.getMax()
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeek.setOnProgressListener(this);
    }

    /**
     * 显示登录Dialog
     */
    private void showLoginDialog() {
        // Success runs the action recorded in loginStep. On failure an error dialog appears, and
        // cancelling it reopens the login dialog while confirming just closes it.
        DialogFactory.createChoiceDialog(activity, new LoginDialog.LoginCallback() {
            @Override
            public void onSuccess() {
                switch (loginStep) {
                    case STATE_FAVORITE:
                        toggleFavorite();
                        break;
                    case STATE_LOGIN:
                        toggleParentalLock();
                        break;
                }
            }

            @Override
            public void failure(Throwable e) {
                DialogFactory.showLoginFailure(activity, e.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        showLoginDialog();
                    }
                });
            }
        }, false).show();
    }

    /**
     * With the parental feature off, only a tip is shown. The target is the parent for
     * LINK_VOD_CHILD and SCHEDULE programs. A locked program is unlocked at once with no password.
     * Locking needs the user password in a notice dialog, kept in the dialog field so cancelDialog
     * can close it.
     */
    private void toggleParentalLock() {
        String message;
        if (!AppPreferences.getInstance(activity).isParentalEnabled()) {
            String tips = activity.getString(R.string.use_parental_tip);
            Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
            return;
        }
        VedioDetailInfo info = detailInfo;
        if (info.getType() == ProgramKind.LINK_VOD_CHILD || detailInfo.getType() == ProgramKind.SCHEDULE) {
            info = (VedioDetailInfo) detailInfo.getParent();
        }
        if (AppPreferences.getInstance(activity).isParentalLocked(info)) {
            AppPreferences.getInstance(activity).revokeParental(info.getId());
            message = activity.getString(R.string.parental_unlocked_toast);
            updateParentalLockView(info);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else {
            dialog = DialogFactory.createNoticeDialog(activity, new ConfirmDialog.ButtonListener() {
                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    // The dialog is cast to PasswordDialog. A blank entry and a wrong entry each
                    // get their own toast and leave the dialog open; only a match cancels it.
                    PasswordDialog dlg = (PasswordDialog) dialog;
                    String password = dlg.getPassword();
                    String userPd = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
                    if (StringUtils.isBlank(password)) {
                        String message = activity.getString(R.string.password_not_null);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    } else if (userPd.equals(password)) {
                        dialog.cancel();
                        AppPreferences parental = AppPreferences.getInstance(activity);
                        // The lock state is read again here because it may have changed while the
                        // dialog was open; the action flips whatever it finds.
                        VedioDetailInfo info = detailInfo;
                        if (info.getType() == ProgramKind.LINK_VOD_CHILD || detailInfo.getType() == ProgramKind.SCHEDULE) {
                            info = (VedioDetailInfo) detailInfo.getParent();
                        }
                        String id = info.getId();
                        String message;
                        if (parental.isParentalLocked(info)) {
                            parental.revokeParental(id);
                            message = activity.getString(R.string.parental_unlocked_toast);
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        } else {
                            parental.allowParental(id);
                            message = activity.getString(R.string.parental_locked_toast);
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                        updateParentalLockView(info);
                    } else {
                        String message = activity.getString(R.string.password_check_error);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancel(ConfirmDialog dialog) {
                    dialog.cancel();
                }
            });
            message = activity.getString(R.string.parental_lock_tips);
            dialog.setContentText(message);
            dialog.show();
        }
    }

    /**
     * Exactly one of the two parental buttons is visible: the locked icon when the program is
     * locked, otherwise the plain one.
     */
    private void updateParentalLockView(VedioDetailInfo info) {
        if (AppPreferences.getInstance(activity).isParentalLocked(info)) {
            lockControlsButton.setVisibility(View.VISIBLE);
            controlsButton.setVisibility(View.GONE);
        } else {
            lockControlsButton.setVisibility(View.GONE);
            controlsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Earlier hide messages are always removed. A new one is queued only when nothing is being
     * pushed, so during a push the bars stay up.
     */
    private void resetControllerTimeout() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        if (!getPlayerController().isPlayRequested()) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_TIMEOUT_MS);
        }
    }

    /**
     * Takes a length in seconds. From 3600 up it prints hours, minutes and seconds, so 3725 gives
     * 62 minutes, hence 1 hour, 2 minutes and 5 seconds, and "01:02:05". Below that it prints
     * minutes and seconds, so 125 gives "02:05".
     */
    private String formatDuration(int loadTime) {
        String dateTimeString = null;
        if (loadTime >= 3600) {
            int minutes = loadTime / 60;
            int hours = minutes / 60;

            int minute = minutes % 60;
            int second = loadTime % 60;

            dateTimeString = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minute, second);
        } else {
            int minute = loadTime / 60;
            int second = loadTime % 60;
            dateTimeString = String.format(Locale.ENGLISH, "%02d:%02d", minute, second);
        }
        return dateTimeString;
    }

    @Override
    public void onDisconnect() {
        if (!getPlayerController().isPlayRequested()) {
            return;
        }
        getPlayerController().setState(ConnectionType.NONE);
        showDisconnectDialog();
    }

    @Override
    public void onContentComplete() {
        if (!getPlayerController().isPlayRequested()) {
            return;
        }
        getPlayerController().setState(ConnectionType.NONE);
        showDisconnectDialog();
    }

    /**
     * isPlayRequested is cleared first, so box callbacks that arrive while the dialog is open are
     * ignored. The dialog cannot be dismissed by back or an outside tap: confirm resumes local
     * playback from seekOffset, cancel finishes the activity.
     */
    private void showDisconnectDialog() {
        getPlayerController().setPlayRequested(false);
        String message = activity.getString(R.string.push_disconnect_title);
        String content = activity.getString(R.string.push_disconnect_content);
        String ok = activity.getString(R.string.push_disconnect_ok);
        String cancel = activity.getString(R.string.push_disconnect_cancel);
        dialog = DialogFactory.createConfirmDialog(activity, new ConfirmDialog.ButtonListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.cancel();
                playFromLastPosition();
            }

            @Override
            public void onCancel(ConfirmDialog dialog) {
                dialog.cancel();
                if (activity != null) activity.finish();
            }
        });
        dialog.setTitleText(message);
        dialog.setContentText(content);
        dialog.setOkText(ok);
        dialog.setCancelText(cancel);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Attached to all seek bars. It returns false so each bar still handles the event itself.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetControllerTimeout();
            // touchActive is set only by onProgressChanged. The system volume is applied once, on
            // release after the user dragged the bar, not on every move.
            if (MotionEvent.ACTION_UP == event.getAction() && touchActive) {
                touchActive = false;
                setVolumeLevel(null);
            }
            return false;
        }
    };

    public void increaseVolume() {
        // During a push this sends a remote volume-up key instead. Otherwise it raises the local
        // volume by one stream step: a bar max of 150 and a stream max of 15 add 10 to the
        // progress, which setVolumeLevel turns into a stream index.
        if (getPlayerController().isPlayRequested()) {
            pushVolumeUp();
            return;
        }
        showControls();
        setVolumeLevel(volumeSeek.getProgress() + volumeSeek.getMax() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    public void toggleDescription() {
        // Every panel closes first. Then live, virtual live and schedule programs get the schedule
        // list, and all other types get the description layout.
        hideAllViews();
        ProgramKind type = detailInfo.getType();
        switch (type) {
            case VIRTUAL_LIVE:
            case LIVE:
            case SCHEDULE:
                desLayout.setVisibility(View.GONE);
                if (scheduleList.getVisibility() == View.VISIBLE) {
                    scheduleList.setVisibility(View.GONE);
                } else {
                    scheduleList.setVisibility(View.VISIBLE);
                }
                break;

            default:
                if (desLayout.getVisibility() == View.VISIBLE) {
                    desLayout.setVisibility(View.GONE);
                } else {
                    desLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * A null level means the bar's current progress. The level becomes a stream index by integer
     * division: progress 65 on a max of 150 with a stream max of 15 gives 6. The bar is then reset
     * from the real stream volume to 60, so it snaps to a whole stream step.
     */
    private void setVolumeLevel(Integer level) {
        if (level == null) {
            level = volumeSeek.getProgress();
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                level * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / volumeSeek.getMax(), 0);
        volumeSeek.setProgress((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeSeek.getMax())
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * 手势
     */
    private void onSeekRequested(Integer progress) {
        // A null progress falls back to the volume bar's position. During a push, switchPending is
        // raised and cleared 800 ms later by message 1002.
        if (progress == null) {
            progress = volumeSeek.getProgress();
        }
        if (getPlayerController().isPlayRequested()) {
            switchPending = true;
            handler.sendEmptyMessageDelayed(1002, 800L);
        }
    }

    public void decreaseVolume() {
        // During a push this sends a remote volume-down key instead. Otherwise it lowers the local
        // volume by one stream step, computed the same way as in increaseVolume.
        if (getPlayerController().isPlayRequested()) {
            pushVolumeDown();
            return;
        }
        showControls();
        setVolumeLevel(volumeSeek.getProgress() - volumeSeek.getMax() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * 播放按钮推送
     */
    private void startPlayback() {
        String seek = "";
        // The seek offset is the distance between elapsed time and position: 600 and 420 give
        // "180". Programs in the live category carry an offset only when a schedule is being
        // played back or time shift is on; otherwise they push "0". Every other category always
        // carries the offset.
        if (detailInfo.getType().category == ProgramKind.LIVE.category) {
            if (scheduleInfo != null && scheduleInfo.isPlayback()) {
                seek = String.valueOf(Math.abs(player.getElapsedTime() - player.getPosition()));
            } else if(timeShiftEnabled){
                seek = String.valueOf(Math.abs(player.getElapsedTime() - player.getPosition()));
            } else {
                seek = "0";
            }
        } else {
            seek = String.valueOf(Math.abs(player.getElapsedTime() - player.getPosition()));
        }
        String vodProgramId = detailInfo.getId();
        String scheduleId = "";
        String date = null;
        // A schedule push adds the schedule id and its start time in the underscore date format; a
        // plain program sends an empty id and a null date.
        if (scheduleInfo != null) {
            scheduleId = scheduleInfo.getId();
            date = DateFormats.underscoreDateFormat().format(scheduleInfo.getStartTime());
        }
        // A linked VOD pushes the child that is actually playing, not the parent entry.
        if (detailInfo.getType() == ProgramKind.LINK_VOD) {
            vodProgramId = player.getBaseInfo().getId();// 推送link子内容
        }
        if (player.getBaseInfo().getType() == ProgramKind.LINK_VOD_CHILD) {
            bindVodDetail((VedioDetailInfo) player.getBaseInfo());
        }
        // With no direct link and no discovered devices the push goes over MQTT, and pushAllowed
        // stays false until onPushBackClick or stopPushPlayback restores it. A timeout only shows
        // a toast, and only while the fragment is attached.
        if (!getPlayerController().isConnected() && getPlayerController().getDeviceList().size() <= 0) {
            pushAllowed = false;
            final String vodProgramId2 = vodProgramId;
            final String scheduleId2 = scheduleId;
            final String date2 = date;
            final String seek2 = seek;
            MqttClient.getInstance().send(getPlayerController().buildPlayParams(vodProgramId2, scheduleId2, date2, seek2), new MqttClient.MqttResponseListener() {
                @Override
                public void onTimeout() {
                    if (getActivity() != null) {
                        String message = activity.getString(R.string.no_stb);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancel() {
                    ((View) endTimeText.getParent()).setVisibility(View.GONE);
                    ((View) playButton.getParent()).setVisibility(View.GONE);
                    ((View) linkVodButton.getParent()).setVisibility(View.GONE);

                    getPlayerController().setState(ConnectionType.MQTT);
                    volumeSeek.setVisibility(View.GONE);
                    pushVolLayout.setVisibility(View.VISIBLE);
                    pushTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_push_global));
                    showPushControls();
                }
            });

        } else {
            // With a direct connection, the box plays at once and the state is LOCAL, which later
            // routes volume keys through sendKey.
            getPlayerController().play(vodProgramId, scheduleId, date, seek);
            pushVolLayout.setVisibility(View.VISIBLE);
            getPlayerController().setState(ConnectionType.LOCAL);
            pushTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_push_local));
            showPushControls();
        }
    }

    /**
     * 推送时停止本地播放并切换菜单按钮
     */
    private void showPushControls() {
        // Stops the local player first, which also sets isPlayRequested, and then swaps the menu
        // into push mode with the back button visible and the description and speed test disabled.
        stopPlayer();
        linkVodButton.setVisibility(View.GONE);
        pushBackButton.setVisibility(View.VISIBLE);
        pushButton.setVisibility(View.GONE);
        lockButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        desButton.setEnabled(false);
        speedTestButton.setEnabled(false);
        pushTypeImage.setVisibility(View.VISIBLE);
    }

    private void showControls() {
        // Also called by gesture and volume actions. It shows the bars with animation if hidden
        // and clears FLAG_FULLSCREEN. It reschedules message 1003 to hide the volume bar, and
        // returns early when the bar is already showing so the other panels stay as they are.
        boolean isPlayRequest = getPlayerController().isPlayRequested();
        if (activity != null) setFullscreen(true);
        if (titleLayout.getVisibility() != View.VISIBLE) {
            titleLayout.setVisibility(View.VISIBLE);
            controllerLayout.setVisibility(View.VISIBLE);
            titleLayout.startAnimation(topInAnim);
            controllerLayout.startAnimation(bottomInAnim);
        }
        handler.removeMessages(1003);
        handler.sendEmptyMessageDelayed(1003, CONTROLS_TIMEOUT_MS);
        if (volumeSeek.getVisibility() == View.VISIBLE) {
            return;
        }
        hideAllViews();
        // The local volume bar appears only when pushing is allowed and nothing is being pushed.
        // While pushAllowed is false, gestures and the bar are disabled as well.
        if (pushAllowed) {
            if (isPlayRequest) {
                volumeSeek.setVisibility(View.GONE);
            } else {
                volumeSeek.setVisibility(View.VISIBLE);
            }
        } else {
            volumeSeek.setVisibility(View.GONE);
        }
        if (pushAllowed) {
            GestureController.getInstance(activity).setGestureEnabled(true);
            volumeSeek.setEnabled(true);
            volumeSeek.setFocusable(true);
            volumeSeek.setFocusableInTouchMode(true);
        } else {
            GestureController.getInstance(activity).setGestureEnabled(false);
            volumeSeek.setEnabled(false);
            volumeSeek.setFocusable(false);
            volumeSeek.setFocusableInTouchMode(false);
        }
    }

    public void stopPlayer() {
        // The flag is raised first so callbacks arriving during the release are routed as remote.
        // The position listener is removed before the player is released, and the cover shows in
        // the video area.
        getPlayerController().setPlayRequested(true);
        player.getListeners().removeOnPositionListener(this);
        player.releasePlayer(activity, null, true);
        coverView.setVisibility(View.VISIBLE);
    }

    public void playFromLastPosition() {
        // Clears the push flag and resets the volume bar's max to the stream maximum, so progress
        // now maps one to one onto stream steps. The position listener is added again, and
        // playback restarts from seekOffset, using the schedule item when there is one.
        getPlayerController().setPlayRequested(false);
        volumeSeek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        player.getListeners().addOnPositionListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt("PLAY_POSITION", seekOffset);

        if (scheduleInfo != null) {
            player.play(activity, bundle, scheduleInfo, PlayReport.PlayType.SMARTPLAY);
        } else {
            player.play(activity, bundle, detailInfo, PlayReport.PlayType.SMARTPLAY);
        }
        coverView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Closes every side panel and the bitrate popup but leaves the title and controller bars as
     * they are.
     */
    public void hideAllViews() {
        desLayout.setVisibility(View.GONE);
        linkVodGrid.setVisibility(View.GONE);
        midMenuLayout.setVisibility(View.GONE);
        volumeSeek.setVisibility(View.GONE);
        subtitleList.setVisibility(View.GONE);
        scheduleList.setVisibility(View.GONE);
        dismissBitrateMenu();
    }

    public void dismissBitrateMenu() {
        if (bitratePopup != null) {
            bitratePopup.dismiss();
        }
    }

    /**
     * The popup is built once on the first call. Each call toggles it, and when opening, the
     * stored "bitrate_sp" level is highlighted and the popup is anchored below the bitrate button.
     */
    public void showBitrateMenu() {
        desLayout.setVisibility(View.GONE);
        volumeSeek.setVisibility(View.GONE);
        if (bitratePopup == null) {
            bitratePopup = new PopupWindow();
            View content = LayoutInflater.from(getContext()).inflate(R.layout.layout_select_bitrate_pop, (ViewGroup) midLayout, false);
            bitrateHighButton = content.findViewById(R.id.bt_bitrate_high);
            bitrateLowButton = content.findViewById(R.id.bt_bitrate_low);
            bitrateMediumButton = content.findViewById(R.id.bt_bitrate_medium);
            bitrateLowButton.setOnClickListener(this);
            bitrateMediumButton.setOnClickListener(this);
            bitrateHighButton.setOnClickListener(this);
            bitratePopup.setContentView(content);
            bitratePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            bitratePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (bitratePopup.isShowing()) {
            bitratePopup.dismiss();
        } else {
            int rate = AppPreferences.getInstance(getActivity()).getInt("bitrate_sp", QualityLevel.Bitrate0.getValue());
            if (rate == QualityLevel.Bitrate0.getValue()) {
                bitrateLowButton.setImageResource(R.drawable.eco_selected_bg);
                bitrateMediumButton.setImageResource(R.drawable.sd_normal_bg);
                bitrateHighButton.setImageResource(R.drawable.hd_normal_bg);
            } else if (rate == QualityLevel.Bitrate1.getValue()) {
                bitrateMediumButton.setImageResource(R.drawable.sd_selected_bg);
                bitrateLowButton.setImageResource(R.drawable.eco_normal_bg);
                bitrateHighButton.setImageResource(R.drawable.hd_normal_bg);
            } else if (rate == QualityLevel.Bitrate2.getValue()) {
                bitrateHighButton.setImageResource(R.drawable.hd_selected_bg);
                bitrateMediumButton.setImageResource(R.drawable.sd_normal_bg);
                bitrateLowButton.setImageResource(R.drawable.eco_normal_bg);
            }
            bitratePopup.showAsDropDown(bitrateAbsButton);
        }
    }

    /**
     * Ignored while an animation runs. Hiding sets FLAG_FULLSCREEN, dims the system bars and
     * starts the out animations, whose end hides the layouts. Showing makes the bars visible
     * before animating them in, restarts the timeout and clears FLAG_FULLSCREEN.
     */
    public void toggleControls() {
        if (animating) return;
        hideAllViews();
        if (isControlsVisible()) {
            if (activity != null) {
                setFullscreen(false);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            titleLayout.startAnimation(topOutAnim);
            controllerLayout.startAnimation(bottomOutAnim);
        } else {
            resetControllerTimeout();
            titleLayout.setVisibility(View.VISIBLE);
            controllerLayout.setVisibility(View.VISIBLE);
            titleLayout.startAnimation(topInAnim);
            controllerLayout.startAnimation(bottomInAnim);
            if (activity != null) setFullscreen(true);
        }
    }

    @Override
    public void onProgress(int minValue, int max, int progress) {
        if (!getPlayerController().isPlayRequested()) return;
        seekOffset = Math.abs(max - minValue);
        onPosition(progress, minValue, max);
    }

    public void toggleFavorite() {
        // Schedule items and linked children are favorited through their parent program.
        if (!AppConfig.favoritesEnabled) return;
        VedioDetailInfo info;
        ProgramKind type = detailInfo.getType();
        if (type == ProgramKind.SCHEDULE || type == ProgramKind.LINK_VOD_CHILD) {
            info = (VedioDetailInfo) detailInfo.getParent();
        } else {
            info = detailInfo;
        }
        // The tag is the Boolean last stored by onToggle.
        Boolean favorite = (Boolean) favoriteButton.getTag();
        // No tag means onToggle has not answered yet, so the tap is ignored.
        if (favorite == null) return;
        // The button is swapped for a spinner until onToggle reports the new state.
        favoriteButton.setVisibility(View.GONE);
        favoriteLoading.setVisibility(View.VISIBLE);
        if (favorite) {
            FavoriteManager.getInstance().removeFavorite(info);
        } else {
            FavoriteManager.getInstance().addFavorite(info);
        }
    }

    /**
     * Returns early if the play button is already shown, so a repeated event sends no second
     * pause. A pause goes to the box only for a user tap during a push; box callbacks pass false.
     */
    public void showPlayButton(boolean userRequest) {
        if (playButton.getVisibility() == View.VISIBLE) {
            return;
        }
        hideAllViews();
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        if (getPlayerController().isPlayRequested() && userRequest) {
            getPlayerController().pause();
        }
    }

    /**
     * Mirror of showPlayButton: the box is resumed only for a user tap during a push.
     */
    public void showPauseButton(boolean userRequest) {
        if (pauseButton.getVisibility() == View.VISIBLE) {
            return;
        }
        hideAllViews();
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        if (getPlayerController().isPlayRequested() && userRequest) {
            getPlayerController().resume();
        }
    }

    /**
     * Other panels close only when the grid is about to open, so closing it leaves the rest
     * untouched.
     */
    public void toggleLinkVodList() {
        if (linkVodGrid.getVisibility() != View.VISIBLE) {
            hideAllViews();
        }
        if (linkVodGrid.getVisibility() == View.VISIBLE) {
            linkVodGrid.setVisibility(View.GONE);
        } else {
            linkVodGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the schedule adapter's refresh if a list exists, and always clears the push flag, so
     * later box callbacks are ignored.
     */
    public void clearScheduleAdapter() {
        if (scheduleList != null) {
            ListView listView = scheduleList.findViewById(R.id.list_view);
            ScheduleAdapter adapter = (ScheduleAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.stopRefresh();
            }
        }
        getPlayerController().setPlayRequested(false);
    }

    /**
     * true clears FLAG_FULLSCREEN, so the status bar shows with the controls; false sets it while
     * the bars are hidden. A cached activity is required.
     */
    public void setFullscreen(boolean fullscreen) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (fullscreen) {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attrs);
        } else {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
        }
    }

    public void cancelDialog() {
        // Closes whichever parental or disconnect dialog was created last, if it is still showing.
        Dialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing()) {
            this.dialog.cancel();
        }
    }

    @Override
    public void onPlayError() {
        Log.e("itvapp", "STB disconnect");
    }

    /**
     * The director, actor, language and duration views are set only for VOD and LINK_VOD; channel
     * types fill just the name and the image.
     */
    public class DetailViews {
        public TextView nameText;
        public TextView directorText;
        public TextView actorText;
        public TextView languageText;
        public TextView durationText;
        public ImageView imageView;
    }
}
