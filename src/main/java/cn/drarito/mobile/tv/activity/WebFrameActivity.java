/*
 * Shows one web page in a WebView, picked by the integer "action" extra, and lets that page call
 * back into the app. initViews reads the action, sets the title and wires the buttons, and it must
 * run before setupWebView, because buildUrl reads action and serviceUrl. setupWebView configures
 * the WebView and exposes a JsBridge named "client", then loads the URL from buildUrl. That URL is
 * a base chosen by action plus device, user and token query parameters. A WebViewClient switches
 * between the loading, retry and page views, and QR login comes back through onActivityResult.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;
import app.crypto.TripleDesCrypto;
import app.launcher.data.AppPreferences;
import app.config.AppConfig;
import app.bridge.JsBridge;
import app.model.RemoteKeyCodes;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebFrameActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The name under which the page's script reaches the JsBridge methods, as client.n_close() and
     * so on.
     */
    public static final String CLIENT_INTERFACE = "client";
    /**
     * The ACTION_* values are passed in the ACTION extra; each picks a title in initViews and a
     * base address in buildUrl.
     */
    public static final int ACTION_REGISTER = 0;
    public static final int ACTION_ACCOUNT = 1;
    public static final int ACTION_ORDER = 2;
    public static final int ACTION_LICENSE = 3;
    public static final int ACTION_MYPROFILE = 4;
    public static final int ACTION_ABOUT = 5;
    public static final int ACTION_FORGET_PASSWORD = 6;
    public static final int ACTION_COMMUNITY = 7;
    public static final int ACTION_SMART_SERVICE = 8;
    public static final String ACTION = "action";
    public static final String CONTENT_ID = "contentID";
    public WebView webView;
    public View retryView;
    public ItvLoadingView loadingView;
    public int action = ACTION_REGISTER;
    /**
     * SERVICE_NAME and SERVICE_URL are only read when the action is ACTION_SMART_SERVICE.
     */
    public static final String SERVICE_NAME = "ServiceName";
    public static final String SERVICE_URL = "ServiceUrl";
    /**
     * Stays null unless the action is ACTION_SMART_SERVICE, and is also sent as the Referer header
     * for links followed inside the page.
     */
    public String serviceUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, or Android rejects it once content has
        // been added.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webframe);
        initViews();
        setupWebView();
    }

    private void initViews() {
        Intent intent = getIntent();
        action = intent.getIntExtra(ACTION, ACTION_REGISTER);
        TextView titleTV = (TextView) findViewById(R.id.title);
        if (action == ACTION_REGISTER) {
            titleTV.setText(getResources().getString(R.string.title_register));
        } else if (action == ACTION_ACCOUNT) {
            titleTV.setText(getResources().getString(R.string.title_package));
        } else if (action == ACTION_ORDER) {
            titleTV.setText(getResources().getString(R.string.title_order));
        } else if (action == ACTION_ABOUT) {
            titleTV.setText(getResources().getString(R.string.title_about));
        } else if (action == ACTION_COMMUNITY) {
            titleTV.setText(getResources().getString(R.string.title_community));
        } else if (action == ACTION_MYPROFILE) {
            titleTV.setText(getResources().getString(R.string.title_myprofile));
        } else if (action == ACTION_FORGET_PASSWORD) {
            titleTV.setText(getResources().getString(
                    R.string.title_forgot_password));
        } else if (action == ACTION_LICENSE) {
            // The license page hides the normal title bar and shows its own panel, whose agree,
            // decline and close buttons are handled in onClick.
            findViewById(R.id.title_bar).setVisibility(View.GONE);
            findViewById(R.id.title_license).setVisibility(View.VISIBLE);
        }else if(action==ACTION_SMART_SERVICE){
        	Bundle extras = intent.getExtras();
        	titleTV.setText(extras.getString(SERVICE_NAME));
        	// The URL is trimmed before use because buildUrl appends it as it is.
        	serviceUrl = extras.getString(WebFrameActivity.SERVICE_URL).trim();
        }
        
        loadingView = (ItvLoadingView) findViewById(R.id.loading);
        retryView = findViewById(R.id.retry);
        findViewById(R.id.btn_back).setOnClickListener(this);
        retryView.setOnClickListener(this);
        findViewById(R.id.agree).setOnClickListener(this);
        findViewById(R.id.decline).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.content);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(ItvFramework.getUserAgentHeader());
        // File-URL access settings exist from API 16, the level above ICE_CREAM_SANDWICH_MR1, and
        // are turned off there so file pages cannot read other files or origins.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        //设置WebView透明
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
        // The mixed-content setting exists from API 21; NEVER_ALLOW blocks http resources inside
        // https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        instance.acceptCookie();
        if (Build.VERSION.SDK_INT > 21) {
            instance.acceptThirdPartyCookies(webView);
        }

        webView.addJavascriptInterface(new JsBridge() {
            @Override
            @JavascriptInterface
            public void n_close() {
                // Called from page script when the page wants this screen closed.
                finish();
            }


            @Override
            @JavascriptInterface
            public void n_share(final String pkg, final String subject,
                                final String text) {
                Intent intent = new Intent();
                // A blank package name leaves the intent open to every app that handles
                // text/plain, and a given one limits it to that app; either way a chooser titled
                // with the subject is shown.
                if (!StringUtils.isBlank(pkg)) {
                    intent.setPackage(pkg);
                }
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent = Intent.createChooser(intent, subject);
                startActivity(intent);
            }

            /** 扫码登录 */
            @Override
            @JavascriptInterface
            public void n_scanQR() {
                // With the camera permission the scanner opens for a result that onActivityResult
                // handles; without it only the permission request is made, and the page must call
                // n_scanQR again afterwards.
                if (ContextCompat.checkSelfPermission(WebFrameActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(WebFrameActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, RemoteKeyCodes.ActivityRequestCodes.REQUEST_SCAN_QR);
                } else {
                    ActivityCompat.requestPermissions(WebFrameActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUESTCODE);
                }
            }

            @Override
            @JavascriptInterface
            public void n_login(String userName, String password) {
                // The credentials from the page are sent together with the stored "Last_Token"
                // preference, or null if none is stored. A successful login closes this screen.
                new MobileLogin(userName, password, AppPreferences.getInstance(WebFrameActivity.this).getString("Last_Token", null)).request(new IRequest.RequestCallback() {

                    @Override
                    public void success(IRequest request) {
                        finish();
                    }

                    @Override
                    public void failure(IRequest request, Throwable e) {
                        Toast.makeText(WebFrameActivity.this, getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
                    }
                });
            }


            @Override
            @JavascriptInterface
            public void n_play(String programId) {
                VedioDetailDAO.load(null, programId, new ICallback.AbsCallback() {
                    @Override
                    public void success(Object object) {
                        // A null detail result is ignored without a message. Otherwise the detail
                        // object is passed to PlayerActivity under "PARM_VEDIO".
                        VedioDetailInfo program = (VedioDetailInfo) object;
                        if (program != null) {
                            Intent playIntent = new Intent();
                            playIntent.setClass(WebFrameActivity.this, PlayerActivity.class);
                            playIntent.putExtra("PARM_VEDIO", program);
                            startActivity(playIntent);
                        }
                    }
                });
            }

            @Override
            @JavascriptInterface
            public void n_startBrowser(String uri) {
                final Intent intent = new Intent();
                // Hands any URI from the page to the system, so an outside browser or app opens it
                // instead of this WebView.
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }


        }, CLIENT_INTERFACE);

        webView.loadUrl(buildUrl());

        webView.setWebViewClient(new WebViewClient() {
            // Tracks the current load only: onPageStarted clears it and onReceivedError sets it.
            // onPageFinished still fires after an error, and without this flag it would show the
            // failed page over the retry view.
            public boolean hasError = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!hasError) {
                    webView.setVisibility(View.VISIBLE);
                }
                // The loading view is hidden whether or not the load failed.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                retryView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                hasError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                hasError = true;
                retryView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // The load is cancelled on any certificate error, and the user is not asked.
                super.onReceivedSslError(view, handler, error);
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links are loaded in this WebView with serviceUrl as the Referer
                // header. Any other scheme goes to the system through ACTION_VIEW, and if no app
                // can open it a toast asks the user to install one.
                if (url.startsWith("http:") || url.startsWith("https:")) {

                    if(url.startsWith("weixin://wap/pay?")){
                        //处理微信支付
                        final Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", serviceUrl);
                    view.loadUrl(url, extraHeaders);
                } else {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.share_please_install), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                // Returning true in every case means the WebView never follows a link by itself;
                // each link is loaded or handed off above.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // This works alongside the page callbacks: the loading view stays up until
                // progress reaches 100.
                if (progress == 100) {
                    loadingView.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and the scanner's own result code must match, so a cancelled scan
        // is ignored.
        if (requestCode == RemoteKeyCodes.ActivityRequestCodes.REQUEST_SCAN_QR &&
                resultCode == RemoteKeyCodes.ActivityRequestCodes.RESULT_SCAN_QR) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            try {
                String webServerKey = "REPLACE_WITH_WEBSERVER_KEY";
                // The scanned text is Triple-DES decrypted and read as JSON with "v" (only
                // logged), "u" and "p". optString returns "" for a missing key, so a code lacking
                // either credential takes the failure-toast branch. A decryption or JSON error is
                // caught and only printed, so no toast is shown.
                String plantext = TripleDesCrypto.decryptWithKey(webServerKey, scanResult);
                final JSONObject jsonObject = new JSONObject(plantext);
                Log.d("itvapp", "sao yi sao version = " + jsonObject.optString("v"));
                final String username = jsonObject.optString("u");
                String password = jsonObject.optString("p");
                //用用户名,密码登陆
                if(!"".equals(username)&&!"".equals(password)){
                    // Uses the same login request as n_login, and success likewise closes this
                    // screen.
                    new MobileLogin(username,password,AppPreferences.getInstance(WebFrameActivity.this).getString("Last_Token", null)).request(new IRequest.RequestCallback() {
                        @Override
                        public void success(IRequest request) {
                            finish();
                        }

                        @Override
                        public void failure(IRequest request, Throwable e) {
                            Toast.makeText(WebFrameActivity.this,"扫码失败~！",Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    Toast.makeText(WebFrameActivity.this,"扫码失败~！",Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            // Back first steps through the page history and closes the screen only when there is
            // no earlier page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
           
        } else if (view.getId() == R.id.retry) {
            // Retry shows the loading view straight away, since reload starts a new load and
            // onPageStarted resets the error state.
            retryView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            webView.reload();
           
        } else if (view.getId() == R.id.agree) {
            // Agree records the choice and opens MainActivity, then finishes this screen; decline
            // and close only finish it.
            markDeclareShown();
            finish();
           
        } else if (view.getId() == R.id.decline || view.getId() == R.id.close) {
            finish();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key behaves like btn_back; when there is no page history the default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void markDeclareShown() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        // Sets "declare_show" to false before MainActivity starts, so it sees the updated value.
        prefs.putBoolean("declare_show", false);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    
    private String buildUrl() {
        StringBuilder sb = new StringBuilder();
        String domain = null;
        if (!StringUtils.isBlank(ItvContext.getSelfDomain())) {
        	domain = ItvContext.getSelfDomain().endsWith("/")?ItvContext.getSelfDomain():ItvContext.getSelfDomain()+"/";
        }
        // Register, order, account, community and license use their own configured address only
        // when it is non-blank. If no branch applies, sb stays empty and an empty string is
        // returned.
        if (action == ACTION_REGISTER && !StringUtils.isBlank(ItvContext.getRegisterDomain())) {
            sb.append(ItvContext.getRegisterDomain());
        } else if (!StringUtils.isBlank(domain) && action == ACTION_ORDER) {
            sb.append(domain).append("order");
            String contentID = getIntent().getStringExtra(CONTENT_ID);
            if (!StringUtils.isBlank(contentID)) {
                sb.append("?content=" + contentID);
            }
        } else if (!StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL")) && action == ACTION_ACCOUNT) {
            sb.append(ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"));
        } else if (action == ACTION_LICENSE
                && !StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL"))) {
            // The license URL is returned as configured, with none of the query parameters added
            // below.
            return ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL");
        } else if (action == ACTION_COMMUNITY && !StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"))) {
            sb.append(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"));
        } else if (action == ACTION_ABOUT) {
            sb.append(domain).append("about");
        } else if (action == ACTION_MYPROFILE) {
            sb.append(domain).append("profile");
            Log.v("ceshi", domain);
        } else if(action == ACTION_FORGET_PASSWORD){
        	sb.append(domain).append("getpwd");
        } else if (action == ACTION_SMART_SERVICE) {
        	sb.append(serviceUrl);
        }
        if (sb.length() != 0) {
            if (sb.lastIndexOf("/") + 1 == sb.length()) {
                sb = sb.deleteCharAt(sb.lastIndexOf("/"));
            }
            if (sb.indexOf("?") == -1) {
                sb.append("?");
            } else {
                sb.append("&");
            }

            sb.append("lg=" + ItvFramework.getLanguageName());
            sb.append("&dt=" + ItvFramework.getVendorId());
            sb.append("&pt=" + ItvFramework.getDeviceType());
            sb.append("&u=" + ItvContext.getToken());
            // ec is "1" in strict mode and "0" otherwise.
            sb.append("&ec="+(ItvFramework.isStrictMode()?"1":"0"));
            // ukey is built from the app ID and the configured user ID.
            sb.append("&ukey=" + TripleDesCrypto.buildToken(ItvFramework.getAppId(), ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null));
            sb.append("&version="+ItvFramework.resolveAppVersion());

            // oid, ctid and checkkey are added only when their configured values are non-blank.
            String oid = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
            if (!StringUtils.isBlank(oid)) {
                sb.append("&oid=" + oid);
            }

            String ctid = ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID");
            if (!StringUtils.isBlank(ctid)) {
                sb.append("&ctid=" + ctid);
            }
            String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
            if (!StringUtils.isBlank(checkKey)) {
                sb.append("&checkkey=" + checkKey);
            }
        }
        // the query carries the token and keys, so only the part before it is logged
        int queryStart = sb.indexOf("?");
        Log.d("itvapp", "WebFrameActivity url=" + (queryStart == -1 ? sb.toString() : sb.substring(0, queryStart)));
        return sb.toString();
    }
}
