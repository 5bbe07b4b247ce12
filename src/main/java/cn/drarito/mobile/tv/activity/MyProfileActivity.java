/*
 * Shows the signed-in user's profile and lets the user log off. onCreate inflates the layout and
 * initViews wires the buttons, then starts loadUserInfo. That shows a loading overlay, requests
 * the user info and fills in the name, phone, mobile, email, app version and device fields. A
 * failure whose message contains "2012" opens a re-login dialog; a successful re-login reloads the
 * info and restarts the push service. Log off goes through a confirm dialog into logoff, which
 * sends a MobileLogin with the stored Last_Token. Success tears down the device connection and
 * push service, clears the saved credentials and closes the screen.
 */
package cn.drarito.mobile.tv.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.launcher.data.ConnectionType;
import app.launcher.data.DialogFactory;
import app.launcher.data.GestureController;
import app.launcher.data.AppPreferences;
import app.launcher.data.SmartManager;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.UserInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserInfoRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.service.PushService;

public class MyProfileActivity extends BaseActivity {

    /**
     * A loading overlay shown while a request is in flight. Each callback path hides it again.
     */
    public RelativeLayout loadingView;

    /**
     * Holds the re-login dialog so its own callbacks can cancel it. Every showReloginDialog call
     * replaces it.
     */
    public LoginDialog logoffDialog;

    /**
     * One listener serves both the log-off and the back buttons, dispatched by view id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.my_profile_logoff) {
                ConfirmDialog dialog = DialogFactory.createConfirmDialog(MyProfileActivity.this, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        dialog.cancel();
                    }

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        // logoff is called before the dialog closes. It sends the request and then
                        // shows the loading overlay.
                        MyProfileActivity.this.logoff();
                        dialog.cancel();

                    }
                });

                dialog.setContentText(MyProfileActivity.this.getString(R.string.my_profile_logoff_txt));
                dialog.show();
            } else if (v.getId() == R.id.my_profile_back_img) {
                MyProfileActivity.this.finish();
            }
        }
    };

    /**
     * Requests the user info and shows the overlay until either callback runs.
     */
    private void loadUserInfo() {
        loadingView.setVisibility(View.VISIBLE);

        UserInfoRequest request = new UserInfoRequest(MyProfileActivity.this);

        request.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest _ireq, Throwable e) {

                Log.d("itvapp", "MyProfileActivity getUserInfo error - " + e.getMessage());

                // getMessage() can return null, hence the check. The match is a substring test, so
                // any message that contains "2012" anywhere leads to the re-login dialog.
                if (e.getMessage() != null && e.getMessage().contains("2012")) {
                    showReloginDialog();
                } else {
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(MyProfileActivity.this, MyProfileActivity.this.getString(R.string.net_connect_error), 0).show();
                }
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void success(IRequest _ireq) {
                UserInfoRequest request = (UserInfoRequest) _ireq;
                UserInfo userInfo = request.getUserInfo();

                String packageName = MyProfileActivity.this.getPackageName();
                String version = "";
                try {
                    // If the package lookup fails, the version shown stays an empty string.
                    version = MyProfileActivity.this.getPackageManager().getPackageInfo(packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }

                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_name)).setText(userInfo.getUserName());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_phone)).setText(userInfo.getHomePhone());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_mobile)).setText(userInfo.getMobilePhone());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_email)).setText(userInfo.getEmail());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_appversion))
                        .setText(version);
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_sysversion))
                        .setText(Build.MODEL + "(" + Build.VERSION.RELEASE + ")");

                // The overlay is hidden only after every field has been filled.
                loadingView.setVisibility(View.GONE);
            }

        });
    }

    private void initViews() {
        // Needs the layout from onCreate, because all of these views are looked up by id.
        loadingView = (RelativeLayout) this.findViewById(R.id.my_profile_logoff_loading);

        this.findViewById(R.id.my_profile_logoff).setOnClickListener(clickListener);
        this.findViewById(R.id.my_profile_back_img).setOnClickListener(clickListener);

        loadUserInfo();
    }

    /**
     * Opens the re-login dialog. A failed attempt can loop back here through the failure dialog's
     * cancel button, so the user can keep retrying.
     */
    private void showReloginDialog() {
        this.logoffDialog = DialogFactory.createChoiceDialog(this, new LoginDialog.LoginCallback() {

            @Override
            public void onSuccess() {
                MyProfileActivity.this.logoffDialog.cancel();
                // After a successful re-login the profile is fetched again, and the new data
                // replaces the earlier error state.
                MyProfileActivity.this.loadUserInfo();

                //重新登录，打开长连接
                PushService.start(MyProfileActivity.this);
            }

            @Override
            public void failure(Throwable e) {
                // The re-login dialog closes first. Confirming the failure notice just closes it,
                // while cancelling it reopens the re-login dialog.
                MyProfileActivity.this.logoffDialog.cancel();
                DialogFactory.showLoginFailure(MyProfileActivity.this, e.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.cancel();
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        dialog.cancel();
                        MyProfileActivity.this.showReloginDialog();
                    }
                });
            }
        }, false);
        this.logoffDialog.show();
    }

    /**
     * Logs off by sending MobileLogin with empty user and password and the token saved under
     * Last_Token. That token may be null if nothing was ever stored.
     */
    private void logoff() {
        String token = AppPreferences.getInstance(this).getString("Last_Token", null);
        MobileLogin mobileLogin = new MobileLogin("", "", token);
        mobileLogin.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest _ireq, Throwable e) {
                // Confirming the failure only hides the overlay. Cancelling calls logoff again,
                // which shows the overlay once more, so the overlay stays up while retrying.
                DialogFactory.showLoginFailure(MyProfileActivity.this, e.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        MyProfileActivity.this.logoff();
                    }
                });

            }

            @Override
            public void success(IRequest _ireq) {
                // The TV connection is dropped first, then its state is set to NONE so nothing
                // still treats it as connected.
                SmartManager.getInstance().disconnect();
                SmartManager.getInstance().setState(ConnectionType.NONE);

                PushService.stop(getApplicationContext());

                // Clears the saved user name and password so they are not reused after logging
                // off.
                AppPreferences.getInstance(MyProfileActivity.this).putString("user_name", "");
                AppPreferences.getInstance(MyProfileActivity.this).putString("pass_word", "");

                loadingView.setVisibility(View.GONE);
                // finish() does not stop this callback, so the gesture reset and the token save
                // below still run.
                MyProfileActivity.this.finish();
                GestureController.getInstance(MyProfileActivity.this).reset();
                // Stores the token that ItvContext holds after the call as Last_Token. That is the
                // value the next logoff will send.
                AppPreferences.getInstance(MyProfileActivity.this).putString("Last_Token", ItvContext.getToken());
            }
        });

        // Shown after the request is issued. Success hides it, and so does confirming the failure
        // dialog.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        this.initViews();
    }

}
