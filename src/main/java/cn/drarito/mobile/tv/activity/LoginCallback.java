/*
 * Handles the reply to the MobileLogin request that SplashActivity.login sends. On success it
 * starts the push service, sets the splash login flag and asks for globalization texts. When the
 * login center is on, it also saves the domain, node and credentials. It then stores the new token
 * and moves on only if the advert countdown has already ended. On failure it clears the flag and
 * replaces any open error dialog with a login-failure dialog that LoginDialogCallback handles.
 */
package cn.drarito.mobile.tv.activity;

import android.app.Activity;

import app.ad.loader.AdvertsManager;
import app.config.AppConfig;
import app.itv.core.ItvFramework;
import app.launcher.data.AppPreferences;
import app.launcher.data.DeviceInfo;
import app.launcher.data.DialogFactory;
import app.launcher.data.HostPreferences;
import app.launcher.data.TextUtils2;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.service.PushService;

public class LoginCallback implements IRequest.RequestCallback {
    public final SplashActivity splashActivity;
    public final Activity activity;

    public LoginCallback(
            SplashActivity splashActivity,
            Activity activity) {
        this.splashActivity = splashActivity;
        this.activity = activity;
    }

    @Override
    public void success(IRequest request) {
        PushService.start(splashActivity); // 不区分匿名和非匿名
        SplashActivity.setLoginSuccess(splashActivity, true);
        SplashActivity.callGlobalization(splashActivity);
        if (AppConfig.loginCenterEnabled) {
            AppPreferences.getInstance(activity).putBoolean("isfirstlogin", false);
            AppPreferences.getInstance(activity).putString("domain", ItvFramework.getClientId());
            AppPreferences.getInstance(activity).putString("current_node", AppConfig.currentNodeName);
            // The credentials are read back from ItvContext's shared data and stored under the
            // client id, so each domain keeps its own user name and password.
            HostPreferences.getInstance(splashActivity).putString(ItvFramework.getClientId(), "user_name", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"));
            HostPreferences.getInstance(splashActivity).putString(ItvFramework.getClientId(), "pass_word", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD"));
        }
        DeviceInfo.getInstance().persistConfig();
        AdvertsManager.getInstance().setUserAgent(ItvFramework.getUserAgentHeader());
        // Saved so that the next SplashActivity.login passes it to MobileLogin as the last token.
        AppPreferences.getInstance(activity).putString("Last_Token", ItvContext.getToken());
        // handler 中改变变量的值
        if (SplashActivity.getCountdown(splashActivity) == -1) {
            // The countdown is -1 once the advert has ended or been skipped. While it is still
            // running, the handler's own navigateNext call will now find loginSuccess true and
            // leave.
            splashActivity.navigateNext();
        }
    }

    @Override
    public void failure(IRequest request, Throwable cause) {
        SplashActivity.setLoginSuccess(splashActivity, false);
        if (splashActivity.errorDialog != null) {
            splashActivity.errorDialog.dismiss();
        }
        // The dialog is kept on the activity so that a later failure or onDestroy can dismiss it.
        splashActivity.errorDialog =
                DialogFactory.showLoginFailure(activity, cause.getMessage(), new LoginDialogCallback(this));
        // For this one code the text becomes the cached globalized message, or the
        // password_changed string when that message is blank.
        if ("311002".equals(cause.getMessage())) {
            String errorText = Globalization.getInstance().obtaionCode(activity, cause.getMessage());
            errorText = TextUtils2.isBlank(errorText) ? splashActivity.getString(R.string.password_changed) : errorText;
            splashActivity.errorDialog.setContentText(errorText);
        }
    }
}
