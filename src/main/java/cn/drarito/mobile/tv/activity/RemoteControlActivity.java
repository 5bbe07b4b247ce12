/*
 * Runs a tabbed remote-control screen that turns taps, drags and tab choices into commands for a
 * set-top box through the shared SmartManager singleton. Each radio tab swaps a fragment into the
 * content frame, and the mouse tab also installs a touch listener that turns drags into relative
 * mouse moves and taps into OK keys. sendRemoteKey routes every command: over the local connection
 * when connected, as an MQTT payload when no device has been discovered, and otherwise to a
 * connect prompt. The connection state lives in SmartManager and is changed by connection
 * callbacks, MQTT send outcomes and a connectivity receiver; refreshConnectionView redraws the
 * status badge from it. The connection listener is bound in onCreate and cleared in onDestroy, and
 * the receiver is registered in onResume and unregistered in onDestroy.
 */
package cn.drarito.mobile.tv.activity;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;
import app.launcher.data.AppPreferences;
import app.launcher.data.ConnectionType;
import app.launcher.data.DialogFactory;
import app.launcher.data.MqttClient;
import app.launcher.data.SmartManager;
import app.dialog.ConfirmDialog;
import app.dialog.NetworkDisconnectDialog;
import app.model.RemoteKeyCodes;
import app.adverts.net.UrlUtils;
import app.smart.remote.Connection;
import app.smart.remote.ServerInfo;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.KeyboardFragment;
import cn.drarito.mobile.tv.fragment.MouseFragment;
import cn.drarito.mobile.tv.fragment.PushFragment;
import cn.drarito.mobile.tv.fragment.RemoteFragment;
import cn.drarito.mobile.tv.fragment.VoiceFragment;
import cn.drarito.mobile.tv.fragment.VoiceFragment_2;
import cn.drarito.mobile.tv.fragment.VoiceThFragment;
import cn.drarito.mobile.tv.service.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own RadioGroup listener and as SmartManager's connection listener, so tab changes
 * and connection events both arrive here.
 */
public class RemoteControlActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, SmartManager.ConnectionListener {
    public RadioGroup radioGroup;
    public TextView titleText;
    public FrameLayout contentFrame;
    public ImageView pushTypeImage;
    public TextView connectStateText;
    public FrameLayout mouseBtnGroup;
    public List<VedioDetailInfo> vedioDetailList = null;
    public Fragment currentFragment;
    /**
     * Last tab whose fragment was committed. A refused push tab reselects it, and it is updated
     * only at the end of onCheckedChanged.
     */
    private int checkedTabId = R.id.remoteControl_remote_radioBtn;
    public ConnectivityReceiver connectivityReceiver;
    public Handler handler;
    /**
     * Anchor of the current drag in pixels. After each step is sent it moves to the latest point,
     * so every mouse message carries only the change since the previous one.
     */
    public float downX = 0, downY = 0, moveX = 0, moveY = 0;
    /**
     * Cleared once a move passes the 6-pixel threshold, so lifting the finger after a drag does
     * not also send OK.
     */
    public boolean clickable = true;
    /**
     * Pixels per dp, read at the end of onCreate. Drag deltas are divided by it, so the box gets
     * density-independent offsets.
     */
    public float density = 1.0f;

