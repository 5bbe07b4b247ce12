/*
 * Login screen that accepts a typed account and password, or a device picked from the SmartManager
 * list. The login button and the keyboard action on the password field both lead to performLogin,
 * which sends MobileLogin with the stored token. Picking a device fills the fields from its
 * ServerInfo, clicks login, connects to the device and turns off list clicks. A failed login, or a
 * log entry that is not ok, turns list clicks back on. On a fully ok login, the user ID and
 * password are saved to preferences, unless the fields were filled from the list.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.smart.remote.ServerInfo;
import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.ui.adapter.ServerListAdapter;
import app.launcher.data.AppPreferences;
import app.launcher.data.SmartManager;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;

import org.json.JSONArray;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public EditText usernameEdit;
    public EditText passwordEdit;
    public Button loginButton;
    public Button registerButton;
    public TextView telephoneText;

    public ListView clientList = null;
    public ServerListAdapter clientAdapter = null;
    public View stbListView;
    /**
     * Points at the activity itself. Anonymous callbacks use it for toasts and preferences.
     */
    public Context context = this;

    /**
     * Set when a device pick fills the fields, so that a successful login does not store those
     * values as the user's credentials.
     */
    public boolean fillingFromList = false;
    public String defaultName = "";

    private void hideSoftKeyboard() {
        // peekDecorView may return null before the window exists. The keyboard is hidden only once
        // a view with a window token is attached.
        View view = getWindow().peekDecorView();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initViews() {
        loginButton = findViewById(R.id.login_button);
        registerButton = findViewById(R.id.register_button);

        usernameEdit = findViewById(R.id.login_username_edit);
        passwordEdit = findViewById(R.id.login_password_edit);
        telephoneText = findViewById(R.id.login_txt_tel);
        stbListView = findViewById(R.id.stb_list);

        clientList = findViewById(R.id.client_list);
        // The adapter and the item-click lookup both use SmartManager's device list, so list
        // positions match.
        clientAdapter = new ServerListAdapter(this, SmartManager.getInstance().getDeviceList());
        SmartManager.getInstance().setDeviceListener(new SmartManager.DeviceListListener() {
            @Override
            public void onDevicesChanged() {
                clientAdapter.notifyDataSetChanged();
                updateStbListVisibility();
            }
        });
        clientList.setAdapter(clientAdapter);

        clientList.setOnItemClickListener(itemClickListener);

        String servicePhone = ItvContext.getParm("cn.drarito.api.config.parm.SERVICE_PHONE");

        if (!StringUtils.isBlank(servicePhone)) {
            telephoneText.setText(getString(R.string.login_txt_tel) + servicePhone);
            telephoneText.setVisibility(View.VISIBLE);
        } else {
            telephoneText.setVisibility(View.GONE);
        }

        usernameEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);

        // 添加监听器
        passwordEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // This keyboard path trims the input, while the button path sends it
                        // untrimmed. For example, " a " logs in as "a" here. Returning false keeps
                        // the editor's default action handling.
                        String username = usernameEdit.getText().toString()
                                .trim();
                        String password = passwordEdit.getText().toString()
                                .trim();
                        if ("".equals(username) || "".equals(password)) {
                            Toast.makeText(LoginActivity.this.context,
                                    getString(R.string.error_login_password), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            performLogin(username, password);
                        }
                        hideSoftKeyboard();
                        return false;
                    }
                });

        // Loads the remembered default name, fills it in, and moves focus to the password field.
        if (!"".equals(defaultName = AppPreferences.getInstance(context).getString("default_name", ""))) {
            usernameEdit.setText(defaultName);
            passwordEdit.requestFocus();
        }


        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        updateStbListVisibility();
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ServerInfo info = (ServerInfo) SmartManager.getInstance().getDeviceList().get(position);

            usernameEdit.setText(info.getLabel());
            passwordEdit.setText(info.getLoginServer());
            fillingFromList = true;

            // performClick runs onClick synchronously, so the login request starts before the
            // device connect.
            loginButton.performClick();

            SmartManager.getInstance().connect(info);

            // Turns off further picks while this login is pending. performLogin turns them back on
            // after a failure or a log entry that is not ok.
            clientList.setOnItemClickListener(null);
        }
    };

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.login_button) {
            String sName = usernameEdit.getText().toString();
            String sPass = passwordEdit.getText().toString();

            if ("".equals(sName) || "".equals(sPass)) {
                Toast.makeText(context,
                        getString(R.string.error_login_password), Toast.LENGTH_SHORT)
                        .show();
            } else {
                performLogin(sName, sPass);
            }
        }

    }

    private void performLogin(final String accessKey, final String passwd) {
        new MobileLogin(accessKey, passwd, AppPreferences.getInstance(this).getString("Last_Token", null))
                .request(new IRequest.RequestCallback() {
                    @Override
                    public void success(IRequest arg0) {

                        // A request that succeeds still fails if any log entry has "ok" other than
                        // 1; a missing key counts as 0. That case shows the error, re-enables list
                        // clicks and returns before saving. If reading the log throws, the error
                        // is only printed and saving still runs.
                        JSONArray jLog = ((MobileLogin)arg0).getLog();
                        try {
                            for (int i = 0; i < jLog.length(); i++) {
                                int ok = jLog.getJSONObject(i).optInt("ok", 0);
                                if (ok != 1){
                                    Toast.makeText(LoginActivity.this.context,
                                            getString(R.string.error_login)
                                            , Toast.LENGTH_SHORT).show();
                                    clientList.setOnItemClickListener(itemClickListener);
                                    return;
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        // Stores the server-side USER_ID, not the typed name, as both user_name
                        // and default_name, together with the password as entered.
                        if (!fillingFromList) {
                            AppPreferences.getInstance(LoginActivity.this.context).putString("user_name", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
                            AppPreferences.getInstance(LoginActivity.this.context).putString("default_name", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
                            AppPreferences.getInstance(LoginActivity.this.context).putString("pass_word", passwd);
                        }
                    }

                    @Override
                    public void failure(IRequest arg0, Throwable arg1) {
                        clientList.setOnItemClickListener(itemClickListener);
                    }
                });
    }

    private void updateStbListVisibility() {
        // Hides the device list container whenever the adapter is empty.
        if (clientAdapter.getCount() > 0) {
            stbListView.setVisibility(View.VISIBLE);
        } else {
            stbListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews looks up its views.
        setContentView(R.layout.activity_login);
        initViews();
    }

}
