/*
 * Shows a list of login nodes, lets the user pick one or scan a QR code, and logs in against the
 * chosen node's domain. The node list comes in through the LoginNodeCallback methods and is passed
 * through handler, which fills the ListView on the main thread. A click either opens the main
 * screen at once, when the node's domain matches the current client id, or switches the client id
 * and calls loginWithCredentials. On success the session token, node and per-host credentials are
 * saved and the app moves on to the license web page or MainActivity. On failure a dialog offers
 * retry paths; before any switch the previous domain is stored through setEncryptedToken, so
 * confirming the dialog can restore the client id from it.
 */
package cn.drarito.mobile.tv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.ad.loader.AdvertsManager;
import app.itv.core.ItvFramework;
import app.crypto.TripleDesCrypto;
import app.device.NetworkUtils;
import app.task.PooledTask;
import app.config.AppConfig;
import app.ui.adapter.LoginNodeAdapter;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.model.RemoteKeyCodes;
import app.launcher.data.AppPreferences;
import app.launcher.data.DeviceInfo;
import app.launcher.data.DialogFactory;
import app.launcher.data.HostPreferences;
import app.launcher.data.LoginNodeManager;
import app.launcher.data.TextUtils2;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.epg.GlobalizationRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiNodeActivity extends BaseActivity implements
		LoginNodeManager.LoginNodeCallback {
	/**
	 * Login success subtracts the elapsed time since this value from ZERO_TIME to get a navigation
	 * delay; this class never assigns it again after it starts at 0.
	 */
	private long startTime = ZERO_TIME;// 记录用户请求认证的开始时间
	private static final long ZERO_TIME = 0;
	/**
	 * Checked by every navigation runnable, so the screen is opened and this activity finished
	 * only while it is false.
	 */
	private boolean navigated = false;// 记录页面是否已经跳转。

	/**
	 * Region name of the selected node; login success copies it into AppConfig.currentNodeName and
	 * the "current_node" preference, and a QR login sets it to "".
	 */
	private String currentNode = null; // 节点名称

	private ListView nodeListView;
	private ImageView backImage;

	/**
	 * Set by onLoginNodesLoaded before message 0 is sent; the click listener indexes it by list
	 * position, so it must stay the same list the adapter shows.
	 */
	private List<LoginNode> loginNodes;

	private LoginNodeAdapter adapter = null;

	private ItvLoadingView loadingView; // 地址节点进度条

	private LinearLayout scanButton;

	private LoginDialog loginDialog;

	private String userName;
	private String password;

	/**
	 * Built when the activity is constructed, so messages are handled on the main thread; a
	 * message sent during onCreate is only handled after onCreate returns and initViews has set up
	 * the views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message 0 means loginNodes is ready: bind it to a new adapter, show the list, hide
			// the spinner and attach the click handling.
			if (msg.what == 0) {
				adapter = new LoginNodeAdapter(MultiNodeActivity.this,
						loginNodes);
				nodeListView.setAdapter(adapter);
				nodeListView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				nodeListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								LoginNode loginNode = loginNodes
										.get(position);
								// Stored before the branch so both the direct path and a later
								// login success record the chosen region name.
								currentNode = loginNode.getRegionName();
								if (TextUtils2.isSameText(
										extractDomain(ItvFramework
												.getClientId()),
										extractDomain(loginNode
												.getLoginDomainMain()))) {
									Intent intent = new Intent(
											MultiNodeActivity.this,
											MainActivity.class);
									// With no login on this path, the node name is saved here
									// instead of in a login success callback.
									AppConfig.currentNodeName = currentNode;
									AppPreferences
											.getInstance(
													MultiNodeActivity.this)
											.putString(
													"current_node",
													AppConfig.currentNodeName);
									Log.d("itvapp.multi",
											"new login domain："
													+ extractDomain(loginNode
															.getLoginDomainMain())
													+ "old login domain： "
													+ extractDomain(ItvFramework
															.getClientId()));
									startActivity(intent);

								} else {
									// Channel code is cleared before moving to a different domain.
									ItvFramework.setChannelCode(null);
									// The current client id's domain is stored as the encrypted
									// token; the failure dialogs' onConfirm reads it back through
									// getEncryptedToken to restore the client id if the new login
									// is given up.
									ItvFramework
											.setEncryptedToken(extractDomain(ItvFramework
													.getClientId()));
									// Credentials are first looked up in the per-host preferences
									// stored under the node's main domain, which login success
									// writes for each client id.
									String user_name = readPref(
											loginNode
													.getLoginDomainMain(),
											"user_name", "");
									String pass_word = readPref(
											loginNode
													.getLoginDomainMain(),
											"pass_word", "");

									// Both per-host values must be non-empty to use them;
									// otherwise the global "user_name"/"pass_word" preferences are
									// used, which may themselves be "" after a "302018" confirm.
									if (!TextUtils.isEmpty(user_name)
											&& !TextUtils
													.isEmpty(pass_word)) {
										// The client id is switched before the request, so
										// MobileLogin and the success callback, which writes
										// per-host data under getClientId(), both use the new
										// domain.
										ItvFramework
												.setClientId(loginNode
														.getLoginDomainMain());

										loadingView
												.setVisibility(View.VISIBLE);
										loginWithCredentials(user_name,
												pass_word,
												MultiNodeActivity.this);
									} else {
										user_name = AppPreferences
												.getInstance(
														MultiNodeActivity.this)
												.getString("user_name", "");
										pass_word = AppPreferences
												.getInstance(
														MultiNodeActivity.this)
												.getString("pass_word", "");
										ItvFramework
												.setClientId(loginNode
														.getLoginDomainMain());
										loadingView
												.setVisibility(View.VISIBLE);
										loginWithCredentials(user_name,
												pass_word,
												MultiNodeActivity.this);
									}
								}
							}
						});

			}
		}
	};

	/**
	 * Error codes for which cancelling the failure dialog opens the choice dialog from
	 * enterMainScreen instead of retrying with the saved global credentials.
	 */
	protected List<String> retryErrorCodes;

	private final int loginMode = 0;

	/**
	 * 从域名中提取主域名用于比较
	 * 
	 * @param str
	 *            The origin domain.
	 * @return the main domain, or str itself when nothing matches
	 */
	private String extractDomain(String str) {
		// A null or blank input gives null, not the input; two blank domains therefore compare as
		// two nulls in TextUtils2.isSameText.
		if (str == null || str.trim().equals("")) {
			return null;
		}
		Pattern pattern = Pattern
				.compile("(?<=//|)(([\\w-])+\\.)+[\\w-]+"); // 匹配以//为起始
														// 非//为结束的字符串
		Matcher matcher = pattern.matcher(str);
		String domain = "";
		if (matcher.find()) {
			domain = matcher.group();
		}
		// With no dotted run, as in "localhost", the input is returned unchanged.
		if (domain == "" || domain.length() == 0) {
			domain = str;
		}
		return domain;
	}

	/**
	 * The one failure dialog kept open; each failure path dismisses the old one before making a
	 * new one, and onDestroy dismisses it.
	 */
	private ConfirmDialog errorDialog = null;

	/**
	 * Only runs with an active network; it sends the cached "global_version" (null on first run),
	 * so the server can answer with what changed since that version.
	 */
	private void requestGlobalization() {
		if (NetworkUtils.isActiveNetworkConnected(MultiNodeActivity.this)) {
			new GlobalizationRetrofitRequest(AppPreferences.getInstance(
					MultiNodeActivity.this).getString("global_version", null))
					.request(new IRequest.RequestCallback() {

						@Override
						public void success(IRequest request) {
							// The callback type is shared, so the request is checked before the
							// cast to read its JSON.
							if (request instanceof GlobalizationRetrofitRequest) {
								final JSONObject globalization = ((GlobalizationRetrofitRequest) request)
										.getGlobalization();
								JSONObject globalCode = globalization
										.getJSONObject("GlobalCode");
								// The cache and version are only replaced when the reply has a
								// non-empty "GlobalCode" object, so an empty reply keeps the old
								// cache and version.
								if (globalCode != null && globalCode.size() > 0) {
									// The cache write and version save run on the pool thread; the
									// version is saved after the cache write, so a saved version
									// always has its cache already written.
									PooledTask.getThreadPool().execute(
											new Runnable() {

												@Override
												public void run() {
													Globalization
															.getInstance()
															.writeGlobalization2Cache(
																	MultiNodeActivity.this,
																	globalization
																			.toString());
													String version = globalization
															.getString("GlobalVersion");
													AppPreferences
															.getInstance(
																	MultiNodeActivity.this)
															.putString(
																	"global_version",
																	version);
												}
											});
								}
							}
						}

						@Override
						public void failure(IRequest request, Throwable throwable) {
							System.out.println();
						}
					});
		}
	}

	/**
	 * 读取节点用户名/密码
	 * 
	 * @param domain
	 *            域名
	 * @param type
	 *            类型 user_name/pass_word
	 * @param defVal
	 *            默认值
	 * @return 保存的值
	 */
	private String readPref(String domain, String type, String defVal) {
		// Each domain has its own SharedPreferences from HostPreferences, so two nodes keep their
		// user_name and pass_word apart.
		HostPreferences hprefs = HostPreferences.getInstance(this);
		SharedPreferences prefs = hprefs.getPreferences(domain);
		String key = prefs.getString(type, defVal);
		return key;
	}

	/**
	 * Clears and refills the list, so calling it again leaves no duplicates.
	 */
	private void initErrorCodes() {
		if (retryErrorCodes == null)
			retryErrorCodes = new ArrayList<String>();
		else
			retryErrorCodes.clear();
		// ALL ERROR CODE start with 3
		retryErrorCodes.add("311002");
		retryErrorCodes.add("302039");
		retryErrorCodes.add("302018");
		// common login error codes
		retryErrorCodes.add("302013");
		retryErrorCodes.add("302014");
		retryErrorCodes.add("302015");
		retryErrorCodes.add("302016");
		retryErrorCodes.add("302017");
	}

	private void initViews() {
		nodeListView = (ListView) findViewById(R.id.multinode_lv);
		backImage = (ImageView) findViewById(R.id.multi_node_back_img);
		loadingView = (ItvLoadingView) findViewById(R.id.nodeloadingView);
		scanButton = (LinearLayout) findViewById(R.id.saoyisao);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MultiNodeActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent,
						RemoteKeyCodes.ActivityRequestCodes.REQUEST_CODE);
			}

		});
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Sends MobileLogin with the userName and password fields and the saved "Last_Token"; its
	 * success path does the same saving and navigation as loginWithCredentials, and it is reached
	 * when the user cancels that method's failure dialog.
	 */
	private void reloginWithToken(final Activity activity) {
		String lastToken = AppPreferences.getInstance(activity).getString(
				"Last_Token", null);
		new MobileLogin(userName, password, lastToken)
				.request(new IRequest.RequestCallback() {

					@Override
					public void success(IRequest request) {
						// 国际化json文件请求，成功则写入本地缓存
						requestGlobalization();
						// Session and per-host credentials are saved only when the login center is
						// on; the per-host values come from the framework's auth data, not from
						// the request arguments.
						if (AppConfig.loginCenterEnabled) {
							AppConfig.currentNodeName = currentNode;
							AppPreferences
									.getInstance(activity)
									.putBoolean(
											"isfirstlogin",
											false);
							AppPreferences.getInstance(activity).putString(
									"domain", ItvFramework.getClientId());
							AppPreferences.getInstance(activity).putString(
									"current_node", AppConfig.currentNodeName);
							HostPreferences.getInstance(MultiNodeActivity.this)
									.putString(
											ItvFramework.getClientId(),
											"user_name",
											(String) ItvContext.getAllData()
													.get("cn.drarito.api.config.auth.USER_ID"));
							HostPreferences.getInstance(MultiNodeActivity.this)
									.putString(
											ItvFramework.getClientId(),
											"pass_word",
											(String) ItvContext.getAllData()
													.get("cn.drarito.api.config.auth.USER_PWD"));
						}
						// Runs on every success, after the optional saves; the User-Agent is
						// refreshed because login can change the framework header.
						DeviceInfo.getInstance().persistConfig();
						// 设置新的User-Agent
						AdvertsManager.getInstance().setUserAgent(
								ItvFramework.getUserAgentHeader());
						// Saved so the next MobileLogin from either method sends this token.
						AppPreferences.getInstance(activity).putString(
								"Last_Token", ItvContext.getToken());

						// Delay = ZERO_TIME - elapsed. With startTime 0 and a clock of
						// 1,700,000,000,000 ms, this is -1,700,000,000,000, which the next check
						// clamps to 0, so navigation is posted with no delay.
						long avaliableProgressTime = ZERO_TIME
								- (System.currentTimeMillis() - startTime);
						if (avaliableProgressTime < 0)
							avaliableProgressTime = ZERO_TIME;
						// Posted to a Handler on the thread running this callback, so the
						// navigation runs in a later message, not inside the request callback.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								// The license page opens when LICENSE_URL is set and
								// "declare_show" is true or unset; otherwise MainActivity opens.
								// Either way this activity finishes.
								if (!navigated) {
									String guide_show = AppPreferences
											.getInstance(activity).getBoolean(
													"declare_show", true) ? "1"
											: "0";

									// The result of isBlank is compared with false, so a blank or
									// missing LICENSE_URL always leads to MainActivity.
									if (TextUtils2
											.isBlank(ItvContext
													.getParm("cn.drarito.api.config.parm.LICENSE_URL")) == false
											&& guide_show.equals("1")) {
										Intent intent = new Intent(activity,
												WebFrameActivity.class);
										intent.putExtra("action", 3);
										startActivity(intent);
									} else {
										Intent intent = new Intent(activity,
												MainActivity.class);
										startActivity(intent);
									}

									finish();
								}
							}
						}, avaliableProgressTime);
					}

					@Override
					public void failure(IRequest request, Throwable throwable) {
						// 0 is View.VISIBLE, so the spinner is hidden only when it is showing.
						if (loadingView.getVisibility() == 0) {
							loadingView.setVisibility(View.GONE);
						}
						if (errorDialog != null) {
							errorDialog.dismiss();
						}
						// The throwable message is passed as the error code; the dialog's tag,
						// read by the listener below, selects each button's action.
						errorDialog = DialogFactory.showLoginFailure(activity,
								throwable.getMessage(),
								new DialogFactory.ConfirmListener() {

									@Override
									public void onCancel(ConfirmDialog dialog) {
										// Retry codes open the choice dialog; any other code
										// retries loginWithCredentials with the global saved
										// credentials, which may be "".
										if (retryErrorCodes.contains(dialog
												.getTag())) {
											enterMainScreen();
										} else {
											String user_name = AppPreferences
													.getInstance(activity)
													.getString("user_name", "");
											String pass_word = AppPreferences
													.getInstance(activity)
													.getString("pass_word", "");
											loginWithCredentials(user_name,
													pass_word, activity);
										}
									}

									@Override
									public void onConfirm(ConfirmDialog dialog) {
										// Code "302018" clears the global saved credentials, so
										// later fallbacks read "".
										if ("302018"
												.equals(dialog.getTag())) {
											AppPreferences
													.getInstance(activity)
													.putString(
															"user_name",
															"");
											AppPreferences
													.getInstance(activity)
													.putString(
															"pass_word",
															"");
										}
										if (loadingView.getVisibility() == 0) {
											loadingView
													.setVisibility(View.GONE);
										}
										// Restores the client id to the domain stored through
										// setEncryptedToken before the switch, so the session
										// stays on the previous node.
										ItvFramework
												.setClientId(ItvFramework
														.getEncryptedToken());
									}
								});
						// For "311002" the dialog text is replaced with the globalization cache's
						// text for that code, or with the password_changed string if none is
						// cached.
						if ("311002".equals(throwable.getMessage())) {
							String msg = Globalization.getInstance()
									.obtaionCode(activity,
											throwable.getMessage());
							if (TextUtils2.isBlank(msg)) {
								msg = getString(R.string.password_changed);
							}
							errorDialog.setContentText(msg);
						}
					}

				});
	}

	/**
	 * Shows the choice dialog; on success it opens the license page or MainActivity, with the same
	 * rule as login success. On failure its error dialog's cancel calls this method again, so the
	 * user can keep retrying.
	 */
	private void enterMainScreen() {
		LoginDialog dialog = DialogFactory.createChoiceDialog(this,
				new LoginDialog.LoginCallback() {

					@Override
					public void onSuccess() {
						// No delay here: navigation runs straight from the dialog callback.
						if (!navigated) {
							String guide_show = AppPreferences.getInstance(
									MultiNodeActivity.this).getBoolean(
									"declare_show", true) ? "1" : "0";

							if (TextUtils2.isBlank(ItvContext
									.getParm("cn.drarito.api.config.parm.LICENSE_URL")) == false
									&& guide_show.equals("1")) {
								Intent intent = new Intent(
										MultiNodeActivity.this,
										WebFrameActivity.class);
								intent.putExtra("action", 3);
								startActivity(intent);
							} else {
								Intent intent = new Intent(
										MultiNodeActivity.this,
										MainActivity.class);
								startActivity(intent);
							}

							finish();
						}
					}

					@Override
					public void failure(Throwable throwable) {
						// This error dialog is not stored in errorDialog, so onDestroy and later
						// failures do not dismiss it.
						DialogFactory.showLoginFailure(MultiNodeActivity.this,
								throwable.getMessage(),
								new DialogFactory.ConfirmListener() {

									@Override
									public void onCancel(ConfirmDialog dialog) {
										enterMainScreen();
									}

									@Override
									public void onConfirm(ConfirmDialog dialog) {
									}
								});
					}

				}, true);
		dialog.show();
	}

	/**
	 * Parses the part before the first "."; "302.1" gives true, "301.9" false. A version with no
	 * dot makes indexOf return -1, substring throws, and the catch returns false, as it also does
	 * for a non-numeric part.
	 */
	private boolean isNewStbVersion(String version) {
		int index = version.indexOf(".");
		Log.d("itvapp", "Recevied STB version " + version);
		boolean b = false;
		try {
			int subVersion = Integer.parseInt(version.substring(0, index));
			if (subVersion > 301) {
				b = true;
			}
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * False for a null context or when there is no active network; otherwise the active network's
	 * isAvailable() decides.
	 */
	public boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Main login path for node clicks, QR results and retries: sends MobileLogin with the given
	 * credentials and "Last_Token". Callers set the client id first, because the success path
	 * saves per-host credentials under getClientId().
	 */
	public void loginWithCredentials(final String user_name,
			final String pass_word, final Activity activity) {
		String lastToken = AppPreferences.getInstance(activity).getString(
				"Last_Token", null);
		new MobileLogin(user_name, pass_word, lastToken)
				.request(new IRequest.RequestCallback() {

					@Override
					public void success(IRequest request) {
						// 国际化json文件请求，成功则写入本地缓存
						requestGlobalization();
						// Unlike reloginWithToken, this saves the currentNode field straight to
						// "current_node"; both equal AppConfig.currentNodeName after the line
						// above.
						if (AppConfig.loginCenterEnabled) {
							AppConfig.currentNodeName = currentNode;
							AppPreferences
									.getInstance(activity)
									.putBoolean(
											"isfirstlogin",
											false);
							AppPreferences.getInstance(activity).putString(
									"domain", ItvFramework.getClientId());
							AppPreferences.getInstance(activity).putString(
									"current_node", currentNode);
							HostPreferences.getInstance(MultiNodeActivity.this)
									.putString(
											ItvFramework.getClientId(),
											"user_name",
											(String) ItvContext.getAllData()
													.get("cn.drarito.api.config.auth.USER_ID"));
							HostPreferences.getInstance(MultiNodeActivity.this)
									.putString(
											ItvFramework.getClientId(),
											"pass_word",
											(String) ItvContext.getAllData()
													.get("cn.drarito.api.config.auth.USER_PWD"));
						}
						DeviceInfo.getInstance().persistConfig();
						// 设置新的User-Agent
						AdvertsManager.getInstance().setUserAgent(
								ItvFramework.getUserAgentHeader());
						AppPreferences.getInstance(activity).putString(
								"Last_Token", ItvContext.getToken());

						// Same clamped delay as in reloginWithToken: while startTime is 0, the
						// result is always negative and becomes 0.
						long avaliableProgressTime = ZERO_TIME
								- (System.currentTimeMillis() - startTime);
						if (avaliableProgressTime < 0)
							avaliableProgressTime = ZERO_TIME;
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								if (!navigated) {
									String guide_show = AppPreferences
											.getInstance(activity).getBoolean(
													"declare_show", true) ? "1"
											: "0";
									if (TextUtils2
											.isBlank(ItvContext
													.getParm("cn.drarito.api.config.parm.LICENSE_URL")) == false
											&& guide_show.equals("1")) {
										Intent intent = new Intent(activity,
												WebFrameActivity.class);
										intent.putExtra("action", 3);
										startActivity(intent);
									} else {
										Intent intent = new Intent(activity,
												MainActivity.class);
										startActivity(intent);
									}

									finish();
								}
							}
						}, avaliableProgressTime);
					}

					@Override
					public void failure(IRequest request, Throwable throwable) {
						// The spinner was shown by the caller before the request; it is hidden
						// here so the dialog is not covered.
						if (loadingView.getVisibility() == 0) {
							loadingView.setVisibility(View.GONE);
						}
						if (errorDialog != null) {
							errorDialog.dismiss();
						}

						// Unlike the other failure dialogs, cancel here runs reloginWithToken
						// rather than checking retryErrorCodes.
						errorDialog = DialogFactory.showLoginFailure(activity,
								throwable.getMessage(),
								new DialogFactory.ConfirmListener() {

									@Override
									public void onConfirm(ConfirmDialog dialog) {
										if ("302018"
												.equals(dialog.getTag())) {
											AppPreferences
													.getInstance(activity)
													.putString(
															"user_name",
															"");
											AppPreferences
													.getInstance(activity)
													.putString(
															"pass_word",
															"");
										}
										if (loadingView.getVisibility() == 0) {
											loadingView
													.setVisibility(View.GONE);
										}
										ItvFramework
												.setClientId(ItvFramework
														.getEncryptedToken());
									}

									@Override
									public void onCancel(ConfirmDialog dialog) {
										// The spinner is shown again while the token-based retry
										// runs; that retry's failure path hides it.
										loadingView.setVisibility(View.VISIBLE);
										reloginWithToken(activity);
									}

								});
						// Same "311002" text replacement as in the other failure paths.
						if ("311002".equals(throwable.getMessage())) {
							String msg = Globalization.getInstance()
									.obtaionCode(activity,
											throwable.getMessage());
							if (TextUtils2.isBlank(msg)) {
								msg = getString(R.string.password_changed);
							}
							errorDialog.setContentText(msg);
						}
					}

				});
	}

	@Override
	public void onLoginNodesLoaded(List<LoginNode> loginNodes) {
		// The list is stored before the message is sent, because handleMessage reads the field and
		// not the message.
		this.loginNodes = loginNodes;
		handler.sendEmptyMessage(0);
	}

	@Override
	public void cancelLoginDialog() {
		try {
			// Exceptions from cancel are caught and ignored, so cleanup never stops the caller;
			// the field is cleared only after a cancel that does not throw.
			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.cancel();
				loginDialog = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void failure(Throwable throwable) {
		// Any earlier dialog is dismissed so only one failure dialog is open at a time.
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		// With no available network the error is replaced by code "300001", so the dialog reports
		// a network problem instead of the original message.
		if (!isNetworkAvailable(getApplicationContext())) {
			throwable = new Throwable("300001");
		}
		errorDialog = DialogFactory.showLoginFailureDialog(MultiNodeActivity.this,
				throwable.getMessage(),
				new DialogFactory.ConfirmListener() {

					@Override
					public void onConfirm(ConfirmDialog dialog) {
						if ("302018".equals(dialog.getTag())) {
							AppPreferences.getInstance(MultiNodeActivity.this)
									.putString("user_name", "");
							AppPreferences.getInstance(MultiNodeActivity.this)
									.putString("pass_word", "");
						}
					}

					@Override
					public void onCancel(ConfirmDialog dialog) {
						// A retry code leads to the choice dialog; other codes retry with the
						// global saved credentials, which may be "".
						if (retryErrorCodes.contains(dialog.getTag())) {
							enterMainScreen();
						} else {
							String user_name = AppPreferences.getInstance(
									MultiNodeActivity.this).getString(
									"user_name", "");
							String pass_word = AppPreferences.getInstance(
									MultiNodeActivity.this).getString(
									"pass_word", "");
							loginWithCredentials(user_name, pass_word,
									MultiNodeActivity.this);
						}
					}
				}, true);
		if ("311002".equals(throwable.getMessage())) {
			String msg = Globalization.getInstance().obtaionCode(
					MultiNodeActivity.this, throwable.getMessage());
			if (TextUtils2.isBlank(msg)) {
				msg = getString(R.string.password_changed);
			}
			errorDialog.setContentText(msg);
		}
		// This path calls show() itself, after the "311002" text has been set.
		errorDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RemoteKeyCodes.ActivityRequestCodes.REQUEST_CODE) {
			if (resultCode == RemoteKeyCodes.ActivityRequestCodes.RESULT_CODE) {
				// Only results with RESULT_CODE are read; the "result" extra holds the scanned
				// text in encrypted form.
				String result = data.getExtras().getString("result");
				try {
					// The text is decrypted with a fixed key and parsed as JSON. Any failure, in
					// the decryption, the parsing or a missing field, is caught, its stack trace
					// printed, and nothing else changes.
					String decode = TripleDesCrypto.decryptWithKey(
							"YOUR_QR_CODE_DECRYPT_KEY", result);
					JSONObject json = JSON.parseObject(decode);
					ItvFramework.setChannelCode(null);
					// As on a node click, the current domain is stored before the client id is
					// replaced with field "d", so a failed login can restore it.
					ItvFramework.setEncryptedToken(extractDomain(ItvFramework
							.getClientId()));
					String domain = json.getString("d");
					ItvFramework.setClientId(domain);
					String user_name = json.getString("u");
					String pass_word = json.getString("p");
					// A QR login has no region name, so "" is saved as the current node.
					currentNode = "";
					AppPreferences.getInstance(MultiNodeActivity.this)
							.putString("current_node", currentNode);
					loginWithCredentials(user_name, pass_word,
							MultiNodeActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		this.loginRequired = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_node_login);
		initErrorCodes();
		// Node loading starts before initViews, which works because the result reaches the views
		// only through handler, after onCreate returns.
		LoginNodeManager.getInstance().requestLoginNodes(MultiNodeActivity.this,
				userName);
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed after super.onDestroy so an open dialog is not left attached to the finished
		// activity.
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
	}

	@Override
	public void setLoginDialog(LoginDialog loginDialog) {
		// Any dialog still showing is cancelled before the new one replaces it, so at most one
		// login dialog is open.
		cancelLoginDialog();
		this.loginDialog = loginDialog;

	}

}