    /**
     * One listener for the back image, the three mouse-mode buttons, both first-run tip overlays
     * and the connection label.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.remoteControl_back_img) {
                // Instrumentation's synchronous key injection may not be called on the main
                // thread, so it runs on a new thread. If injection throws, the activity finishes
                // directly instead.
                new Thread() {
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception e) {
                            finish();
                            Log.e("Exception when onBack", e.toString());
                        }
                    }
                }.start();
            } else if (v.getId() == R.id.remote_control_mouse_menu_btn) {
                // Type 1 carries a numeric key code as text; sendRemoteKey parses it back to an
                // int.
                sendRemoteKey(1, String.valueOf(RemoteKeyCodes.KeyCode.MENU));
            } else if (v.getId() == R.id.remote_control_mouse_home_btn) {
                sendRemoteKey(1, String.valueOf(RemoteKeyCodes.KeyCode.HOME));
            } else if (v.getId() == R.id.remote_control_mouse_back_btn) {
                sendRemoteKey(1, String.valueOf(RemoteKeyCodes.KeyCode.BACK));
            } else if (v.getId() == R.id.remote_control_mouse_tip_lay) {
                // Only hides the overlay. The first-run flag was already cleared when the tip was
                // shown.
                findViewById(R.id.remote_control_mouse_tip_lay).setVisibility(View.GONE);
            } else if (v.getId() == R.id.remote_control_keyboard_tip_lay) {
                findViewById(R.id.remote_control_keyboard_tip_lay).setVisibility(View.GONE);
            } else if (v.getId() == R.id.remote_control_choose_more) {
                onChooseMore(RemoteControlActivity.this);
            }
        }
    };

    /**
     * Set true when an MQTT send ends in onCancel and reset to false on every finger lift. In
     * sendRemoteKey it sends mouse moves through sendPayload straight away.
     */
    public boolean mqttMode = false;

