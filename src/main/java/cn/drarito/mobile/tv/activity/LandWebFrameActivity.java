/*
 * Shows a full-screen web page inside a WebView and lets that page drive the app through a
 * JavaScript bridge. The page URL comes from a configured community domain, followed by query
 * parameters that describe the device, the language and the session. The bridge lets the page
 * close the screen, start a camera QR scan, share text, play a video, open a URI or log in.
 * WebViewClient callbacks switch between the loading, retry and web views. A QR result comes back
 * through onActivityResult, where it is decrypted and parsed as JSON, and its account and password
 * go to MobileLogin. onCreate must call initViews before initWebView, because the URL depends on
 * the action field that initViews sets.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

import app.itv.core.ItvFramework;
import app.crypto.TripleDesCrypto;
import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.bridge.JsBridge;
import app.launcher.data.AppPreferences;
import app.launcher.data.DeviceInfo;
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

import org.json.JSONObject;

public class LandWebFrameActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Default when the intent has no ACTION extra. It is the only value for which
	 * buildCommunityUrl returns a non-empty URL.
	 */
	public static final int ACTION_COMMUNITY = 7;

	public static final String ACTION = "action";
	/**
	 * Global name under which page scripts reach the bridge, for example client.n_close().
	 */
	public static final String JS_INTERFACE_NAME = "client";

	public ItvLoadingView loadingView;
	public View retryView;
	public WebView webView;
	/**
	 * Read from the intent in initViews. It must be set before initWebView runs, because
	 * buildCommunityUrl reads it.
	 */
	public int action = 0;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void initWebView() {
		this.webView = ((WebView) findViewById(R.id.content));
		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.getSettings().setAppCacheEnabled(false);
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webView.getSettings().setUserAgentString(DeviceInfo.getInstance().getUserAgent());

		// The file-URL access setters exist only from API 16, so they are guarded by the SDK
		// check.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
			this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		// A transparent background lets the layout behind show through while the page has not
		// painted.
		webView.setBackgroundColor(0);
		webView.getBackground().setAlpha(0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.acceptCookie();

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.acceptThirdPartyCookies(this.webView);
		}

		this.webView.addJavascriptInterface(new JsBridge() {

			/**
			 * 关闭页面
			 */
			@Override
			@JavascriptInterface
			public void n_close() {
				LandWebFrameActivity.this.finish();
			}

			/**
			 * 二维码扫描登录
			 */
			@Override
			@JavascriptInterface
			public void n_scanQR() {

				// When the camera permission is not granted, this call only requests it and
				// returns without opening the scanner.
				if (ContextCompat.checkSelfPermission(LandWebFrameActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(LandWebFrameActivity.this,
							new String[]{Manifest.permission.CAMERA},
							CAMERA_PERMISSION_REQUESTCODE);
				} else {
					Intent it = new Intent(LandWebFrameActivity.this, CaptureActivity.class);
					// The scanner's answer arrives in onActivityResult under this same request
					// code.
					startActivityForResult(it, RemoteKeyCodes.ActivityRequestCodes.REQUEST_CODE);
				}
			}

			/**
			 * 分享到其它应用
			 * @param title 主题
			 * @param description 内容
			 * @param packageName 目标应用包名
			 */
			@Override
			@JavascriptInterface
			public void n_share(String packageName, String title,
					String description) {
				Intent intent = new Intent();
				// A blank package leaves the chooser open to every app that handles ACTION_SEND.
				// Otherwise only that package is offered.
				if (!StringUtils.isBlank(packageName)) {
					intent.setPackage(packageName);
				}
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, description);
				Intent sendIntent = Intent.createChooser(intent, title);
				LandWebFrameActivity.this.startActivity(sendIntent);
			}

			@Override
			@JavascriptInterface
			public void n_play(String videoID) {

				// Only a non-null detail object opens PlayerActivity. A null result is ignored
				// without any message.
				VedioDetailDAO.load(null, videoID, new ICallback.AbsCallback(){

					@Override
					public void success(Object data) {
						if (data != null){
							VedioDetailInfo info = (VedioDetailInfo) data;

							Intent intent = new Intent();
							intent.setClass(LandWebFrameActivity.this, PlayerActivity.class);
							intent.putExtra("PARM_VEDIO", info);
							startActivity(intent);
						}
					}
				});
			}

			/**
			 * 用默认浏览器打开其它页面
			 */
			@Override
			@JavascriptInterface
			public void n_startBrowser(String packageName) {
				// The packageName argument is parsed as a URI and passed to ACTION_VIEW, so any
				// scheme with a handler can open.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				String str = packageName;
				Uri localUri = Uri.parse(str);
				intent.setData(localUri);
				LandWebFrameActivity.this.startActivity(intent);
			}

			@Override
			@JavascriptInterface
			public void n_login(String sn, String passwd) {

				// Passes the stored Last_Token preference, or null if none was saved. Success
				// closes this screen, and failure shows a toast.
				new MobileLogin(sn, passwd, AppPreferences.getInstance(LandWebFrameActivity.this).getString("Last_Token", null))
						.request(new IRequest.RequestCallback() {
							@Override
							public void success(IRequest request) {
								LandWebFrameActivity.this.finish();
							}

							@Override
							public void failure(IRequest request, Throwable ex) {
								Toast.makeText(LandWebFrameActivity.this, getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
							}
						});

			}
		}, JS_INTERFACE_NAME);

		// The URL is empty unless action is ACTION_COMMUNITY.
		String url = buildCommunityUrl();

		webView.loadUrl(url);

		webView.setWebViewClient(new WebViewClient() {

			// Tracks errors for the current page only. onPageStarted resets it and onReceivedError
			// sets it. onPageFinished still fires after an error, so this flag keeps the web view
			// hidden and the retry view visible.
			public boolean hasError = false;

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!hasError) {
					LandWebFrameActivity.this.getWebView().setVisibility(View.VISIBLE);
				}
				LandWebFrameActivity.this.getLoadingView().setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LandWebFrameActivity.this.getRetryView().setVisibility(View.GONE);
				LandWebFrameActivity.this.getWebView().setVisibility(View.GONE);
				LandWebFrameActivity.this.getLoadingView().setVisibility(View.VISIBLE);
				hasError = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				hasError = true;

				LandWebFrameActivity.this.getRetryView().setVisibility(View.VISIBLE);
				LandWebFrameActivity.this.getWebView().setVisibility(View.GONE);
				LandWebFrameActivity.this.getLoadingView().setVisibility(View.GONE);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				// Cancelling stops the load on any certificate error, so such pages never display.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Non-http(s) URLs go to the system as a VIEW intent, and a missing handler
				// throws, which shows the install toast. http(s) URLs reload in this same WebView.
				// Every branch returns true, so the WebView never navigates on its own.
				if (!url.startsWith("http:") && !url.startsWith("https:")) {
					// 此处可以捕捉部分重要url的url scheme,然后做相应处理
					try {
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
						LandWebFrameActivity.this.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(LandWebFrameActivity.this.getApplicationContext(), LandWebFrameActivity.this.getString(R.string.share_please_install), Toast.LENGTH_SHORT).show();
					}
				} else if (url.startsWith("weixin://wap/pay?")) {
					// 此处可以捕捉部分重要url的url scheme,然后做相应处理
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					startActivity(intent);
					return true;
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Loading view is visible until progress reaches 100, alongside the page-start and
				// page-finish callbacks.
				if (newProgress == 100) {
					LandWebFrameActivity.this.getLoadingView().setVisibility(View.GONE);
				} else {
					LandWebFrameActivity.this.getLoadingView().setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a scanner result carrying RESULT_CODE is handled. It expects an extras bundle with
		// a "result" string.
		if (requestCode == RemoteKeyCodes.ActivityRequestCodes.REQUEST_CODE && resultCode == RemoteKeyCodes.ActivityRequestCodes.RESULT_CODE) {

			String result = data.getExtras().getString("result");

			try {

				String pwd = "REPLACE_WITH_24_CHAR_KEY";

				// The scanned text is decrypted, then read as JSON with "v" (logged only), "u"
				// (account) and "p" (password).
				String content = TripleDesCrypto.decryptWithKey(pwd, result);

				JSONObject jsonObject = new JSONObject(content);

				Log.d("itvapp", "sao yi sao version = " + jsonObject.optString("v"));

				String account = jsonObject.optString("u");
				String password = jsonObject.optString("p");

				// optString yields "" for missing keys, so a payload without u or p shows the
				// failure toast. A decrypt or JSON exception is only printed, with no toast.
				if(!"".equals(account) && !"".equals(password)){
					new MobileLogin(account, password, AppPreferences.getInstance(LandWebFrameActivity.this).getString("Last_Token", null))
							.request(new IRequest.RequestCallback() {
								@Override
								public void success(IRequest request) {
									LandWebFrameActivity.this.finish();
								}

								@Override
								public void failure(IRequest request, Throwable ex) {
									Toast.makeText(LandWebFrameActivity.this, "扫码失败~！", Toast.LENGTH_SHORT).show();
								}
							});
				}else {
					Toast.makeText(LandWebFrameActivity.this, "扫码失败~！", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String buildCommunityUrl() {
		StringBuilder strBuilder = new StringBuilder();

		if (this.action == ACTION_COMMUNITY) {
			strBuilder.append(ItvContext
					.getParm("cn.drarito.api.config.domain.COMMUNITY"));
		}

		if (strBuilder.length() != 0) {
			// lastIndexOf("/") + 1 equals the length exactly when the last character is a slash.
			if (strBuilder.lastIndexOf("/") + 1 == strBuilder.length()) {
				strBuilder = strBuilder.deleteCharAt(strBuilder
						.lastIndexOf("/"));
			}
			if (strBuilder.indexOf("?") == -1) {
				strBuilder.append("?");
			} else {
				strBuilder.append("&");
			}

			// 系统语言
			String language = ItvFramework.getLanguageName();

			strBuilder.append("lg=" + language);
			strBuilder.append("&dt=" + ItvFramework.getVendorId());
			strBuilder.append("&pt=" + ItvFramework.getDeviceType());
			strBuilder.append("&u=" + ItvContext.getToken());
			strBuilder.append("&uname="
					+ ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));

			strBuilder.append("&ec="
					+ (ItvFramework.isStrictMode() ? "1" : "0"));
			strBuilder.append("&version=" + ItvFramework.resolveAppVersion());

			// 获取节点ID
			String oid = ItvContext
					.getParm("cn.drarito.api.config.parm.NODE_ID");

			// Node, city and check key are appended only when they are configured and non-blank.
			if (!StringUtils.isBlank(oid)) {
				strBuilder.append("&oid=" + oid);
			}

			// 获取城市ID
			String ctid = ItvContext
					.getParm("cn.drarito.api.config.auth.CITY_ID");

			if (!StringUtils.isBlank(ctid)) {
				strBuilder.append("&ctid=" + ctid);
			}

			// 获取checkkey
			String checkKey = ItvContext
					.getParm("cn.drarito.api.config.auth.CHECK_KEY");

			if (!StringUtils.isBlank(checkKey)) {
				strBuilder.append("&checkkey=" + checkKey);
			}
		}
		return strBuilder.toString();
	}

	/**
	 * Turns off the "declare_show" preference, then opens MainActivity. onClick finishes this
	 * screen afterwards.
	 */
	private void acceptDeclaration() {
		AppPreferences.getInstance(LandWebFrameActivity.this).putBoolean("declare_show", false);
		Intent mainIntent = new Intent(LandWebFrameActivity.this, MainActivity.class);
		LandWebFrameActivity.this.startActivity(mainIntent);
	}

	private void initViews() {
		// Falls back to ACTION_COMMUNITY when the caller passed no action.
		this.action = getIntent().getIntExtra(ACTION, ACTION_COMMUNITY);

		TextView mTitle = ((TextView) findViewById(R.id.title));

		switch (this.action) {
			case ACTION_COMMUNITY:
				mTitle.setText(getString(R.string.title_community));

			default:
				break;
		}

		this.loadingView = ((ItvLoadingView) findViewById(R.id.loading));
		this.retryView = findViewById(R.id.retry);

		// Back, retry and close get this activity as their click listener.
		findViewById(R.id.btn_back).setOnClickListener(this);
		this.retryView.setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The back button steps back through web history, and finishes only when there is none
		// left.
		if (v.getId() == R.id.btn_back) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		} else if (v.getId() == R.id.retry) {
			// onPageStarted resets these views again when the reload begins.
			this.retryView.setVisibility(View.GONE);
			this.loadingView.setVisibility(View.VISIBLE);
			this.webView.reload();
		} else if (v.getId() == R.id.agree) {
			acceptDeclaration();
			finish();
		} else if (v.getId() == R.id.decline) {
			finish();
		} else if (v.getId() == R.id.close) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must run before setContentView, or the window rejects it.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_webframe);
		initViews();
		initWebView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back mirrors the on-screen back button. Other keys, or back with no history, go
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private View getRetryView() {
		return retryView;
	}

	private WebView getWebView() {
		return webView;
	}

	private ItvLoadingView getLoadingView() {
		return loadingView;
	}
}
