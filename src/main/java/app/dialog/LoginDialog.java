/*
 * Shows the account login form, sends the credentials through MobileLogin and, when every log
 * entry of the result is accepted, persists the account data and notifies the host activity and
 * the LoginCallback. Both the login button and the keyboard's editor action validate the trimmed
 * fields, lock the form with showLoadingState and start performLogin. The request callback then
 * either restores the form through enableInputs on a rejected entry, or closes the dialog and runs
 * the post-login steps. The loggingIn flag, shared by performLogin and onKeyDown, blocks the back
 * key while a request is pending.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.itv.core.ItvFramework;
import app.launcher.data.AppPreferences;
import app.launcher.data.DeviceInfo;
import app.launcher.data.GestureController;
import app.launcher.data.HostPreferences;
import app.model.RemoteKeyCodes;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.BaseActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDialog extends Dialog implements View.OnClickListener {

    public interface JsonResultListener {
        void onResult(JSONObject jsonObject);
    }

    public interface LoginCallback {
        void failure(Throwable throwable);

        void onSuccess();
    }

    public Button loginButton, registerButton, scanButton = null;
    public EditText usernameEdit, passwordEdit;
    public TextView telTextView;
    public Activity activity;
    /**
     * Read from AppPreferences "default_name" at construction; performLogin does not update it, so
     * resetFields restores this original value.
     */
    public String lastUsername = "";
    public LoginCallback callback;
    /**
     * When true, back cancels the dialog and finishes the activity. When false, back is swallowed
     * during a login and otherwise left to Dialog.
     */
    public boolean cancelable = false;
    /**
     * Set at the start of performLogin and cleared on every result path.
     */
    public boolean loggingIn = false;

    public LoginDialog(Activity context, LoginCallback callback, boolean cancelable) {
        super(context, R.style.login_dialog_style);
        activity = context;
        this.callback = callback;
        this.cancelable = cancelable;
        initViews();
    }

    /**
     * Called from onStop. It dismisses the dialog, refills the username with the value read at
     * construction rather than the one just typed, and clears the password.
     */
    private void resetFields() {
        this.dismiss();
        usernameEdit.setText(lastUsername);
        passwordEdit.setText("");
    }

    private void showLoadingState() {
        // Moves focus to the login button before the edit fields are disabled; enableInputs undoes
        // each of the following steps.
        loginButton.requestFocus();
        usernameEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        loginButton.setBackgroundResource(R.drawable.dialog_confirm_press);
        loginButton.setText(activity.getResources().getString(R.string.button_login_wait));
        loginButton.setClickable(false);
        registerButton.setClickable(false);
        scanButton.setClickable(false);
    }

    private void hideKeyboard() {
        View view = getWindow().peekDecorView();
        // peekDecorView returns null while the window has no decor, and a null token means the
        // window is not attached; in either case there is nothing to hide.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initViews() {
        setContentView(R.layout.dialog_login);
        loginButton = (Button) this.findViewById(R.id.login_button);
        registerButton = (Button) this.findViewById(R.id.register_button);
        scanButton = (Button) this.findViewById(R.id.sao_yi_sao_btn);

        // Register is removed from the layout (GONE) when no register domain is set.
        // Forgot-password below only becomes INVISIBLE and keeps its space.
        if (StringUtils.isBlank(ItvContext.getRegisterDomain())) {
            registerButton.setVisibility(View.GONE);
        } else {
            registerButton.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isBlank(ItvContext.getSelfDomain())) {
            findViewById(R.id.forgot_password).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
        }

        usernameEdit = (EditText) this.findViewById(R.id.login_username_edit);
        passwordEdit = (EditText) this.findViewById(R.id.login_password_edit);
        telTextView = (TextView) findViewById(R.id.login_txt_tel);
        String phoneNumberText = ItvContext.getParm("cn.drarito.api.config.parm.SERVICE_PHONE");
        // The service phone line is shown only for a non-blank config value, appended to the
        // localized label.
        if (!StringUtils.isBlank(phoneNumberText)) {
            telTextView.setText(activity.getString(R.string.login_txt_tel) +
                    phoneNumberText);
            telTextView.setVisibility(View.VISIBLE);
        } else {
            telTextView.setVisibility(View.GONE);
        }
        usernameEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        // Fires for any editor action on the password field. Unlike the login button, it starts
        // the request before locking the form. Returning false leaves the default action handling
        // in place.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                String username = usernameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                if (!"".equals(username) && !"".equals(password)) {
                    performLogin(username, password);
                    showLoadingState();
                } else {
                    Toast.makeText(activity,
                            activity.getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
                }
                hideKeyboard();
                return false;
            }
        });

        lastUsername = AppPreferences.getInstance(activity)
                .getString("default_name", "");
        // With a remembered username, focus moves to the password field.
        if (!"".equals(lastUsername)) {
            usernameEdit.setText(lastUsername);
            passwordEdit.requestFocus();
        }

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        findViewById(R.id.forgot_password).setOnClickListener(this);
        scanButton.setOnClickListener(this);

        // The scan button is only reachable when remote control is enabled in AppConfig.
        if (!AppConfig.remoteControlEnabled) {
            scanButton.setVisibility(View.GONE);
        }

    }

    /**
     * The username is saved as "default_name" before the request, so it is remembered even if
     * login fails. The previous session's "Last_Token" (null on a first login) is sent with the
     * credentials.
     */
    private void performLogin(final String username, final String password) {
        loggingIn = true;
        registerButton.setVisibility(View.GONE);
        findViewById(R.id.forgot_password).setVisibility(View.GONE);
        AppPreferences.getInstance(activity).putString("default_name", username);
        String lastToken = AppPreferences.getInstance(activity).getString("Last_Token", null);
        MobileLogin mobileLogin = new MobileLogin(username, password, lastToken);
        mobileLogin.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest IRequest, Throwable throwable) {
                // A request failure closes the dialog and hands the error to the callback instead
                // of restoring the form.
                cancel();
                callback.failure(throwable);
                loggingIn = false;
            }

            @Override
            public void success(IRequest IRequest) {
                // Every log entry must carry ok == 1; an entry without "ok" counts as 0. The first
                // failing entry shows an error, unlocks the form, restores register and
                // forgot-password from the domains and returns. For example, entries
                // [{ok:1},{ok:0}] stop at index 1.
                JSONArray log = ((MobileLogin) IRequest).getLog();
                int i = 0;
                try {
                    for (i = 0; i < log.length(); i++) {
                        JSONObject jsonObject = log.getJSONObject(i);
                        if (jsonObject.optInt("ok", 0) != 1) {
                            Toast.makeText(activity,
                                    activity.getString(R.string.error_login),
                                    Toast.LENGTH_SHORT).show();
                            enableInputs();
                            loggingIn = false;
                            registerButton.setVisibility(StringUtils.isBlank(ItvContext.getRegisterDomain()) ? View.GONE : View.VISIBLE);
                            findViewById(R.id.forgot_password).setVisibility(StringUtils.isBlank(ItvContext.getSelfDomain()) ? View.INVISIBLE : View.VISIBLE);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // An exception while reading the log is only printed, and control continues
                    // into the success steps below.
                    e.printStackTrace();
                }
                // The stored user name is the server's USER_ID rather than the typed text, while
                // the typed password is stored as entered.
                AppPreferences.getInstance(activity).putString("user_name",
                        ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));

                AppPreferences.getInstance(activity).putString("pass_word",
                        password);

                // 保存用户名和密码
                HostPreferences.getInstance(activity).putString(
                        ItvFramework.getClientId(),
                        "user_name",
                        (String) ItvContext.getAllData().get(
                                "cn.drarito.api.config.auth.USER_ID"));
                // The per-client copies are keyed by ItvFramework's current client id, and both
                // values are taken from ItvContext's data map.
                HostPreferences.getInstance(activity).putString(
                        ItvFramework.getClientId(),
                        "pass_word",
                        (String) ItvContext.getAllData().get(
                                "cn.drarito.api.config.auth.USER_PWD"));
                DeviceInfo.getInstance().persistConfig();
                // PlayerActivity or MainActivity gets its cancelLoginDialog call before this
                // dialog cancels itself.
                if (activity instanceof PlayerActivity) {
                    ((PlayerActivity) activity).cancelLoginDialog();
                } else if (activity instanceof MainActivity) {
                    ((MainActivity) activity).cancelLoginDialog();
                }
                // The dialog is closed and the form unlocked before onSuccess runs; loggingIn
                // stays true until after the callback and the gesture reset.
                cancel();
                enableInputs();
                AppConfig.packageTipsPending = true;
                callback.onSuccess();
                GestureController.getInstance(activity).reset();
                loggingIn = false;
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).updateTabVisibility();
                }
                // The new token is saved last and becomes the "Last_Token" sent by the next
                // performLogin.
                PushService.start(activity);
                AppPreferences.getInstance(activity).putString("Last_Token",
                        ItvContext.getToken());
            }
        });
    }

    /**
     * Restores what showLoadingState changed; it leaves alone the register and forgot-password
     * visibility that performLogin hid.
     */
    private void enableInputs() {
        usernameEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        loginButton.setBackgroundResource(R.drawable.dialog_confirm_normal);
        loginButton.setText(activity.getResources().getString(R.string.button_login));
        loginButton.setClickable(true);
        registerButton.setClickable(true);
        scanButton.setClickable(true);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the dialog with a BaseActivity or SplashActivity each time it is attached;
        // other activities are not told.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setLoginDialog(this);
        } else if (activity instanceof SplashActivity) {
            ((SplashActivity) activity).setLoginDialog(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                String username = usernameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                if ("".equals(username) || "".equals(password)) {
                    Toast.makeText(activity,
                            activity.getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
                } else {
                    showLoadingState();
                    performLogin(username, password);
                }
                break;
            case R.id.register_button:
                // Register and forgot-password both cancel the dialog and open WebFrameActivity,
                // differing only in the "action" extra (0 vs 6). A PlayerActivity host is also
                // finished.
                cancel();
                Intent registerIntent = new Intent(activity, WebFrameActivity.class);
                registerIntent.putExtra("action", 0);
                activity.startActivity(registerIntent);
                if (activity instanceof PlayerActivity) {
                    activity.finish();
                }
                break;
            case R.id.forgot_password:
                cancel();
                Intent forgotPasswordIntent = new Intent(activity, WebFrameActivity.class);
                forgotPasswordIntent.putExtra("action", 6);
                activity.startActivity(forgotPasswordIntent);
                if (activity instanceof PlayerActivity) {
                    activity.finish();
                }
                break;
            case R.id.sao_yi_sao_btn:
                // Without camera permission this click only requests it with code 1004 and opens
                // no scanner.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                            1004);
                } else {
                    Intent intent = new Intent(activity, CaptureActivity.class);
                    // The scan result returns to the activity's onActivityResult, not to this
                    // dialog.
                    activity.startActivityForResult(intent,
                            RemoteKeyCodes.ActivityRequestCodes.CAPTURE_REQUEST_CODE);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A cancelable dialog closes and finishes the host activity on back. Otherwise back is
        // consumed while a login is pending and passed to Dialog the rest of the time.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && cancelable) {
            this.cancel();
            activity.finish();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && loggingIn) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialog calls onStop after every dismiss or cancel, so each close resets the fields; the
        // extra dismiss inside resetFields then finds the dialog already closed.
        resetFields();
    }

}