    private void initTouchListener() {
        // Installed only by the mouse tab. onCheckedChanged removes it on every tab change, so
        // drags on other tabs send nothing.
        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clickable = true;
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    moveX = event.getX();
                    moveY = event.getY();
                    // Example: down at (100,100), move to (110,103) with density 2.0 gives dx 10,
                    // which passes the threshold; the payload is "5,2", since round(10/2)=5 and
                    // round(3/2)=round(1.5)=2.
                    if (Math.abs(moveX - downX) > 6 || Math.abs(moveY - downY) > 6) {
                        clickable = false;
                        sendRemoteKey(4, Math.round((moveX - downX) / density) + "," + Math.round((moveY - downY) / density));
                        downX = moveX;
                        downY = moveY;
                    } else {
                        // Small jitter leaves the anchor in place, so motion builds up until it
                        // crosses the threshold.
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Every lift drops mqttMode. A tap with no drag then sends OK as a plain key.
                    updateMqttMode(RemoteControlActivity.this, false);
                    if (clickable) {
                        sendRemoteKey(1, String.valueOf(RemoteKeyCodes.KeyCode.OK));
                    }
                }
                // Events are never consumed here, so the frame and its children still see the full
                // gesture.
                return false;
            }
        });
    }

    /**
     * Decides how to reach a box at startup. If already connected, only the badge is redrawn. If
     * devices were discovered, a matching one is connected locally. If none were found, an MQTT
     * info message probes for a remote box.
     */
    private void autoConnectStb() {
        // connected
        if (getConnManager().isConnected()) {
            Log.d("itvapp.remote", "stbConnManager: stb connected");
            refreshConnectionView();
        } else if (getConnManager().getDeviceList().size() >= 1 && !getConnManager().isConnected()) {
            Log.d("itvapp.remote", "stbConnManager: stb not connected，but ServerList != null");
            List<ServerInfo> list = getConnManager().getDeviceList();

            // The stored user id and password are compared with each device's label and
            // login-server fields. The first device matching both is connected, and if none
            // matches nothing further happens.
            String username = (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID");
            String userPwd = (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD");

            for (ServerInfo serverInfo : list) {
                if (username.equals(serverInfo.getLabel()) && userPwd.equals(serverInfo.getLoginServer())) {
                    getConnManager().connect(serverInfo);
                    Log.d("itvapp.remote", "stbConnManager:auto connect stb");
                    return;
                }
            }
        } else if (getConnManager().getDeviceList().size() <= 0 && !getConnManager().isConnected()) {
            // Timeout leaves the state at NONE and onCancel switches it to MQTT. Both then redraw
            // the badge.
            Log.d("itvapp.remote", "stbConnManager: ，ServerList null，go mqtt");
            Map<String, String> params = getConnManager().buildInfoParams();
            MqttClient.getInstance().send(params, new MqttClient.MqttResponseListener() {
                @Override
                public void onTimeout() {
                    getConnManager().setState(ConnectionType.NONE);
                    refreshConnection(RemoteControlActivity.this);
                }

                @Override
                public void onCancel() {
                    getConnManager().setState(ConnectionType.MQTT);
                    refreshConnection(RemoteControlActivity.this);
                }
            });
        }
    }

    /**
     * Acts only when AppConfig.smartPlayEnabled. CONNECTED restarts push and device search.
     * DISCONNECTED resets SmartManager and marks the state NONE. Other network states are ignored.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (info == null) {
                    // nothing to do without network info
                    return;
                }

                if (AppConfig.smartPlayEnabled) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        // start push
                        PushService.start(RemoteControlActivity.this);
                        SmartManager.getInstance().startSearch(context);
                    } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                        Log.d("itvapp.smart", "smartService stop");
                        SmartManager.getInstance().reset();
                        getConnManager().setState(ConnectionType.NONE);
                        refreshConnection(RemoteControlActivity.this);
                    }
                }
            }
        }
    }

    /**
     * Reached by tapping the connection label through onChooseMore. Any discovered device opens
     * the device list. With none and state NONE, MQTT is probed and a toast appears on timeout.
     * With no devices but state LOCAL or MQTT, nothing happens.
     */
    private void connectOrShowOptions() {

        if (getConnManager().getDeviceList().size() >= 1) {
            startStbListActivity();
        } else if (getConnManager().getState() == ConnectionType.NONE && getConnManager().getDeviceList().size() <= 0) {
            MqttClient.getInstance().send(getConnManager().buildInfoParams(), new MqttClient.MqttResponseListener() {
                @Override
                public void onTimeout() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.remote_control_network_disconnect_dialog_txt), Toast.LENGTH_SHORT).show();
                    getConnManager().setState(ConnectionType.NONE);
                    refreshConnection(RemoteControlActivity.this);

                }

                @Override
                public void onCancel() {
                    getConnManager().setState(ConnectionType.MQTT);
                    refreshConnection(RemoteControlActivity.this);
                }
            });
        }
    }


    private void startStbListActivity() {
        Intent intent = new Intent(this, STBListActivity.class);
        startActivity(intent);
    }


    /**
     * LOCAL and MQTT show the same "connected" text with different icons. Any other state clears
     * the icon and shows the choose-more prompt on the label that also opens connectOrShowOptions.
     */
    private void refreshConnectionView() {
        ConnectionType state = getConnManager().getState();
        if (state == ConnectionType.LOCAL) {
            pushTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_push_local));
            connectStateText.setText(getResources().getString(R.string.remote_control_connected));
        } else if (state == ConnectionType.MQTT) {
            connectStateText.setText(getResources().getString(R.string.remote_control_connected));
            pushTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_push_global));
        } else {
            pushTypeImage.setImageDrawable(null);
            connectStateText.setText(getResources().getString(R.string.remote_control_choose_more));
        }
    }


    /**
     * Returns the value it stored, so a caller can set and test the mode in one expression.
     */
    public static boolean updateMqttMode(RemoteControlActivity activity, boolean mqttMode) {
        activity.mqttMode = mqttMode;
        return mqttMode;
    }


    /**
     * The mouse tab is shown only when remoteMouseEnabled. This method never hides the voice tab.
     * When neither flag applies, the voice tab keeps its current visibility.
     */
    private void updateRadioButtons() {
        if (AppConfig.remoteMouseEnabled) {
            findViewById(R.id.remoteControl_mouse_radioBtn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.remoteControl_mouse_radioBtn).setVisibility(View.GONE);
        }
        if (AppConfig.remoteControlProhibited) {
            findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
        } else if (!AppConfig.newRemoteControl) {
            findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
        }
    }

    private void logRemote(String message) {
        Log.d("itvapp.remote", message);
    }

    /**
     * Instance setter for the same field that updateMqttMode writes.
     */
    public void setMqttMode(boolean mqttMode) {
        this.mqttMode = mqttMode;
    }

    public SmartManager getStbConnManager() {
        return SmartManager.getInstance();
    }

    /**
     * Each callback sets the shared state before redrawing, because refreshConnectionView reads
     * the state and not the connection argument. Errors are handled the same way as disconnects.
     */
    @Override
    public void onConnected(Connection connection) {
        getConnManager().setState(ConnectionType.LOCAL);
        refreshConnectionView();
    }

    @Override
    public void onError(Exception e) {
        getConnManager().setState(ConnectionType.NONE);
        refreshConnectionView();
    }

    @Override
    public void onDisconnected(Connection connection) {
        getConnManager().setState(ConnectionType.NONE);
        refreshConnectionView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only a successful speech request is handled. The first recognizer result is used, and it
        // reaches the box only when the voice tab currently shows VoiceThFragment.
        if (requestCode == RemoteKeyCodes.RequestCode.SPEECH && resultCode == Activity.RESULT_OK) {
            ArrayList<String> text = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (text.size() > 0) {
                String firstWordUpp = text.get(0);
                Log.d("itvapp", "voice result=" + firstWordUpp);

                if (currentFragment instanceof VoiceThFragment) {
                    ((VoiceThFragment) currentFragment).switchChannel(firstWordUpp);
                }

            } else {
                Log.d("itvapp", "voice result error");
            }
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Tab-specific touch handling and mouse buttons are torn down first, so only the mouse
        // branch brings them back.
        contentFrame.setOnTouchListener(null);
        contentFrame.setOnClickListener(null);
        mouseBtnGroup.setVisibility(View.GONE);

        if (checkedId == R.id.remoteControl_remote_radioBtn) {
            titleText.setText(R.string.remote_control_title_txt);
            currentFragment = Fragment.instantiate(this, RemoteFragment.class.getName(), null);
        } else if (checkedId == R.id.remoteControl_mouse_radioBtn) {
            titleText.setText(R.string.remote_control_mouse_txt);
            currentFragment = Fragment.instantiate(this, MouseFragment.class.getName(), null);
            mouseBtnGroup.setVisibility(View.VISIBLE);
            // The flag defaults to true and is cleared as soon as the tip is shown, so the tip
            // appears once even if it is never tapped.
            if (AppPreferences.getInstance(this).getBoolean("mouse_fragment_first", true)) {
                findViewById(R.id.remote_control_mouse_tip_lay).setVisibility(View.VISIBLE);
                findViewById(R.id.remote_control_mouse_tip_lay).setOnClickListener(clickListener);
                AppPreferences.getInstance(this).putBoolean("mouse_fragment_first", false);
            }
            initTouchListener();
        } else if (checkedId == R.id.remoteControl_jianpan_radioBtn) {
            titleText.setText(R.string.remote_control_jian_pan_txt);
            currentFragment = Fragment.instantiate(this, KeyboardFragment.class.getName(), null);
            if (AppPreferences.getInstance(this).getBoolean("keyboard_fragment_first", true)) {
                findViewById(R.id.remote_control_keyboard_tip_lay).setVisibility(View.VISIBLE);
                findViewById(R.id.remote_control_keyboard_tip_lay).setOnClickListener(clickListener);
                AppPreferences.getInstance(this).putBoolean("keyboard_fragment_first", false);
            }
        } else if (checkedId == R.id.remoteControl_push_radioBtn) {
            // check if stb is connected
            if (!getStbConnManager().isConnected()) {
                Toast.makeText(this, getResources().getString(R.string.remote_control_nostb_notify), Toast.LENGTH_SHORT).show();
                group.check(checkedTabId);
                return;
            }
            // check read write perm
            int permission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
            // 0 is PackageManager.PERMISSION_GRANTED. LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE is the request code for this request.
            if (permission != 0) {
                String[] PERMISSIONS = {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                };
                // The tab reverts while the request is pending, so the user must pick the push tab
                // again after granting access.
                ActivityCompat.requestPermissions(this, PERMISSIONS, LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE);
                group.check(checkedTabId);
                return;
            }
            titleText.setText(R.string.remote_control_push_txt);
            currentFragment = Fragment.instantiate(this, PushFragment.class.getName(), null);
        } else if (checkedId == R.id.remoteControl_voice_radioBtn) {
            titleText.setText(R.string.push_voice);
            // The voice fragment is chosen by whether the login domain matches this host name.
            if (!UrlUtils.isSameHost(AppConfig.loginDomain, "voice.partner.example")) {
                currentFragment = Fragment.instantiate(this, VoiceFragment_2.class.getName(), null);
            } else {
                currentFragment = Fragment.instantiate(this, VoiceThFragment.class.getName(), null);
            }

        }
        // replace swaps out whichever fragment the previous tab committed. checkedTabId changes
        // only here, so a refused push tab is never recorded as the current tab.
        FragmentManager supportManger = getSupportFragmentManager();
        FragmentTransaction transction = supportManger.beginTransaction();
        transction.replace(R.id.remote_control_content_frame, currentFragment);
        transction.commit();
        checkedTabId = checkedId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The connection listener is bound before autoConnectStb, so a connection it starts
        // reports back to this activity. The radio listener is set before the initial check, so
        // that check builds the remote fragment through onCheckedChanged.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        Log.d("itvapp", "RemoteActivity onCreate()------------");

        pushTypeImage = (ImageView) findViewById(R.id.remote_fg_push_type_image);
        contentFrame = (FrameLayout) findViewById(R.id.remote_control_content_frame);
        mouseBtnGroup = (FrameLayout) findViewById(R.id.remote_control_mouse_btn_group);
        radioGroup = (RadioGroup) findViewById(R.id.remoteControl_navigationBar_radioGroup);
        titleText = (TextView) findViewById(R.id.remote_control_title_txt);
        connectStateText = (TextView) findViewById(R.id.remote_control_choose_more);


        radioGroup.setOnCheckedChangeListener(this);
        // bind self
        getConnManager().setConnectionListener(this);
        // start push
        PushService.start(this);
        // With MQTT enabled, a box is located right away; otherwise only the push service is
        // started.
        if (MqttClient.getInstance().isEnabled()) {
            autoConnectStb();
        } else {
            // start push
            PushService.start(this);
        }
        radioGroup.check(R.id.remoteControl_remote_radioBtn);

        findViewById(R.id.remoteControl_back_img).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_mouse_menu_btn).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_mouse_home_btn).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_mouse_back_btn).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_choose_more).setOnClickListener(clickListener);


        // Applies the feature flags to the tabs after the initial tab is committed; onResume
        // applies them again on each return.
        updateRadioButtons();

        // Density is read last. The touch listener that uses it is only installed later, when the
        // user picks the mouse tab.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
    }

    @Override
    public void onDestroy() {
        // The receiver outlives onPause, because onResume registers it only while the field is
        // null. It is released only here.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // Clearing the listener stops SmartManager callbacks from reaching this activity after it
        // is destroyed.
        getConnManager().clearConnectionListener();
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Repeats the voice-tab part of updateRadioButtons for an intent delivered to the existing
        // instance. setIntent makes getIntent return the new intent.
        if (AppConfig.remoteControlProhibited) {
            findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
        } else if (!AppConfig.newRemoteControl) {
            findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRadioButtons();

        // onResume runs on every return, so the null check keeps a second receiver from being
        // registered.
        if (connectivityReceiver == null) {
            connectivityReceiver =
                    new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
        // The state may have changed while the screen was away, for example through the receiver
        // or MQTT callbacks.
        refreshConnectionView();
    }



    public SmartManager getConnManager() {
        return SmartManager.getInstance();
    }

    /**
     * Does nothing when connected. With no devices it shows a dialog that the back key cannot
     * close. Confirm re-runs the check, so the dialog reopens while still no device and not
     * connected, and cancel just dismisses it. With devices it opens the list.
     */
    public void showStbConnectDialog() {
        if (!getConnManager().isConnected()) {
            if (getConnManager().getDeviceList().size() <= 0) {
                NetworkDisconnectDialog dialog = DialogFactory.createExitDialog(RemoteControlActivity.this, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.cancel();
                        showStbConnectDialog();
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                    }
                });
                dialog.setBackCancelable(false);
                dialog.show();
            } else {
                startStbListActivity();
            }
        }
    }

    public boolean isMqttMode() {
        return mqttMode;
    }

    /**
     * Types: 1 numeric key, 2 special key, 3 text, 4 mouse "dx,dy", 5 play with four
     * comma-separated fields, 6 voice. State NONE always prompts for a connection. Connected sends
     * locally. Not connected with no devices sends over MQTT. Not connected with devices prompts.
     */
    public void sendRemoteKey(int type, String keyCode) {

        // do not connect state,show connect dialog
        if (getConnManager().getState() == ConnectionType.NONE) {
            showStbConnectDialog();
            return;
        }

        Log.d("itvapp.Smart", type + " -->" + keyCode);
        //connected
        if (getConnManager().isConnected()) {
            if (type == 1) {
                getConnManager().sendKey(Integer.valueOf(keyCode));
            } else if (type == 2) {
                getConnManager().sendSpecialKey(keyCode);
            } else if (type == 3) {
                getConnManager().sendText(keyCode);
            } else if (type == 4) {
                // Example: "5,2" becomes sendMouse("5", "2"). A value without a comma throws here.
                getConnManager().sendMouse(keyCode.split(",")[0], keyCode.split(",")[1]);
            } else if (type == 6) {
                getConnManager().sendVoice(keyCode);
            } else if (type == 5) {
                String[] params = keyCode.split(",");
                // Play needs at least four comma-separated fields, passed on in order.
                getConnManager().play(params[0], params[1], params[2], params[3]);
            }
        } else if (getConnManager().getDeviceList().size() <= 0) {
            // Stays null for any other type code, so nothing is sent.
            Map<String, String> params = null;
            if (type == 1) {
                params = getConnManager().buildKeyParams(Integer.valueOf(keyCode));
            } else if (type == 2) {
                params = getConnManager().buildSpecialKeyParams(keyCode);
            } else if (type == 3) {
                params = getConnManager().buildTextParams(keyCode);
            } else if (type == 4) {
                // In MQTT mode the mouse payload is sent at once; otherwise it goes through the
                // common send below.
                if (mqttMode) {
                    Map<String, String> newParams = getConnManager().buildMouseParams(keyCode.split(",")[0], keyCode.split(",")[1]);
                    sendPayload(newParams);
                    return;
                } else {
                    params = getConnManager().buildMouseParams(keyCode.split(",")[0], keyCode.split(",")[1]);
                }
            } else if (type == 6) {
                params = getConnManager().buildVoiceParams(keyCode);
            } else if (type == 5) {
                String[] newParams = keyCode.split(",");
                params = getConnManager().buildPlayParams(newParams[0], newParams[1], newParams[2], newParams[3]);
            }
            if (params != null) {
                sendPayload(params);
            }

        } else {
            showStbConnectDialog();
        }
    }

    /**
     * Sends the same info message that autoConnectStb and connectOrShowOptions use to probe for a
     * remote box.
     */
    public void sendDefaultPayload() {
        sendPayload(getConnManager().buildInfoParams());
    }

    /**
     * Every MQTT command goes through here. Timeout drops to NONE, clears PushService's last
     * message, redraws and prompts for a connection. onCancel turns mqttMode on and switches to
     * MQTT, redrawing only if the state actually changed.
     */
    public void sendPayload(Map<String, String> params) {
        MqttClient.getInstance().send(params, new MqttClient.MqttResponseListener() {
            @Override
            public void onTimeout() {
                getConnManager().setState(ConnectionType.NONE);
                PushService.setLastMessage(null);
                refreshConnection(RemoteControlActivity.this);
                showStbConnectDialog();
            }

            @Override
            public void onCancel() {
                updateMqttMode(RemoteControlActivity.this, true);
                if (getConnManager().getState() != ConnectionType.MQTT) {
                    getConnManager().setState(ConnectionType.MQTT);
                    refreshConnection(RemoteControlActivity.this);
                }
                boolean isVoiceFragment = getCurrentFragment(RemoteControlActivity.this) instanceof VoiceFragment;
            }
        });
    }

    /**
     * Static bridges that let anonymous callbacks and the click listener reach this activity's
     * private methods and fields.
     */
    public static void refreshConnection(RemoteControlActivity activity) {
        activity.refreshConnectionView();
    }

    public static Fragment getCurrentFragment(RemoteControlActivity activity) {
        return activity.currentFragment;
    }

    public static void onChooseMore(RemoteControlActivity activity) {
        activity.connectOrShowOptions();
    }

}
