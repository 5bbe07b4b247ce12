/*
 * Drives the home screen: a header carousel of hot links above a list of catalogue groups, a logo
 * area, a node picker or top-left logo depending on config, and a remote-control button gated on
 * login. onCreateView builds the views, and onActivityCreated calls loadContent, whose DAO
 * callbacks fill the carousel and the list. The carousel callback starts a Timer whose task posts
 * to handler, which fakes a D-pad right press every five seconds. The timer is stopped on touch
 * down, pause and stop, and restarted on touch up, resume and each hot-link load. Both login flows
 * (the dialog and the token-based auto login) reload content, and the dialog flow also launches
 * the activity held in pendingIntent.
 */
package cn.drarito.mobile.tv.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.config.AppConfig;
import app.ui.adapter.GroupAdapter;
import app.ui.adapter.HotLinkAdapter;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.continueplay.ContinuePlayCallback;
import app.launcher.data.AppPreferences;
import app.launcher.data.ChannelListManager;
import app.launcher.data.DialogFactory;
import app.launcher.data.SmartManager;
import app.crypto.TripleDesCrypto;
import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import app.itv.core.ItvFramework;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.HotLinkDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserPackagesRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.widget.InteratorRadioGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Message code that the auto-scroll task sends and handler accepts; any other what value is
     * ignored.
     */
    public final int zeroIndex = 0;
    public Gallery headerGallery = null;
    public ListView groupList = null;
    public PopupWindow loginPopup;
    public Activity hostActivity = null;
    public InteratorRadioGroup pointGroup;
    /**
     * Number of hot links in the carousel, set on each successful load; onItemSelected uses it as
     * the modulus that maps a gallery position to a point, e.g. position 6001 with 3 links checks
     * point 1.
     */
    public int galleryCount;

    /**
     * A new Timer is created on every startTimer because a cancelled Timer cannot schedule again;
     * stopTimer cancels it but keeps the reference.
     */
    public Timer timer;

    public View listLoading;
    public View galleryLoading;

    public ImageView midLogo;
    public TextView nodeName;

    public View logoffLoading;

    /**
     * Activity the remote button wants to open, held while the login dialog is up so onSuccess can
     * start it; it is cleared once started.
     */
    public Intent pendingIntent = null;

    public ImageView leftTopLogo;

    public ImageView nodeImage;

    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves the view work
     * to handler.
     */
    public class AutoScrollTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * The cancel button on the login popup starts token-based auto login; the node image opens the
     * node picker and only gets this listener when the login centre is enabled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_pop_canceled:
                autoLogin();
                break;
            case R.id.image_node:
                Intent intent = new Intent(getActivity(),MultiNodeActivity.class);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The Handler is created with the fragment, so its messages are handled on the thread that
     * built it (normally the main thread), where the gallery may be touched.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != zeroIndex) {
                return;
            }
            // Advances the carousel by one item by faking a D-pad right key press on the gallery.
            headerGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
    };

    /**
     * Cancelling an already cancelled Timer has no effect, so touch, pause and stop may all call
     * this repeatedly.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void showPackageTips() {
        // The flag is cleared before the request, and failure sets it back to true so onResume
        // tries again while the user is logged in.
        AppConfig.packageTipsPending = false;
        // Config value 0 turns the reminder off. With the default of 2, only expired packages are
        // shown; with 1, every package the request returns is shown.
        if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 0) {
            return;
        }

        final UserPackagesRequest userPackagesRequest = new UserPackagesRequest(hostActivity, 1000, 1);
        userPackagesRequest.request(new IRequest.RequestCallback() {

            @Override
            public void success(IRequest request) {
                UserPackagesRequest tempRequest = (UserPackagesRequest) request;
                List<PackageInfo> packageList = null;
                if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 2) {
                    packageList = tempRequest.getExpiredPackages();
                } else if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 1) {
                    packageList = tempRequest.getPackages();
                }
                // No dialog appears when the chosen list is null or empty, e.g. config 2 with no
                // expired packages; the pending flag then stays false.
                if (packageList != null && packageList.size() > 0) {
                    DialogFactory
                            .createPackageDialog(hostActivity, packageList,
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        }
                                    }).show();
                }
            }

            @Override
            public void failure(IRequest request, Throwable ex) {
                AppConfig.packageTipsPending = true;
            }
        });
    }

    private void initPopupWindow(LayoutInflater inflater) {
        View loginPopupView = inflater.inflate(R.layout.logged_popup_window,
                null, true);
        // The popup size comes from dimension resources, not from the screen size.
        int screenWidth = getActivity().getResources().getDimensionPixelSize(
                R.dimen.login_pop_width);
        int screenHeight = getActivity().getResources().getDimensionPixelSize(
                R.dimen.login_pop_height);
        loginPopup = new PopupWindow(loginPopupView, screenWidth, screenHeight, true);
        // PopupWindow needs a background drawable for outside touches and the back key to dismiss
        // it on older platform versions.
        loginPopup.setBackgroundDrawable(new BitmapDrawable());
        loginPopupView.findViewById(R.id.login_pop_canceled).setOnClickListener(
                this);
    }

    /**
     * The image is left untouched when the URL is blank, so a caller that cleared it first keeps
     * it empty.
     */
    private void loadLogo(Context context, ImageView imageView, String logoUrl) {
        if (imageView == null) {
            return;
        }

        if (!StringUtils.isBlank(logoUrl)) {
            Glide.with(context).load(logoUrl).into(imageView);
        }
    }

    private void initViews(ViewGroup root) {

        nodeImage = (ImageView) root.findViewById(R.id.image_node);
        leftTopLogo = (ImageView) root.findViewById(R.id.leftTopLogo);
        nodeName = (TextView) root.findViewById(R.id.node_name);
        midLogo = (ImageView) root.findViewById(R.id.mid_logo_image);
        // With the login centre enabled, the node picker stays visible and shows the current node
        // name. Otherwise, unless the app's package matches the one checked below, the node views
        // and the middle logo are hidden in favour of a top-left logo.
        if (AppConfig.loginCenterEnabled) {
            nodeImage.setOnClickListener(this);
            nodeName.setText(AppConfig.currentNodeName);
        } else {
            String packageName = null;
            if (getActivity() != null) {
                packageName = getActivity().getPackageName();
                if (!packageName.equals("cn.drarito.mobile.bz")) {
                    nodeImage.setVisibility(View.GONE);
                    nodeName.setVisibility(View.GONE);
                    midLogo.setVisibility(View.GONE);
                    leftTopLogo.setVisibility(View.VISIBLE);
                    // Uses the configured logo URL with the bundled drawable as a placeholder, and
                    // falls back to the bundled drawable alone when no URL is set.
                    if (!StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"))) {
                        ((RequestBuilder) Glide.with(getActivity())
                                .load(ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"))
                                .placeholder(R.drawable.top_left_logo))
                                .into(leftTopLogo);
                    } else {
                        leftTopLogo.setImageResource(R.drawable.top_left_logo);
                    }
                }
            }
        }


        // The gallery height is 9/16 of the screen width, with the integer division done first: a
        // 1080 px wide screen gives 1080/16 = 67, then 67 × 9 = 603 px.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        headerGallery = (Gallery) root.findViewById(R.id.home_hotlink_gallery);

        ViewGroup.LayoutParams hlp = headerGallery.getLayoutParams();
        hlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        hlp.height = ((width / 16) * 9);

        headerGallery.setLayoutParams(hlp);

        groupList = (ListView) root.findViewById(R.id.home_group_list);
        listLoading = root.findViewById(R.id.list_loading);

        // The layout's own gallery only carries the computed size. It is removed, its params are
        // copied to the list header so the carousel scrolls with the group list, and headerGallery
        // is rebound to the gallery inside that header.
        root.removeView(headerGallery);
        View listHeaderView = getActivity().getLayoutInflater().inflate(
                R.layout.home_list_header_view, null);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(headerGallery.getLayoutParams());
        listHeaderView.setLayoutParams(lp);
        groupList.addHeaderView(listHeaderView);

        pointGroup = (InteratorRadioGroup) root.findViewById(R.id.point_group);
        // From here on, headerGallery refers to the header's gallery; initGallery, the handler and
        // the callbacks all act on this one.
        headerGallery = (Gallery) listHeaderView
                .findViewById(R.id.home_header_hotlink_gallery);

        galleryLoading = root.findViewById(R.id.gallery_loading);

        loadLogo(getActivity(), midLogo, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));

        logoffLoading = root.findViewById(R.id.logoff_loading);

        ImageView remoteBtn = (ImageView) root.findViewById(R.id.home_remote);
        remoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is stored before the login check so that a successful login from the
                // dialog can still open the remote screen; channels are requested before that
                // screen starts.
                pendingIntent = new Intent(getActivity(), RemoteControlActivity.class);
                if (ItvContext.isLogin()) {
                    ChannelListManager.getInstance().requestChannels(null);
                    startActivity(pendingIntent);
                    pendingIntent = null;
                } else {
                    showLoginDialog();
                }
            }
        });
        // One package always hides the remote button. Another hides it unless the user is logged
        // in and the remote-control config is non-zero (default 0). All other packages always show
        // it.
        String appPackageName = getActivity().getPackageName();
        if (appPackageName.equals("cn.drarito.mobile.mpt")) {
            remoteBtn.setVisibility(View.GONE);
        } else if (appPackageName.equals("cn.drarito.mobile.tv")) {
            if (!ItvContext.isLogin()
                    || ItvContext.getParmInt("cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL", 0) == 0) {
                remoteBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On success, content is reloaded, package tips are shown, the push service starts and any
     * activity held in pendingIntent is launched. On failure, cancelling the error dialog reopens
     * this dialog, while confirming just closes it.
     */
    private void showLoginDialog() {
        DialogFactory.createChoiceDialog(getActivity(), new LoginDialog.LoginCallback() {

            @Override
            public void onSuccess() {
                loadContent();
                showPackageTips();
                PushService.start(HomeFragment.this.getActivity());
                if (pendingIntent != null) {
                    ChannelListManager.getInstance().requestChannels(null);
                    startActivity(pendingIntent);
                    pendingIntent = null;
                }
            }

            @Override
            public void failure(final Throwable ex) {
                DialogFactory.showLoginFailure(getActivity(), ex.getMessage(),
                        new DialogFactory.ConfirmListener() {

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
     * Logs in with the token saved under Last_Token (null if none) instead of a user name and
     * password. The spinner is shown and the popup dismissed right after the request is issued.
     * Success clears the saved user_name and pass_word, hides the spinner, disconnects
     * SmartManager and refreshes the MainActivity tabs; on failure, confirm hides the spinner and
     * cancel tries again.
     */
    private void autoLogin() {
        MobileLogin mobileLogin = new MobileLogin("", "", AppPreferences.getInstance(getActivity()).getString("Last_Token", null));
        mobileLogin.request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                loadContent();
                AppPreferences.getInstance(getActivity()).putString("user_name", "");
                AppPreferences.getInstance(getActivity()).putString("pass_word", "");
                logoffLoading.setVisibility(View.GONE);
                SmartManager.getInstance().disconnect();

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateTabVisibility();
                }
            }

            @Override
            public void failure(IRequest request, Throwable ex) {
                DialogFactory.showLoginFailure(getActivity(), ex.getMessage(),
                        new DialogFactory.ConfirmListener() {

                            @Override
                            public void onConfirm(ConfirmDialog dialog) {
                                logoffLoading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onCancel(ConfirmDialog dialog) {
                                autoLogin();
                            }
                        });
            }
        });

        logoffLoading.setVisibility(View.VISIBLE);

        loginPopup.dismiss();
    }

    private void initGallery() {
        headerGallery.setOnItemClickListener(this);

        headerGallery
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        // Maps the gallery position back to a point index; because the selection
                        // starts at a multiple of galleryCount, the first item checks point 0.
                        pointGroup.setCheckedItem(position % galleryCount);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        headerGallery.setSoundEffectsEnabled(false);
        // Auto-scroll pauses while a finger is down, and the five-second countdown restarts on
        // release. Returning false lets the gallery still handle the touch itself.
        headerGallery.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stopTimer();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_OUTSIDE:

                        break;
                    case MotionEvent.ACTION_UP:
                        startTimer();
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home, container,
                false);
        // NOTE: 初始化页面
        initViews(root);
        // NOTE: 轮播设置
        initGallery();
        // NOTE: 初始化
        initPopupWindow(inflater);
        return root;
    }

    /**
     * Hot links are always requested, but the group list only when a home catalogue group id is
     * configured. The middle logo is cleared before reloading, so a logo URL that is now blank
     * leaves it empty instead of showing the old image. This runs on activity creation and again
     * after each login.
     */
    public void loadContent() {
        HotLinkDAO.load(hotLinkCallback);
        String groupId = ItvContext.getParm("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID");
        if (!StringUtils.isBlank(groupId)) {
            GroupDAO.load(groupId, groupCallback);
        }

        midLogo.setImageDrawable(null);
        loadLogo(getActivity(), midLogo, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
    }

    public ICallback hotLinkCallback = new ICallback.AbsCallback() {
        @Override
        public void success(Object result) {
            FragmentActivity context = getActivity();
            // The callback may arrive after the fragment is detached, when getActivity returns
            // null and the views must not be touched.
            if (context == null) {
                return;
            }
            List<HotLinkInfo> list = (List<HotLinkInfo>) result;
            // An empty result leaves the gallery spinner and point group as they are and does not
            // start the timer.
            if (list == null || list.size() == 0) {
                return;
            }
            headerGallery.setAdapter(new HotLinkAdapter(context,
                    list));
            galleryCount = list.size();
            pointGroup.setPointCount(galleryCount);
            pointGroup.setVisibility(View.VISIBLE);
            // Selection starts deep in the position range at a multiple of the count, e.g. 3 links
            // select position 6000, and 6000 % 3 = 0 lands on the first link and its point.
            headerGallery.setSelection(2000 * galleryCount);
            galleryLoading.setVisibility(View.GONE);

            // Restarts the carousel timer, replacing any timer already running.
            startTimer();
        }

        @Override
        public void failure(java.lang.Throwable ex) {
        }
    };

    public ICallback groupCallback = new ICallback.AbsCallback() {

        @Override
        public void failure(java.lang.Throwable ex) {
            // On failure the spinner is hidden and the list stays without an adapter.
            listLoading.setVisibility(View.GONE);
        }

        @Override
        public void success(Object result) {
            FragmentActivity context = getActivity();
            if (context == null) {
                return;
            }
            GroupInfo info = (GroupInfo) result;
            List list = null;
            // A null result hands the adapter a null child list.
            if (info != null) {
                list = info.getChildList();
            }
            GroupAdapter adapter = new GroupAdapter(
                    context, list, HomeFragment.this);
            groupList.setAdapter(adapter);
            listLoading.setVisibility(View.GONE);
        }
    };

    /**
     * Shared by the carousel and any other adapter view that reports clicks here. Hot links are
     * dispatched by their type, and items of other BaseAdapters are played when they are video
     * details.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        Adapter adapter = parent.getAdapter();
        if (adapter instanceof HotLinkAdapter) {
            // NOTE: 轮播按钮点击
            HotLinkInfo info = ((HotLinkAdapter) adapter).getItem(position);
            int interactType = info.getType();
            switch (interactType) {
                // Type 0 treats the value as a web address; type 1 treats it as a video id whose
                // details are loaded before playback. Other types do nothing.
                case 0:
                    openUrl(info.getValue());
                    break;
                case 1:
                    VedioDetailDAO.load(null, info.getValue(), new ICallback.AbsCallback() {

                        @Override
                        public void success(Object result) {

                            // Playback is skipped if the fragment has been detached by the time
                            // the details arrive.
                            if (getActivity() == null) {
                                return;
                            }
                            playVideo((VedioDetailInfo) result);
                        }
                    });

                    break;

                default:
                    break;
            }
        } else if (adapter instanceof BaseAdapter) {
            Object object = ((BaseAdapter) adapter).getItem(position);
            if (object instanceof VedioDetailInfo) {
                VedioDetailInfo info = (VedioDetailInfo) object;
                playVideo(info);
            }
        }
    }

    /**
     * Any running timer is cancelled first, so at most one schedule exists; the first scroll comes
     * 5 s after the call and then every 5 s.
     */
    private void startTimer() {
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new AutoScrollTask(), 5000, 5000);
    }

    private void playVideo(VedioDetailInfo vediodetailinfo) {
        // Null details are ignored.
        if (vediodetailinfo == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("PARM_VEDIO", vediodetailinfo);
        // The player receives the detail object plus the continue-play choice to apply.
        intent.putExtra("continueTag", ContinuePlayCallback.ContinueChoice.SHOWCONFIMCONTINUE);
        startActivity(intent);
    }

    private void openUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        // Session, device and user values are appended as query parameters, so the opened page
        // gets the current token, a key built by TripleDesCrypto from the app id and user id, and
        // the configured node and city ids.
        HashMap<String, String> parms = new HashMap<String, String>();
        parms.put("lg", ItvFramework.getLanguageName()); //语言
        parms.put("dt", ItvFramework.getVendorId()); //厂家
        parms.put("pt", ItvFramework.getDeviceType());
        parms.put("u", ItvContext.getToken());
        // The ec value is "1" in strict mode and "0" otherwise.
        parms.put("ec", ItvFramework.isStrictMode() ? "1" : "0");

        String ukey = TripleDesCrypto.buildToken(ItvFramework.getAppId(), ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null);
        parms.put("ukey", ukey);
        parms.put("version", ItvFramework.resolveAppVersion());
        parms.put("oid", ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"));
        parms.put("ctid", ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID"));
        parms.put("checkkey", ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY"));

        url = UrlUtils.addQueryParams(url, parms);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the resulting URI with whatever app handles ACTION_VIEW for it.
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content loads here, once both the views and the activity exist; hostActivity is captured
        // afterwards for the package tips dialog.
        loadContent();
        hostActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        //-- 每次启动到前台，开启轮播
        startTimer();
        // Retries the package reminder only when the user is logged in and an earlier attempt left
        // it pending.
        if (ItvContext.isLogin() && AppConfig.packageTipsPending) {
            showPackageTips();
        }
    }

    @Override
    public void onPause() {
        // Stopping in both onPause and onStop keeps the timer from posting scroll messages while
        // the page is not visible.
        stopTimer();
        super.onPause();
    }

    @Override
    public void onStop() {
        stopTimer();
        super.onStop();
    }
}
