/*
 * Launch screen that reads manifest and stored settings, applies the saved language, plays a
 * startup advert with a countdown and asks for permissions before it starts the SDK and login. Two
 * flows must both finish before it leaves: the handler counts the advert down to -1, and the login
 * or login-node callbacks set loginSuccess or loginReady. Whichever finishes last calls
 * navigateNext, which checks those flags and opens MultiNodeActivity, the license page or
 * MainActivity. onCreate fixes the order: metadata, language, views, advert, stored overrides,
 * error codes, then permissions and login.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ad.loader.AdInfo;
import app.config.AppConfig;
import app.crypto.TripleDesCrypto;
import app.device.DeviceUtils;
import app.device.NetworkUtils;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.itv.core.ItvFramework;
import app.launcher.data.AdvertManager;
import app.launcher.data.AppPreferences;
import app.launcher.data.DeviceInfo2;
import app.launcher.data.DialogFactory;
import app.launcher.data.DownloadCache;
import app.launcher.data.LoginNodeManager;
import app.launcher.data.TextUtils2;
import app.model.RemoteKeyCodes;
import app.player.HlsPlayer;
import app.player.MultiPlayer;
import app.player.core.Player2;
import app.player.core.PlayerSet;
import app.task.PooledTask;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.epg.GlobalizationRetrofitRequest;
import cn.drarito.mobile.tv.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SplashActivity extends FragmentActivity implements LoginNodeManager.LoginNodeCallback, SurfaceHolder.Callback {
    public final String logTag = "itvapp.allnode";
    public String userName;
    public String password;
    /**
     * Set by onLoginNodesLoaded.
     */
    public List<LoginNode> loginNodes;
    /**
     * Set through setLoginSuccess by LoginCallback. On the paths that don't use the first login
     * center, navigateNext refuses to leave until it is true.
     */
    public boolean loginSuccess = false;
    public boolean exiting = false;
    /**
     * True once login nodes have loaded, and reset by failure. Together with loginSuccess it also
     * decides whether a click on the advert may skip it.
     */
    public boolean loginReady = false;

    public SurfaceHolder advertSurfaceHolder;
    public LinearLayout advert_ll;
    public TextView splash_tv_time;
    public ImageView ad_pic;
    public SurfaceView ad_video;

    /**
     * Cached file for a type-20 advert. It is only read in surfaceCreated, once the video surface
     * exists.
     */
    public File advertFile;
    public MediaPlayer advertPlayer;

    public LoginDialog loginDialog;

    /**
     * Read from the isfirstlogin preference in startLoginFlow. In navigateNext it selects
     * MultiNodeActivity. LoginCallback writes that preference as false after a login-center
     * success.
     */
    public boolean firstLogin = false;
    /**
     * Tags for which cancelling a failure dialog does not retry login: failure returns early, and
     * LoginDialogCallback shows the agreement dialog instead.
     */
    public List<String> errorCodes;

    // 启动屏的广告
    public final int MSG_SKIP = 1;
    public final int MSG_COUNTDOWN = 2;
    /**
     * Seconds left on the advert. -1 means the advert is over, which LoginCallback and
     * onLoginNodesLoaded test before they navigate. loadAdvert and onPrepared overwrite the
     * default of 5.
     */
    public int countdown = 5;

    /**
     * Runs the advert countdown on the main thread. Each tick shows the current value, decrements
     * it and schedules the next tick one second later, until the value reaches -1. For example, a
     * countdown of 2 shows 2, 1, 0; the tick that shows 0 leaves -1, clears the text and calls
     * navigateNext.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SKIP:
                    // Dropping queued ticks and forcing -1 stops the timer. Login callbacks that
                    // arrive later then see the advert as finished.
                    removeCallbacksAndMessages(null);
                    countdown = -1;
                    if (advertPlayer != null) {
                        advertPlayer.pause();
                    }
                    navigateNext();
                    break;
                case MSG_COUNTDOWN:
                    // Removing any queued tick first keeps a single one-second chain even if
                    // MSG_COUNTDOWN is sent more than once.
                    removeMessages(MSG_COUNTDOWN);
                    splash_tv_time.setText(String.valueOf(countdown--));
                    if (countdown == -1) {
                        splash_tv_time.setText("");
                        navigateNext();
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Asks for the listed runtime permissions only while the request_permission preference is
     * true. Making a request sets it false, so later launches skip straight to startLoginFlow.
     * When everything is already granted, login starts at once; otherwise it starts from
     * onRequestPermissionsResult with code 1006.
     */
    private void requestPermissions(Activity context) {
        AppConfig.permissionRequestEnabled =  AppPreferences
                .getInstance(context).getBoolean("request_permission"
                        , true);
        if (!AppConfig.permissionRequestEnabled) {
            startLoginFlow();
            return;
        }

        // A set, so each missing permission appears only once in the request array.
        Set<String> requestPermissions = new HashSet<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }

        if (requestPermissions.size() > 0) {// 申请
            ActivityCompat.requestPermissions(context,
                    requestPermissions.toArray(new String[0]),
                    1006);
            // Cleared right after asking, so a permission the user denies is not asked for again
            // on later launches.
            AppPreferences.getInstance(context).putBoolean("request_permission", false);
        }else {
            startLoginFlow();
        }
    }

    /**
     * Fetches the globalization texts, sending the stored global_version, and only when a network
     * is available. Only a reply with a non-empty GlobalCode object is used: it is written to the
     * cache and its GlobalVersion is stored, both on a pooled thread. Otherwise the cache and the
     * version stay as they were.
     */
    private void requestGlobalization() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new GlobalizationRetrofitRequest(AppPreferences
                    .getInstance(this).getString("global_version", null))
                    .request(new IRequest.RequestCallback() {
                        @Override
                        public void success(IRequest request) {
                            if (request instanceof GlobalizationRetrofitRequest) {
                                final JSONObject globalization = ((GlobalizationRetrofitRequest) request).getGlobalization();
                                JSONObject globalCode = globalization.getJSONObject("GlobalCode");
                                if (globalCode != null && globalCode.size() > 0) {
                                    PooledTask.getThreadPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            Globalization.getInstance().writeGlobalization2Cache(SplashActivity.this, globalization.toString());
                                            String version = globalization.getString("GlobalVersion");
                                            AppPreferences.getInstance(SplashActivity.this)
                                                    .putString("global_version", version);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void failure(IRequest request, Throwable e) {
                            System.out.println();
                        }
                    });
        }
    }

    /**
     * Copies the application's manifest meta-data into AppConfig. Each flag changes only when its
     * key exists, and becomes true only for the exact value "on"; a missing key keeps the
     * AppConfig default. A missing domain_user_center is caught and logged.
     */
    private void loadMetaData() {
        try {
            Bundle bundle = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            try {
                AppConfig.loginCenterDomain = bundle.get("domain_user_center").toString();
            } catch (Exception e) {
                Log.d("itvapp", "there is not user center domain at manifest.xml");
            }

            AppConfig.loginDomain = bundle.get("domain").toString();
            if (bundle.get("smartplay_onoff") != null) AppConfig.smartPlayEnabled = bundle.get("smartplay_onoff").toString().equals("on");
            if (bundle.get("parental_onoff") != null) AppConfig.parentalControlEnabled = bundle.get("parental_onoff").equals("on");
            if (bundle.get("changepassword_onoff") != null) AppConfig.changePasswordEnabled = bundle.get("changepassword_onoff").toString().equals("on");
            if (bundle.get("support_chinese") != null) AppConfig.chineseSupported = bundle.get("support_chinese").toString().equals("on");
            if (bundle.get("support_thailand") != null) AppConfig.thaiSupported = bundle.get("support_thailand").toString().equals("on");
            if (bundle.get("about_display") != null) AppConfig.aboutShown = bundle.get("about_display").toString().equals("on");
            if (bundle.get("community_display") != null) AppConfig.communityShown = bundle.get("community_display").toString().equals("on");
            if (bundle.get("support_favorite") != null) AppConfig.favoritesEnabled = bundle.get("support_favorite").toString().equals("on");
            if (bundle.get("oid_default") != null) AppConfig.defaultOid = bundle.get("oid_default").toString();
            if (bundle.get("remote_control_onoff") != null) AppConfig.remoteControlEnabled = bundle.get("remote_control_onoff").toString().equals("on");
            if (bundle.get("baidu_voice") != null) AppConfig.baiduVoiceEnabled = bundle.get("baidu_voice").toString().equals("on");
            // language config
            if (bundle.get("language_choose") != null) AppConfig.languageChoiceEnabled = bundle.get("language_choose").toString().equals("on");
            // This only seeds loginCenterEnabled. onCreate may then override it from the
            // login_center_onoff preference.
            if (bundle.get("user_center") != null) AppConfig.loginCenterEnabled = bundle.get("user_center").toString().equals("on");
            if (bundle.get("remote_control_new") != null) AppConfig.newRemoteControl = bundle.get("remote_control_new").toString().equals("on");
            if (bundle.get("prohibit_remote_control") != null) AppConfig.remoteControlProhibited = bundle.get("prohibit_remote_control").toString().equals("on");
            if (bundle.get("remote_control_mouse") != null) AppConfig.remoteMouseEnabled = bundle.get("remote_control_mouse").toString().equals("on");
            if (bundle.get("remote_control_shutdown") != null) AppConfig.remoteShutdownEnabled = bundle.get("remote_control_shutdown").toString().equals("on");
            if (true) {
                // playerStatsShown comes from the TEST_DISPLAY preference, not from the manifest,
                // and defaults to false.
                AppConfig.playerStatsShown = AppPreferences.getInstance(this)
                        .getBoolean("TEST_DISPLAY", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills the same list, so repeated calls never duplicate entries, and anyone already holding
     * the list reference sees the new contents.
     */
    private void initErrorCodes() {
        if (errorCodes == null) {
            errorCodes = new ArrayList<>();
        } else {
            errorCodes.clear();
        }
        errorCodes.add("311002");
        errorCodes.add("302039");
        errorCodes.add("302018");
        errorCodes.add("302013");
        errorCodes.add("302014");
        errorCodes.add("302015");
        errorCodes.add("302016");
        errorCodes.add("302017");
    }

    /**
     * Initialises ItvFramework with the given API host and device id, and a player set that
     * supplies HLS and multicast players but no third player. The calls after init set two retries
     * and turn off logging, keep-alive and cache. Every login path calls this. The mpt path calls
     * it twice, because loginAnonymously repeats it with loginDomain and no device id.
     */
    private void initSdk(String apiHost, String mac, Activity context) {
        ItvFramework.init(context.getApplicationContext(),
                mac,
                "3",
                "2",
                apiHost,
                new PlayerSet() {
                    @Override
                    public Player2 getHlsPlayer() {
                        return new HlsPlayer();
                    }

                    @Override
                    public Player2 getMulticastPlayer() {
                        return new MultiPlayer();
                    }

                    @Override
                    public Player2 getThirdPlayer() {
                        return null;
                    }
                });
        ItvFramework.setRetryCount(2);
        ItvFramework.setEnableLog(false);
        ItvFramework.setKeepAlive(false);
        ItvFramework.setDeviceType(DeviceInfo2.getDeviceType());
        ItvFramework.setEnableCache(false);
        ItvFramework.setThreadCount(0);
    }

    // 显示登录对话框，成功后启动应用
    private void showAgreement() {
        // Shows the choice dialog. On success, unless the activity is exiting, it opens the
        // license page (WebFrameActivity, action 3) when a LICENSE_URL parameter exists and
        // declare_show is still true. Otherwise it opens MainActivity, and in both cases it
        // finishes. On failure, cancelling the error dialog reopens this dialog, so the user loops
        // here until success or exit.
        DialogFactory.createChoiceDialog(this, new LoginDialog.LoginCallback() {
            @Override
            public void onSuccess() {
                // A success that arrives after the back key has set exiting opens nothing.
                if (exiting) {
                    return;
                }
                // LICENSE_URL 用户协议
                boolean declareShow = AppPreferences
                        .getInstance(SplashActivity.this)
                        .getBoolean("declare_show", true);
                if (!TextUtils2.isBlank(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL"))
                        && declareShow) {
                    Intent intent = new Intent(SplashActivity.this, WebFrameActivity.class);
                    intent.putExtra("action", 3);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                finish();
            }

            @Override
            public void failure(Throwable e) {
                DialogFactory.showLoginFailure(SplashActivity.this, e.getMessage(),
                        new DialogFactory.ConfirmListener() {
                            @Override
                            public void onConfirm(ConfirmDialog dialog) {

                            }

                            @Override
                            public void onCancel(ConfirmDialog dialog) {
                                showAgreement();
                            }
                        });
            }
        }, true).show();
    }

    /**
     * Re-initialises the SDK on loginDomain with no device id, then logs in as ANONYMOUS with no
     * password.
     */
    private void loginAnonymously() {
        initSdk(AppConfig.loginDomain, null, this);
        login("ANONYMOUS", null, SplashActivity.this);
    }

    /**
     * Applies the saved language preference to the resources; when no language is saved, nothing
     * changes. With language choice off it forces Chinese, or English if that update throws.
     * Otherwise it looks for a plain locale (no country, no script) that matches the saved code:
     * en always, th and zh only when their support flags are on. For example, a saved "th" with
     * thaiSupported false leaves the locale unchanged.
     */
    public void applyLanguage() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        String currentLanguage = AppPreferences.getInstance(this).getString("language", "");
        if (!TextUtils2.isBlank(currentLanguage)) {
            Configuration config = getResources().getConfiguration();
            AppConfig.currentLanguage = currentLanguage;
            if (!AppConfig.languageChoiceEnabled) {
                try {
                    config.locale = new Locale("zh");
                    getBaseContext().getResources().updateConfiguration(config, dm);
                } catch (Exception e) {
                    config.locale = new Locale("en");
                    getBaseContext().getResources().updateConfiguration(config, dm);
                }
                ItvFramework.setLanguage(config.locale.getLanguage());
                return;
            }
            Locale[] locales = Locale.getAvailableLocales();
            // Later matches overwrite earlier ones, so the last matching plain locale in the list
            // is the one used.
            for (Locale localTarget : locales) {
                String language = localTarget.getLanguage();
                String country = localTarget.getCountry();
                // 属于语言列表中的国家应该是空的对于简体中文和英文
                if (TextUtils2.isBlank(country) && TextUtils2.isBlank(localTarget.getScript())) {
                    // 英文
                    if ("en".equals(language) && AppConfig.currentLanguage.equals(language)) {
                        config.locale = localTarget;
                        // 设置泰语
                    } else if (AppConfig.thaiSupported && "th".equals(language) && AppConfig.currentLanguage.equals(language)) {
                        config.locale = localTarget;
                    } else if (AppConfig.chineseSupported && "zh".equals(language) && AppConfig.currentLanguage.equals(language)) {
                        config.locale = localTarget;
                    }
                }
            }
            // If nothing matched, config.locale is still the current locale, so the framework is
            // given the existing language.
            ItvFramework.setLanguage(config.locale.getLanguage());
            getBaseContext().getResources().updateConfiguration(config, dm);
        }
    }

    /**
     * Binds the advert views. A click on the advert area skips the advert through MSG_SKIP, but
     * only once login has succeeded or the login nodes have loaded.
     */
    public void initViews() {
        ad_pic = (ImageView) findViewById(R.id.ad_pic);
        splash_tv_time = (TextView) findViewById(R.id.splash_tv_time);
        ad_video = (SurfaceView) findViewById(R.id.ad_video);
        advert_ll = (LinearLayout) findViewById(R.id.splash_ll_adverts);
        advert_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoginSuccess(SplashActivity.this) || isLoginReady(SplashActivity.this)) {
                    handler.sendEmptyMessage(MSG_SKIP);
                }
            }
        });
    }

    /**
     * Reports whether the active network is available. A null context or no active network gives
     * false.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * Sends a MobileLogin with the given credentials and the Last_Token saved by the previous
     * success. The result goes to a new LoginCallback bound to this activity and the given
     * context.
     */
    public void login(String username, String password, Activity context) {
        if ("".equalsIgnoreCase(username)) {
            username = "";
        } else if ("".equalsIgnoreCase(password)) {
            password = "";
        }
        String lastToken = AppPreferences.getInstance(context).getString("Last_Token", null);
        new MobileLogin( username, password, lastToken)
                .request(new LoginCallback(this, context));
    }

    /**
     * Chooses a device id and a login path. The telephony device id is used only when
     * READ_PHONE_STATE is granted and the id is not blank; otherwise Build.MODEL is used. The mpt
     * package always logs in anonymously. With the login center on, a first login only fetches
     * login nodes from loginCenterDomain, so navigateNext waits on loginReady. Later logins use
     * loginDomain, log in and also fetch the nodes. Without the login center the code only logs
     * in.
     */
    public void startLoginFlow() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
        String deviceId = null;
        boolean state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (state) {
            deviceId = telephonyManager.getDeviceId();
        }
        if (TextUtils2.isBlank(deviceId)) {
            deviceId = Build.MODEL;
        }
        if (getPackageName().equals("cn.drarito.mobile.mpt")) {
            initSdk(null, deviceId, this);
            loginAnonymously();
        } else {
            // 是否启用登录中心
            if (AppConfig.loginCenterEnabled) {
                firstLogin = AppPreferences
                        .getInstance(this)
                        .getBoolean("isfirstlogin", true);
                if (firstLogin) {
                    Log.d(logTag, "login center first request");
                    // The stored domain_user_center takes precedence over the manifest value.
                    AppConfig.loginCenterDomain = AppPreferences.getInstance(this)
                            .getString("domain_user_center", AppConfig.loginCenterDomain);
                    initSdk(AppConfig.loginCenterDomain, deviceId, this);
                    LoginNodeManager.getInstance()
                            .requestLoginNodes(this, userName);
                } else {
                    Log.d(logTag, "login center not first request");
                    initSdk(AppConfig.loginDomain, deviceId, this);
                    login(userName, password, SplashActivity.this);
                    LoginNodeManager.getInstance()
                            .requestLoginNodes(this, userName);
                }
            } else {
                initSdk(AppConfig.loginDomain, deviceId, this);
                login(userName, password, SplashActivity.this);
            }
        }
    }

    /**
     * Nulls the player after releasing it, so surfaceCreated builds a fresh one and a second call
     * does nothing.
     */
    public void releaseAdvertPlayer() {
        if (advertPlayer != null) {
            advertPlayer.pause();
            advertPlayer.stop();
            advertPlayer.release();
            advertPlayer = null;
        }
    }

    /**
     * Fallback advert: hides the video view, shows the bundled splash image and starts the
     * countdown from whatever value countdown currently holds.
     */
    public void showStaticAdvert() {
        ad_video.setVisibility(View.GONE);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
        ad_pic.setImageBitmap(bitmap);
        handler.sendEmptyMessage(MSG_COUNTDOWN);
    }

    /**
     * Leaves the splash only when the required flags are set; otherwise it returns and waits for
     * the handler, LoginCallback or onLoginNodesLoaded to call again. It is synchronized so two
     * callers cannot run it at once. First login with the login center: needs loginReady and opens
     * MultiNodeActivity. Later logins with the login center: need loginSuccess and loginReady.
     * Without the login center: needs loginSuccess. The last two open the license page when
     * LICENSE_URL is set and declare_show is true, and MainActivity otherwise.
     */
    public synchronized void navigateNext() {
        Intent intent = null;
        if (AppConfig.loginCenterEnabled) {
            if (firstLogin) {
                intent = new Intent(SplashActivity.this, MultiNodeActivity.class);
                if (!loginReady) {
                    return;
                }
            } else {
                if (!loginSuccess || !loginReady) {
                    return;
                }
                // LICENSE_URL 用户协议
                boolean declareShow = AppPreferences
                        .getInstance(SplashActivity.this)
                        .getBoolean("declare_show", true);
                if (!TextUtils2.isBlank(ItvContext
                        .getParm("cn.drarito.api.config.parm.LICENSE_URL"))
                        && declareShow) {
                    Intent intent2 = new Intent(SplashActivity.this, WebFrameActivity.class);
                    intent2.putExtra("action", 3);
                    startActivity(intent2);
                    // This path returns without calling finish, so the splash stays beneath
                    // WebFrameActivity, unlike the MainActivity path.
                    return;
                }
                intent = new Intent(SplashActivity.this, MainActivity.class);
            }
        } else {
            if (!loginSuccess) {
                return;
            }
            // LICENSE_URL 用户协议
            boolean declareShow = AppPreferences.getInstance(SplashActivity.this)
                    .getBoolean("declare_show", true);
            if (!TextUtils2.isBlank(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && declareShow) {
                Intent intent2 = new Intent(SplashActivity.this, WebFrameActivity.class);
                intent2.putExtra("action", 3);
                startActivity(intent2);
                return;
            }
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Always clears ItvContext. Only on success does it load the given values and initialise
     * CacheManager, so a failed sync leaves the context empty.
     */
    public void syncContext( boolean loginSuccess, Map<String, String> value) {
        ItvContext.clear();
        if (loginSuccess) {
            ItvContext.putAllData(value);
            CacheManager.init();
            Log.i("itvapp", "MptLoginSuccess syncContext");
        }
    }

    // ---------------------------------------------login callback of login curNode request---------------------------------
    @Override
    public void onLoginNodesLoaded(List<LoginNode> loginNodes) {
        // Marks the nodes as ready. If the countdown has already reached -1 it navigates at once;
        // otherwise the handler navigates when the countdown ends.
        loginReady = true;
        this.loginNodes = loginNodes;
        if (countdown == -1) {
            navigateNext();
        }
    }

    /**
     * These static accessors expose instance state to LoginCallback and LoginDialogCallback.
     */
    public static MediaPlayer getAdvertPlayer(SplashActivity a) {
        return a.advertPlayer;
    }
    public static int getCountdown(SplashActivity a) {
        return a.countdown;
    }
    public static SurfaceView getAdVideoView (SplashActivity activity) {
        return activity.ad_video;
    }
    public static int setCountdown(SplashActivity a, int tem) {
        a.countdown = tem;
        return tem;
    }
    public static int decrementCountdown(SplashActivity a) {
        return a.countdown--;
    }
    public static TextView getTimeText(SplashActivity a) {
        return a.splash_tv_time;
    }
    public static Handler getHandler(SplashActivity a) {
        return a.handler;
    }
    public static boolean isLoginSuccess(SplashActivity a) {
        return a.loginSuccess;
    }
    /**
     * Returns the value just assigned.
     */
    public static boolean setLoginSuccess(SplashActivity a, boolean walue) {
        return a.loginSuccess = walue;
    }
    public static boolean isLoginReady(SplashActivity a) {
        return a.loginReady;
    }
    public static void callGlobalization(SplashActivity a) {
        a.requestGlobalization();
    }
    public static  List getErrorCodes(SplashActivity a) {
        return a.errorCodes;
    }
    public static void showLicenseDialog(SplashActivity a) {
        a.showAgreement();
    }
    public static boolean isExiting(SplashActivity a) {
        return a.exiting;
    }

    /**
     * Metadata must load before applyLanguage reads languageChoiceEnabled, and the views must
     * exist before loadAdvert fills them. The stored preferences then override the manifest
     * domains before requestPermissions starts login.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A splash that launches on top of an existing task finishes at once, so only a task-root
        // launch runs the login flow.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        loadMetaData();
        applyLanguage();
        setContentView(R.layout.splash_layout);
        initViews();
        loadAdvert();

        // 获取当前版本号
        AppConfig.versionCode = DeviceUtils.getVersionCode(this);
        // 是否需要显示其他登录节点 如果登录中心开启
        AppConfig.loginCenterEnabled = AppPreferences.getInstance(this)
                .getBoolean("login_center_onoff", AppConfig.loginCenterEnabled);
        // The error codes must be ready before requestPermissions can start a login whose failure
        // dialogs check them.
        initErrorCodes();
        // The stored credentials feed startLoginFlow; they are empty strings when nothing has been
        // saved.
        this.userName = AppPreferences.getInstance(this).getString("user_name", "");
        this.password = AppPreferences.getInstance(this).getString("pass_word", "");
        // LoginCallback writes current_node and domain after a login-center success. When a key is
        // missing, the app name or the manifest value is kept.
        AppConfig.currentNodeName = AppPreferences.getInstance(this).getString("current_node",
        getString(R.string.app_name));
        AppConfig.loginDomain = AppPreferences.getInstance(this).getString("domain",
                AppConfig.loginDomain);// 主机
        AppConfig.loginCenterDomain = AppPreferences.getInstance(this).getString("domain_user_center",
                AppConfig.loginCenterDomain);// 登录中心
        Log.d("itvapp.splash", AppConfig.loginCenterDomain);
        // The server key is set from the login-center domain before any initSdk call.
        ItvFramework.setServerKey(AppConfig.loginCenterDomain);
        this.exiting = false;
        // Login starts here, either directly or after the permission dialog returns.
        requestPermissions(this);
    }
    // 启动广告页面的初始化
    public void loadAdvert() {
        // Picks the splash content from the cached advert. Type 12 decodes its cached file into
        // the image view, falling back to the bundled splash when no file is cached. Type 20 waits
        // for the surface, where surfaceCreated plays the file. Any other type, or no advert at
        // all, shows the bundled image. The countdown takes the advert's material time, or 5 if
        // reading it throws.
        AdInfo cachedAdvert = AdvertManager.getInstance().getAdvertInfo();
        if (cachedAdvert != null) {
            try {
                countdown = cachedAdvert.getMaterialTime();
            } catch (Exception e) {
                countdown = 5;
            }
            if (cachedAdvert.getAdType() == 12) {
                File file = DownloadCache.getInstance().
                        getCachedFile(this, cachedAdvert
                                .getMaterialPath(), null);
                if (file == null) {
                    showStaticAdvert();
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    ad_pic.setImageBitmap(bitmap);
                    ad_video.setVisibility(View.GONE);
                    handler.sendEmptyMessage(MSG_COUNTDOWN);
                }
            } else if (cachedAdvert.getAdType() == 20) {
                ad_pic.setVisibility(View.GONE);
                // A null file here only shows up in surfaceCreated, where the exception from
                // advertFile.getPath() is caught and falls back to the static image.
                advertFile = DownloadCache.getInstance().getCachedFile(this,
                        cachedAdvert.getMaterialPath(), null);
                advertSurfaceHolder = ad_video.getHolder();
                advertSurfaceHolder.addCallback(this);
            } else {
                showStaticAdvert();
            }
        } else {
            showStaticAdvert();
        }
    }
    // 接受失败回调结果
    @Override
    public void failure(Throwable cause) {
        // Login-node failure: clears loginReady and replaces any open error dialog. When no
        // network is available it reports 300001 instead of the real cause. Cancelling reruns
        // startLoginFlow unless the dialog tag is in errorCodes.
        loginReady = false;
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        Throwable throwable = cause;
        if (!isNetworkAvailable(getApplicationContext())) {
            throwable = new Throwable("300001");
        }
        errorDialog = DialogFactory.showLoginFailureDialog(SplashActivity.this,
                throwable.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {

                    }
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        if (errorCodes.contains(dialog.getTag())) {
                            return;
                        }
                        startLoginFlow();
                    }
                }, true);
    }
    /**
     * Shared with LoginCallback, so that only one failure dialog is referenced at a time.
     */
    public ConfirmDialog errorDialog = null;

    /**
     * When the expected request and result codes return while a login dialog is open, the result
     * extra is decrypted and parsed as JSON. Its u and p values fill the dialog's fields, and then
     * its login button is pressed. Any exception, including bad data, is only printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RemoteKeyCodes.ActivityRequestCodes.REQUEST_CODE
                && resultCode == RemoteKeyCodes.ActivityRequestCodes.RESULT_CODE) {
            if (loginDialog != null) {
                String result = data.getExtras().getString("result");// 得到新Activity
                // 发来的查询结果
                JSONObject object = null;
                try {
                    object = JSON.parseObject(TripleDesCrypto.decryptWithKey
                            ("REPLACE_WITH_24_CHAR_KEY", result));
                    ((EditText) loginDialog.findViewById(R.id.login_username_edit))
                            .setText(object.getString("u"));
                    ((EditText) loginDialog.findViewById(R.id.login_password_edit))
                            .setText(object.getString("p"));
                    loginDialog.findViewById(R.id.login_button).performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        // Clearing the queue stops any countdown or skip message from reaching a destroyed
        // activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        releaseAdvertPlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the whole process, not just this screen. exiting is set first so the agreement
        // callback opens nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exiting = true;
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Login starts once the permission dialog closes, whether or not anything was granted.
            case 1006:
                startLoginFlow();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing on stop means a later surfaceCreated builds a new player.
        releaseAdvertPlayer();
    }

    /**
     * Cancels the dialog currently showing before keeping the new one, so only one dialog is
     * referenced.
     */
    public void setLoginDialog(LoginDialog loginDialog) {
        cancelLoginDialog();
        this.loginDialog = loginDialog;
    }

    /**
     * Only a dialog that is showing is cancelled and forgotten; a hidden one stays referenced.
     * Exceptions from cancel are swallowed.
     */
    public void cancelLoginDialog() {
        try {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.cancel();
                loginDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the cached advert video on the new surface. If setDataSource or prepareAsync throws,
     * it falls back to the static image and returns before the completion listener is set. Once
     * the player is prepared, the countdown resets to the video length in whole seconds (7500 ms
     * gives 7), and the ticks start together with playback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (advertPlayer == null) {
            advertPlayer = new MediaPlayer();
        }
        advertPlayer.reset();
        advertPlayer.setDisplay(holder);
        advertPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int vWidth = mp.getVideoWidth();
                int vHeight = mp.getVideoHeight();
                float s = 1;
                // s is the larger of the two size ratios, so dividing by it fits the video inside
                // the view. For example, 1920x1080 in a 960x720 view gives ratios 2 and 1.5, so s
                // is 2 and the size is 960x540.
                s = Math.max((float) vWidth / (float) getAdVideoView(SplashActivity.this)
                        .getWidth(), (float) vHeight / (float) getAdVideoView
                        (SplashActivity.this).getHeight());
                int vWidth_s = (int) Math.ceil(vWidth / s);
                int vHeight_s = (int) Math.ceil(vHeight / s);
                countdown = mp.getDuration() / 1000;
                mp.start();
                handler.sendEmptyMessage(MSG_COUNTDOWN);
            }
        });
        try {
            advertPlayer.setDataSource(advertFile.getPath());
        } catch (Exception e) {
            Log.d("itvapp.advert", "advert mp setDatasource error");
            e.printStackTrace();
            showStaticAdvert();
            return;
        }
        try {
            advertPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d("itvapp.advert", "advert mp setDatasource error");
            e.printStackTrace();
            showStaticAdvert();
            return;
        }
        advertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion only stops the player; leaving the splash still depends on the
                // countdown reaching -1.
                mp.stop();
            }
        });
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
