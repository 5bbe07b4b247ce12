/*
 * Shows a configured web page inside a WebView and links it to native features. onCreateView binds
 * the views, sets up the header, then builds a start URL from the action type plus session and
 * device parameters and loads it. The WebViewClient and the AdLoadListener chrome client switch
 * the loading, retry, title bar and full-screen video views. They share the loadFailed flag and
 * the timeoutRunnable posted on the handler. Links carrying the marker go to UrlActionHandler
 * instead of loading, and the remote icon either opens the remote screen at once or goes through a
 * login dialog that launches the stored intent on success.
 */
package cn.drarito.mobile.tv.fragment;

import com.bumptech.glide.Glide;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.itv.core.ItvFramework;
import app.crypto.TripleDesCrypto;
import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.launcher.data.ChannelListManager;
import app.launcher.data.DeviceInfo;
import app.launcher.data.DialogFactory;
import app.common.mobile.core.scheme.UrlActionHandler;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserPackagesRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

public class WebFragment extends Fragment {
    public WebView webView;
    /**
     * Links whose URL contains this text are handled natively; its length of 12 characters is the
     * offset used to cut off the parameters after it.
     */
    public final String urlMarker = "linglongapp&";
    /**
     * Static, so one full-screen custom view at a time is tracked across all instances; it is
     * non-null only while video is shown full screen.
     */
    public static View customView;
    public View retryView;
    public ImageView logoImage;
    public ItvLoadingView loadingView;
    public View titleBar;
    public View webTitleBar;
    /**
     * Read from the 'action' argument; one of COMMUNITY_TYPE, SELF_TYPE or HOME_TYPE, and any
     * other value makes buildUrl return an empty URL.
     */
    public int actionType = 0;

    public TextView titleText;
    public View backButton;


    public final static int COMMUNITY_TYPE = 1001;
    public final static int SELF_TYPE = 1002;
    public final static int HOME_TYPE = 1003;
    public Handler handler = new Handler();
    /**
     * Intent to launch after a successful login; set by the remote icon and cleared once started.
     */
    public Intent pendingIntent = null;
    /**
     * Set by onReceivedError and cleared by the retry click, so onPageFinished, which also fires
     * after a failed load, keeps the WebView hidden behind the retry view.
     */
    public boolean loadFailed = false;

