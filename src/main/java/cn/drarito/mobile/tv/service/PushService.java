/*
 * Keeps an MQTT push connection for non-anonymous users and reacts to two kinds of incoming
 * messages. ITVMQTT03002 stb_info actions register a manual server with SmartApi once per session,
 * and ErrorCode 2011 triggers a token re-login that clears the saved credentials and shows a
 * dialog. Callers use the static start and stop methods, which send START or STOP intents.
 * onStartCommand turns these into startMqtt or stopMqtt, which register or unregister a
 * PushRegistrar on a background thread with this service as its PushListener. Flags such as
 * stbInfoSent, lastMessage and connecting are static, so they are shared process-wide.
 */
package cn.drarito.mobile.tv.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import app.smart.remote.SmartApi;
import app.config.AppConfig;
import app.dialog.ConfirmDialog;
import app.launcher.data.AppPreferences;
import app.launcher.data.DialogFactory;
import app.launcher.data.MqttClient;
import app.launcher.data.PushRegistrar;
import app.launcher.data.SmartManager;
import app.launcher.data.TextUtils2;
import app.push.PushException;
import app.push.PushListener;
import app.push.PushMessage;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.MyProfileActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.fragment.MyTvFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service implements PushListener {


	public static final String TAG = "itvapp.PushService";

    public static final String ACTION_START = "START";
    public static final String ACTION_STOP  = "STOP";

    public static final String KEY_CONTENT = "content";

    /**
     * Holds the topic of the last handled action message, not its content; stop clears it.
     */
    public static volatile String lastMessage = null;

    public static String getLastMessage() {
        return lastMessage;
    }
    public static void setLastMessage(String message) {
        lastMessage = message;
    }

    /**
     * Changed only through setEnabled, which also forwards the value to MqttClient.
     */
    public static boolean enabled = false;

    public static volatile boolean flag = false;
    /**
     * Set before the registering thread starts, so a second start while registration is pending or
     * active is ignored until stopMqtt clears it.
     */
    public static volatile boolean connecting = false;
    /**
     * reLogin casts this to Activity for its dialog and checks its type on confirm, so that path
     * needs start to have been given an activity.
     */
    public static Context appContext = null;
    public static Context getAppContext() {
        return appContext;
    }

    public static String mqttHost = "";


    /* 是否已处理过stb_info消息 */
    public static volatile boolean stbInfoSent = false;

    /**
     * Allows one automatic retry per ErrorCode 2011 message.
     */
    private volatile boolean reLoginRetried = false;


    public static void start(Context context) {
        appContext = context;
		mqttHost = ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL");
		String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
		// Starts nothing when no host is configured or the user id equals "anonymous" in any case,
		// but appContext is still replaced.
		if (!TextUtils.isEmpty(mqttHost) && !"anonymous".equalsIgnoreCase(userId)) {
			Intent intent = new Intent(appContext, PushService.class);
			intent.setAction(ACTION_START);
			appContext.startService(intent);
		}
	}

    public static void stop(Context context) {
        /* 当mqtt注销时，重置stb info的发送状态 */
        stbInfoSent = false;
        // Both are cleared before the STOP intent is delivered, so the next session handles
        // stb_info again.
        lastMessage = null;
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    public void onConnectionLost(PushException e) {
        Log.d(TAG, "PushService connectionLost");
    }

    @Override
    public void onMessage(String topic, PushMessage msg) {
		Log.d(TAG, "messageArrived " + topic + "==" + msg);

		String msgString = msg.toString();
		// Any topic containing "encrypt" in any letter case takes the decrypt path.
		boolean isEncrypted = topic.toLowerCase().contains("encrypt");
		if (isEncrypted) {
			JSONObject msgObj = null;
			try {
				msgObj = new JSONObject(msgString);
			} catch (JSONException e) {
				Log.d(TAG, "new JSON error");
				e.printStackTrace();
			}
			if (msgObj == null) {
				return;
			}
			// With a null fallback, a missing "content" key yields null and ends handling.
			String encrypted = msgObj.optString(KEY_CONTENT, null);
			if (encrypted == null) {
				Log.e(TAG, "encrypted content = null ");
				return;
			}

			String decrypted = null;
			try {
				decrypted = AESCoder.decrypt(encrypted);
			} catch (Exception e) {
				Log.e(TAG, "decrypt info error");
				e.printStackTrace();
			}

			// A decrypt failure leaves decrypted null, so the message is dropped after logging.
			if (!TextUtils.isEmpty(decrypted)) {
				// Wrapping turns {"a":"x"} into [{"a":"x"}], so one loop handles single and
				// batched payloads. Because the catch surrounds the loop, one bad element skips
				// the rest of the batch.
				if (!decrypted.startsWith("[")) {
					decrypted = "[" + decrypted + "]";
				}
				try {
					JSONArray array = new JSONArray(decrypted);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						handleEncryptedJson(jsonObject,topic);
					}
				} catch (JSONException e) {
					Log.d("itvapp", "messageArrived Error");
				}
			}
		} else {
			if (!TextUtils.isEmpty(msgString)) {
				if (!msgString.startsWith("[")) {
					msgString = "[" + msgString + "]";
				}
				try {
					JSONArray array = new JSONArray(msgString);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						handleActionJson(jsonObject,topic);
					}
				} catch (JSONException e) {
					Log.d("itvapp", "messageArrived Error");
				}
			}
		}
    }


	private void handleActionJson(JSONObject jsonObject,String topic) {
		if (jsonObject.has("ActionCode") && "ITVMQTT03002".equals(jsonObject.optString("ActionCode"))) {
			// A missing ver reads as 0 and passes; larger values skip handling entirely and leave
			// lastMessage unchanged.
			if (jsonObject.optLong("ver", 0) <= 20190124) {
				// Only the first stb_info of a session cancels the client timeout and registers
				// the server. A repeat or any other "a" value calls cancelAndNotify instead.
				if (!stbInfoSent && "stb_info".equals(jsonObject.optString("a"))) {
					MqttClient.getInstance().cancelTimeout();
					SmartApi.addManualServer(jsonObject.optString("username"), jsonObject.optString("mcid"),
							jsonObject.optString("ip"), jsonObject.optInt("port"), jsonObject.optString("login_server"));
					stbInfoSent = true;
				} else {
					MqttClient.getInstance().cancelAndNotify();
				}
				lastMessage = topic;
			}
		}
	}


	private void handleEncryptedJson(JSONObject object,String topic) {
		// Resetting the retry flag first gives each 2011 message its own retry.
		if (object.has("ErrorCode") && "2011".equals(object.optString("ErrorCode"))) {
			reLoginRetried = false;
			reLogin();
		} else if (object.has("ActionCode") && "ITVMQTT03002".equals(object.optString("ActionCode"))) {
			if (!stbInfoSent && "stb_info".equals(object.optString("a"))) {
				MqttClient.getInstance().cancelTimeout();
				SmartApi.addManualServer(object.optString("username"), object.optString("mcid"),
						object.optString("ip"), object.optInt("port"), object.optString("login_server"));
				stbInfoSent = true;
			} else {
				MqttClient.getInstance().cancelAndNotify();
			}
			lastMessage = topic;
		}
	}
    public static boolean isEnabled() {
        return enabled;
    }

	public static void retryReLogin(PushService pushService){
		pushService.reLogin();
	}


    private void reLogin(){
		// Logs in again with the token stored under Last_Token, which is null if none was saved.
		new MobileLogin("",  "",AppPreferences.getInstance(getAppContext()).getString("Last_Token", null)).request(new IRequest.RequestCallback() {
			@Override
			public void success(IRequest request) {
				/* 去掉存储的用户名密码 */
				AppPreferences.getInstance(getAppContext()).putString("user_name", "");
				// On success the saved user name and password are cleared, SmartManager is
				// disconnected, the push service is stopped, and an OK-only dialog is shown.
				AppPreferences.getInstance(getAppContext()).putString("pass_word", "");
				SmartManager.getInstance().disconnect();
				/* 停止MQTT的连接 */

				stop(getAppContext());

				ConfirmDialog dialog = DialogFactory.createConfirmDialog((Activity) PushService.getAppContext(), new ConfirmDialog.ButtonListener() {
					@Override
					public void onCancel(ConfirmDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onConfirm(ConfirmDialog dialog) {
						dialog.dismiss();
						// Confirm closes the player or profile screen. On the main screen it
						// refreshes MyTvFragment's login state if that fragment is current.
						if (getAppContext() instanceof PlayerActivity || getAppContext() instanceof MyProfileActivity) {
							((Activity) getAppContext()).finish();
						} else if (getAppContext() instanceof MainActivity) {
							Fragment frag = ((MainActivity) getAppContext()).getCurrentFragment();
							if (frag instanceof MyTvFragment) {
								((MyTvFragment) frag).refreshLoginState();
							}
						}
					}
				});
				dialog.setBackCancelable(false);
				dialog.setContentText(getAppContext().getString(R.string.error_kicked));
				dialog.setOkOnly(getAppContext().getString(R.string.yes));
				dialog.show();
			}

			@Override
			public void failure(IRequest request, Throwable throwable) {
				// The first failure starts one more reLogin; a second failure is only logged.
				if (!reLoginRetried) {
					reLoginRetried = true;
					retryReLogin(PushService.this);
				} else {
					Log.e(TAG, "reLogin failed", throwable);
				}
			}

		});
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        Log.d(TAG, "action==" + action);
		// A null intent, which the system delivers when recreating a sticky service, or a missing
		// action both reconnect.
		if (intent == null || action == null) {
			startMqtt();
		} else if (ACTION_STOP.equals(action)) {
			stopMqtt();
			stopSelf();
		} else if (ACTION_START.equals(action)) {
			startMqtt();
		}
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart arrives here with a null intent.
        return START_STICKY;
    }

    /**
     * Keeps the static flag and MqttClient's own setting in step.
     */
    private void setEnabled(boolean b) {
        enabled = b;
        MqttClient.getInstance().setEnabled(enabled);
    }

    synchronized private void startMqtt() {
        // The host is checked again at connect time. connecting is set before the thread starts,
        // so only one registration runs at a time.
        if (!connecting && !TextUtils2.isEmptySequence(ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL"))) {
            connecting = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    PushRegistrar registrar = new PushRegistrar(PushService.this, PushService.this);
                    registrar.register();
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        }
    }

    synchronized private void stopMqtt() {
        // Unregisters only when a start was recorded, and clears connecting first so a later start
        // can connect again.
        if (connecting && !TextUtils2.isEmptySequence(ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL"))) {
            connecting = false;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    PushRegistrar registrar = new PushRegistrar(PushService.this, PushService.this);
                    registrar.unregister();
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        }
    }
}
