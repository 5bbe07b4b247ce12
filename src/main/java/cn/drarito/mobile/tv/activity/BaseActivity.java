/*
 * Serves as the base for the app's activities. It keeps text at font scale 1 and applies the saved
 * language on create and resume. It sends users who have no user id back to SplashActivity and
 * reports lifecycle changes to OnlineStatusReporter. It also tracks a single login dialog, which a
 * QR scan result can fill in and submit. Denied permission requests are answered with a toast
 * chosen by the request code.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import app.itv.core.ItvFramework;
import app.crypto.TripleDesCrypto;
import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.launcher.data.AppPreferences;
import app.dialog.LoginDialog;
import app.model.RemoteKeyCodes;
import app.player.status.OnlineStatusReporter;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;

import java.util.Locale;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
	/**
	 * These request codes are matched in onRequestPermissionsResult; which requests use them is
	 * decided by the activities that ask for permissions.
	 */
	public static final int CAMERA_PERMISSION_REQUESTCODE = 1004;
	public static final int MICROPHONE_PERMISSION_REQUESTCODE = 1005;
	public static final int STORAGE_PERMISSION_REQUESTCODE = 1006;
	public static final int REQUEST_INSTALL_PACKAGE = 1007;
	public static final int REQUEST_INSTALL_UNRESOURCE_APP = 1008;
	public final static int LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE = 1009;
	/**
	 * onCreate reads this flag, so an activity must have it false before BaseActivity.onCreate
	 * runs if it is to stay open without a user id.
	 */
	public boolean loginRequired = true;
	public LoginDialog loginDialog;

	/**
	 * Only a dialog that is showing is cancelled and dropped; a dialog that is not showing stays
	 * referenced. Exceptions while cancelling are swallowed.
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

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		if (res != null) {
			Configuration conf = res.getConfiguration();
			if (conf != null && conf.fontScale != 1.0f) {
				conf.fontScale = 1.0f;
				res.updateConfiguration(conf, res.getDisplayMetrics());
			}
		}
		return res;
	}

	/**
	 * A blank stored language leaves the locale untouched. When language choice is disabled,
	 * Chinese is forced whatever the stored value is, with English as the fallback if that throws.
	 */
	public void applyAppLocale() {
		String value = AppPreferences.getInstance(this).getString("language", "");
		if (!StringUtils.isBlank(value)) {
			Configuration config = getResources().getConfiguration();
			AppConfig.currentLanguage = value;
			if (!AppConfig.languageChoiceEnabled) {
				try {
					Locale selectedLocale = new Locale("zh");
					config.locale = selectedLocale;
					ItvFramework.setLanguage(config.locale.getLanguage());
					getBaseContext().getResources().updateConfiguration(config, null);
				} catch (Exception e) {
					Locale selectedLocale = new Locale("en");
					config.locale = selectedLocale;
					ItvFramework.setLanguage(config.locale.getLanguage());
					getBaseContext().getResources().updateConfiguration(config, null);
				}
				return;
			}

			// Only locales without a country count, and only English, Thai or Chinese when each is
			// enabled, and only when they equal the stored value. For example, a stored "th" with
			// thaiSupported false finds no match, so the current locale is applied again
			// unchanged.
			Locale[] locales = Locale.getAvailableLocales();
			for (Locale locale : locales) {
				String lan = locale.getLanguage();
				if (StringUtils.isBlank(locale.getCountry())) {
					if ("en".equals(lan) || (AppConfig.thaiSupported && "th".equals(lan))|| (AppConfig.chineseSupported && "zh".equals(lan))) {
							if (AppConfig.currentLanguage.equals(lan)) {
								// setLocale is used above API 17; older versions set the public
								// locale field instead.
								if (Build.VERSION.SDK_INT > 17) {
									config.setLocale(new Locale(locale.getLanguage()));
								} else{
									config.locale = new Locale(locale.getLanguage());
								}
								ItvFramework.setLanguage(locale.getLanguage());
							}
					}
				}
			}
			getBaseContext().getResources().updateConfiguration(config, null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A QR login result is used only while a login dialog is set; otherwise it is ignored.
		if (requestCode == RemoteKeyCodes.ActivityRequestCodes.REQUEST_CODE) {
			if (resultCode == RemoteKeyCodes.ActivityRequestCodes.RESULT_CODE) {
				if (loginDialog != null) {
					String encryptedData = data.getExtras().getString("result");
					String key = "QR_LOGIN_KEY_PLACEHOLDER";
					try {
						// The payload is Triple DES text holding JSON. Its "u" and "p" fields fill
						// the username and password, and then the login button is clicked. An
						// exception at any step skips the rest, so the click happens only after
						// both fields are filled.
						String result = TripleDesCrypto.decryptWithKey(key, encryptedData);
						JSONObject obj = new JSONObject(result);
						Log.d("itvapp", "sao yi sao version = " + obj.optString("v"));
						EditText text = (EditText) loginDialog.findViewById(R.id.login_username_edit);
						text.setText(obj.optString("u"));
						text = (EditText) loginDialog.findViewById(R.id.login_password_edit);
						text.setText(obj.optString("p"));
						loginDialog.findViewById(R.id.login_button).performClick();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyAppLocale();
		// The activity is finished and the splash screen opened when no user id is set.
		// Registration below still runs, so the unregister call in onDestroy stays paired with it.
		if (StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")) && loginRequired) {
			finish();
			startActivity(new Intent(this, SplashActivity.class));
		}
		OnlineStatusReporter.getInstance().registerActivity(this);
	}

	@Override
	public void onDestroy() {
		OnlineStatusReporter.getInstance().unregisterActivity(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		OnlineStatusReporter.getInstance().onPaused();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case CAMERA_PERMISSION_REQUESTCODE:
				// Only the first grant result is checked; any non-zero value means the permission
				// was denied.
				if (grantResults != null && grantResults.length > 0) {
					if (grantResults[0] != 0) {
						Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.permission_tips_camera), Toast.LENGTH_SHORT).show();
					}
				}
				// The first three cases return without calling super, while the local-push case
				// and any unknown code reach super below.
				return;
			case MICROPHONE_PERMISSION_REQUESTCODE:
				if (grantResults != null && grantResults.length > 0) {
					if (grantResults[0] != 0) {
						Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.permiission_tips_micro), Toast.LENGTH_SHORT).show();
					}
				}
				return;
			case STORAGE_PERMISSION_REQUESTCODE:
				if (grantResults != null && grantResults.length > 0) {
					if (grantResults[0] != 0) {
						Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.permission_tips_storage), Toast.LENGTH_SHORT).show();
					}
				}
				return;
			case LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE:
				if (grantResults != null && grantResults.length > 0) {
					if (grantResults[0] != 0) {
						Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.perimission_local_push_no_permission), Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		OnlineStatusReporter.getInstance().onResumed();
		// The language is applied again on resume, so a language changed in another screen takes
		// effect when the user returns.
		applyAppLocale();
	}

	public void setLoginDialog(LoginDialog loginDialog) {
		// Any earlier dialog is cancelled first, so only one login dialog is tracked at a time.
		cancelLoginDialog();
		this.loginDialog = loginDialog;
	}

	private boolean isNewStbVersion(String version) {
		// Parses the part before the first dot. "302.1" gives 302, which is newer, while "301.9"
		// gives false. A version with no dot makes substring throw, and that also returns false.
		int index = version.indexOf(".");
		Log.d("itvapp", "Recevied STB version " + version);
		try {
			int startup = Integer.parseInt(version.substring(0, index));
			if (startup > 301) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

}
