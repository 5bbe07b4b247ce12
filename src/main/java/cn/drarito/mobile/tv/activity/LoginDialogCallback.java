/*
 * Handles the buttons of the login-failure dialog built in LoginCallback.failure. Confirm clears
 * the saved credentials, but only for one tag. Cancel shows the agreement dialog when the tag is
 * in the splash error-code list, and otherwise retries login.
 */
package cn.drarito.mobile.tv.activity;

import app.dialog.ConfirmDialog;
import app.launcher.data.AppPreferences;
import app.launcher.data.DialogFactory;

public class LoginDialogCallback implements DialogFactory.ConfirmListener {
    public final LoginCallback loginCallback;

    public LoginDialogCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        if ("302018".equals(dialog.getTag())) {
            AppPreferences.getInstance(loginCallback.activity).putString("user_name", "");
            AppPreferences.getInstance(loginCallback.activity).putString("pass_word", "");
        }
    }

    @Override
    public void onCancel(ConfirmDialog dialog) {
        String errorString = dialog.getTag();
        if (SplashActivity.getErrorCodes(loginCallback.splashActivity).contains(errorString)) {
            SplashActivity.showLicenseDialog(loginCallback.splashActivity);
        } else {
            // The credentials are reread from preferences, not taken from the activity fields, so
            // any clear already stored there is used.
            String userNameNew = AppPreferences.getInstance(loginCallback.activity).getString("user_name", "");
            String passWordNew = AppPreferences.getInstance(loginCallback.activity).getString("pass_word", "");
            loginCallback.splashActivity.login(userNameNew, passWordNew, loginCallback.activity);
        }
    }
}