    public OnClickListener clickListener =new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Retry clears the failure flag before reloading, otherwise the next finished load
            // would still leave the page hidden.
            if(id==R.id.retry){
                loadFailed = false;
                retryView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                webView.reload();
            }else if(id==R.id.back_img){
                goBack();
            }
        }
    };


    /**
     * Posted 2000 ms after each incomplete progress update, so the loading view comes back if the
     * page is still loading; removed once progress reaches 100, the page finishes or an error
     * arrives.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            loadingView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows a package dialog depending on the PACKAGE_TIPS_CONDITION parameter (default 2): 0
     * skips the request, 2 lists expired packages, 1 lists all packages, and any other value
     * requests but shows nothing.
     */
    private void showPackageTips(){

        // Cleared before the request and set again only in failure, so the flag stays true only
        // when the last request failed.
        AppConfig.packageTipsPending = false;
        int tipCondition = ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION",
                2);

        if(tipCondition==0) return;
        UserPackagesRequest userPackagesRequest = new UserPackagesRequest(getActivity(), 1000, 1);
        userPackagesRequest.request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                UserPackagesRequest result = (UserPackagesRequest) request;
                List<PackageInfo> data = null;
                // The condition is read again inside the callback rather than reusing
                // tipCondition, so a value changed while the request runs is the one applied.
                if(ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION",
                        2)==2)
                {
                    data = result.getExpiredPackages();
                }else if(ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION",
                        2)==1) {
                    data = result.getPackages();
                }
                if(data!=null){
                    // An empty list shows no dialog; item clicks in the dialog do nothing.
                    if(data.size()>0)
                    DialogFactory.createPackageDialog(getActivity(), data, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        }
                    }).show();
                }
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                AppConfig.packageTipsPending = true;
            }
        });
    }

    /**
     * On the home page with no web history the app title bar is shown; once the user navigates
     * inside the page, or for other action types, the web title bar replaces it, and its back
     * button appears only when there is history. INVISIBLE keeps the hidden bar's space.
     */
    private void updateViewVisibility(){
        if(actionType==HOME_TYPE&&!canGoBackInWeb()){
            titleBar.setVisibility(View.VISIBLE);
            webTitleBar.setVisibility(View.INVISIBLE);
        }else{
            webTitleBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.INVISIBLE);
            if(canGoBackInWeb()){
                backButton.setVisibility(View.VISIBLE);
            }else{
                backButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing for a missing view or a blank URL, so a previously loaded logo stays unless the
     * caller clears it first.
     */
    private void loadImage(Context context,ImageView logoImage,String url){
        if (logoImage == null)
            return;
        if (!StringUtils.isBlank(url)) {
            Glide.with(context).load(url).into(logoImage);
        }
    }

    private String buildUrl(){
        StringBuilder sb = new StringBuilder();
        if(actionType==HOME_TYPE){
            sb.append(ItvContext.getParm("cn.drarito.api.config.param.HOME_URL"));
        }else if(actionType==COMMUNITY_TYPE){
            sb.append(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"));
        }else if(actionType==SELF_TYPE){
            sb.append(ItvContext.getParm("cn.drarito.api.config.domain.SELF"));
            // The separator is chosen here because the SELF base may already carry a query.
            if(sb.indexOf("?")==-1){
                sb.append("?");
            }else{
                sb.append("&");
            }
            sb.append("about");
        }
        if(sb.length()!=0){
            // Only a slash that is the very last character is removed, so a slash in the path
            // before a query is kept.
            if(sb.lastIndexOf("/")+1==sb.length()){
                sb = sb.deleteCharAt(sb.lastIndexOf("/"));
            }
            if(sb.indexOf("?")==-1){
                sb.append("?");
            }else{
                sb.append("&");
            }
            sb.append("lg="+ ItvFramework.getLanguageName());
            sb.append("&dt="+ ItvFramework.getVendorId());
            sb.append("&pt="+ ItvFramework.getDeviceType());
            sb.append("&u="+ ItvContext.getToken());
            sb.append("&uname="+ ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
            sb.append("&ec="+(ItvFramework.isStrictMode()?"1":"0"));
            sb.append("&version="+ ItvFramework.resolveAppVersion());
            // ukey is built from the app id and the user id read directly from the context data
            // map.
            sb.append("&ukey="+ TripleDesCrypto.buildToken(ItvFramework.getAppId(),
                    (String)ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"),
                    null));
            // Optional parameters are appended only when non-blank, so no empty keys appear in the
            // URL.
            String oid = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
            if(!StringUtils.isBlank(oid)){
                sb.append("&oid="+oid);
            }

            String ctid = ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID");
            if(!StringUtils.isBlank(ctid)){

                sb.append("&ctid="+ctid);
            }
            String checkkey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
            if(!StringUtils.isBlank(checkkey)){
                sb.append("&checkkey="+checkkey);
            }

        }
        // the query carries the token and keys, so only the part before it is logged
        int queryStart = sb.indexOf("?");
        Log.d("itvapp", "web frament url="+(queryStart==-1?sb.toString():sb.substring(0, queryStart)));
        return sb.toString();
    }

    /**
     * Must run after bindViews, since the URL depends on actionType and the clients update the
     * bound views.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(){

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        // No app cache and LOAD_NO_CACHE make each load fetch the page fresh instead of reusing
        // stored content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(DeviceInfo.getInstance().getUserAgent());
        webView.setBackgroundColor(0); // 设置背景色
        webView.getBackground().setAlpha(0);
        // These two file-access setters exist only from API 16, hence the version check.
        if(Build.VERSION.SDK_INT>15) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        // Kept final so shouldOverrideUrlLoading can compare the current page's host with the
        // start URL's host.
        final String startUrl = buildUrl();
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished also fires after an error; the flag keeps the failed page hidden.
                if(!loadFailed)
                 webView.setVisibility(View.VISIBLE);
                updateViewVisibility();
                handler.removeCallbacks(timeoutRunnable);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                retryView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                handler.removeCallbacks(timeoutRunnable);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Every branch returns true, so the WebView never navigates by itself: marker
                // links go to native handling and all other links are loaded explicitly in this
                // same WebView.
                if (url != null && url.contains(urlMarker)) {
                    String pageUrl = view.getUrl();
                    String trustedHost = Uri.parse(startUrl).getHost();
                    // Marker links are acted on only while the current page is on the start URL's
                    // host, compared case-insensitively; from any other host, or with no current
                    // URL, they are dropped.
                    if (pageUrl == null || trustedHost == null
                            || !trustedHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
                        return true;
                    }
                    int i = url.indexOf(urlMarker);
                    if (i == -1) {
                        view.loadUrl(url);
                        return true;
                    }
                    String params = url.substring(i + 12, url.length());
                    String callURL = url.substring(0, i);
                    try {
                        UrlActionHandler.handle(params, getActivity(), callURL);
                    } catch (Exception e) {
                        // A failing action shows its message as a toast and the page stays where
                        // it is.
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new AdLoadListener());
        webView.loadUrl(startUrl);
    }
    /**
     * Copies page titles to the title bar, drives the loading view from progress, and moves
     * full-screen video into MainActivity's content container; the hosting activity must be a
     * MainActivity for the casts to work.
     */
    public class AdLoadListener extends WebChromeClient {
        public CustomViewCallback customViewCallback = null;

        @Override
        public void onReceivedTitle(WebView arg0, String arg1) {
            super.onReceivedTitle(arg0, arg1);
            titleText.setText(arg1);
        }

        @Override
        @Deprecated
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            super.onShowCustomView(view, requestedOrientation, callback);

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only the first custom view is taken; a second request while one is shown is ignored.
            if (customView != null) {
                return;
            }
            customView = view;

            ((MainActivity)getActivity()).getContentContainer().addView(customView);
            ((MainActivity)getActivity()).getContentContainer().setVisibility(View.VISIBLE);

            // Kept so onHideCustomView can tell the WebView the custom view was dismissed.
            customViewCallback = callback;

           webView.setVisibility(View.GONE);
            // Switching to landscape triggers onConfigurationChanged, which sets the window full
            // screen.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // removeCallbacks drops every queued copy, since each incomplete update posts another
            // one.
            if(newProgress==100){
                handler.removeCallbacks(timeoutRunnable);
                loadingView.setVisibility(View.GONE);
            }else {
                //2s之内没加载完
                handler.postDelayed(timeoutRunnable,2000);
            }
        }

        @Override
        public void onHideCustomView() {
            // The WebView is made visible again even when no custom view was shown.
            webView.setVisibility(View.VISIBLE);
            // 不是全屏播放状态
            if (WebFragment.customView == null)
                return;

            WebFragment.customView.setVisibility(View.GONE);

            ((MainActivity) WebFragment.this.getActivity()).getContentContainer().removeView(WebFragment.customView);
            ((MainActivity)getActivity()).getContentContainer().setVisibility(View.GONE);

            // Called after the view has left the container and before customView is reset.
            customViewCallback.onCustomViewHidden();

            WebFragment.customView = null;
            // Back to portrait, where onConfigurationChanged restores the non-full-screen window
            // flags.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();
        }
    }

    /**
     * On success it reloads the logo for the new session, shows package tips, starts PushService
     * and launches any pending intent; on failure it shows the error, and cancelling that dialog
     * opens the login dialog again while confirming ends the flow.
     */
    private void checkConfigAndStart() {

        DialogFactory.createChoiceDialog(getActivity(), new LoginDialog.LoginCallback() {

            @Override
            public void onSuccess() {

                // Cleared first, because loadImage leaves the old image when the new URL is blank.
                logoImage.setImageDrawable(null);
                loadImage(getActivity(), logoImage, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));

                showPackageTips();
                PushService.start(getActivity());
                // Cleared after starting so a later login does not launch it again.
                if (pendingIntent != null) {
                    startActivity(pendingIntent);
                    pendingIntent = null;
                }
            }

            @Override
            public void failure(Throwable cause) {


                DialogFactory.showLoginFailure(getActivity(), cause.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                    }
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        checkConfigAndStart();
                    }
                });
            }
        }, false).show();

    }



    public boolean canGoBackInWeb(){
        return webView!=null&&webView.canGoBack();
    }
    /**
     * Returns false when there is no history or no WebView yet, so callers can handle back
     * themselves.
     */
    public boolean goBack(){
        if(webView!=null&&webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return false;
    }

    public void initHeader(View rootView) {

        logoImage = (ImageView) rootView.findViewById(R.id.mid_logo_image);
        loadImage(getActivity(), logoImage, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));

        ImageView remote = (ImageView) rootView.findViewById(R.id.home_remote);
        remote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingIntent = new Intent(getActivity(), RemoteControlActivity.class);

                // Logged in: refresh channels and open the remote screen now; otherwise the intent
                // waits in pendingIntent until the login in checkConfigAndStart succeeds.
                if (ItvContext.isLogin()) {
                    ChannelListManager.getInstance().requestChannels(null);
                    startActivity(pendingIntent);
                    pendingIntent = null;
                } else {
                    checkConfigAndStart();
                }
            }
        });
    }
    /**
     * Reads the 'action' and 'title' arguments, so the fragment must be created with an arguments
     * bundle.
     */
    public void bindViews(View rootView) {
        actionType = getArguments().getInt("action", 0);
        webView = (WebView) rootView.findViewById(R.id.content);
        retryView = rootView.findViewById(R.id.retry);
        loadingView = (ItvLoadingView) rootView.findViewById(R.id.loading);
        titleText = (TextView)rootView.findViewById(R.id.txt_title);
        backButton = rootView.findViewById(R.id.back_img);
        titleBar = rootView.findViewById(R.id.title_bar);
        webTitleBar = rootView.findViewById(R.id.frament_web_title);
        titleText.setText(getArguments().getString("title", ""));

        retryView.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape swaps in the full-screen window flag and portrait swaps it back; other
        // orientations change nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frament_web_layout, container,false);
        // Order matters: bindViews sets actionType and the views that initWebView uses.
        bindViews(view);
        initHeader(view);
        initWebView();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("lifecycle", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the WebView pauses and resumes together with the fragment.
        webView.onPause();

        Log.d("lifecycle", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        Log.d("lifecycle", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("lifecycle", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("lifecycle", "onStop");
    }


}
