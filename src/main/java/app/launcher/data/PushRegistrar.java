/*
 * Registers the app with an MQTT push service: the constructor reads host, token and id values
 * from ItvContext into static fields, and register retries PushManager.register until it succeeds
 * or unregister stops it. The static volatile flags are shared by every instance and thread. So
 * unregister on another thread ends a running loop at its next check, and register does nothing
 * while registered stays true. MqttClient's enabled state is set to match registered on success
 * and on unregister.
 */
package app.launcher.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.crypto.TripleDesCrypto;
import app.push.PushConfig;
import app.push.PushListener;
import app.push.PushManager;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.service.PushService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PushRegistrar {
	public static final String LOG_TAG = "mediaapp.PushService";
	/** mqtt订阅地址 */
	public static String mqttHost;
	/** mqtt订阅端口 */
	public static int mqttPort = 1883;
	/** token */
	public static String token;
	/** 订阅主题列表 */
	public static String[] subscribeTopics;

	public static volatile boolean stopped; // unregister正在进行中
	public static volatile boolean registered;

	public Context context;
	public PushListener callback;
	
	public PushRegistrar(Context ctx, PushListener cb){
		this.context = ctx;
		this.callback = cb;
		mqttHost = ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL");
		token = ItvContext.getToken();
		try {
			URI uri = new URI(mqttHost);
			mqttHost = uri.getScheme() + "://" + uri.getHost();
			if (uri.getPort() > 0)
				mqttPort = uri.getPort();
			// Topics: per-user plain and encrypted, area, operator and all encrypted only, and the
			// configured subject, if any, both ways.
			List<String> subscribeTopicList = new ArrayList<String>();
			subscribeTopicList.add(
					"ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "_encrypt");
			subscribeTopicList.add(
					"ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
			subscribeTopicList.add(
					"ItvMqttToMobileArea" + ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID") + "_encrypt");
			subscribeTopicList.add(
					"ItvMqttToMobileOperator" + ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID") + "_encrypt");
			subscribeTopicList.add(
					"ItvMqttToMobileAll_encrypt");
			// Without a configured subject there is no subject topic: a null topic makes the whole
			// subscribe fail.
			String subject = ItvContext.getParm("cn.drarito.api.config.parm.MQTT_SUBJECT");
			if (!TextUtils.isEmpty(subject)) {
				subscribeTopicList.add(subject);
				subscribeTopicList.add(subject + "_encrypt");
			}
			subscribeTopics = subscribeTopicList
					.toArray(new String[subscribeTopicList.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread, retrying every two minutes until registration succeeds or
	 * unregister sets stopped. A failed attempt, whether refused or thrown, waits out the same pause.
	 */
	public void register() {
		if (TextUtils.isEmpty(mqttHost) || TextUtils.isEmpty(token)) {
			Log.d(LOG_TAG, "PushService register() host,CLIENT_ID == null return");
			return;
		}
		// Cleared here so an earlier unregister does not block a new registration.
		stopped = false;

		while (!registered && !stopped) {
			try {
				String username = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
				String password = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
				// The password is encrypted again on each attempt with the key from
				// AESCoder.create_AAA_Login_KEY, then uppercased.
				String encryptKey = AESCoder.create_AAA_Login_KEY();
				password = TripleDesCrypto.encryptWithKey(encryptKey, password)
						.toUpperCase();
				PushConfig pushClient = new PushConfig(mqttHost, mqttPort,
						subscribeTopics, token, username, password, true);
				pushClient.setKeepAliveInterval(300);
				int result = PushManager.register(pushClient, callback, context);
				Log.d(LOG_TAG, "PushService mqtt register errorNum=" + result);
				// Any non-negative result counts as success; a negative one waits two minutes. An
				// interrupt during that wait is caught below and followed by a second two-minute
				// wait.
				if (result >= 0) {
					registered = true;
					MqttClient.getInstance().setEnabled(registered);
					break;
				} else {
					Thread.sleep(2 * 60 * 1000);
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, String.valueOf(e.getMessage()));
				e.printStackTrace();
				try {
					Thread.sleep(2 * 60 * 1000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public void unregister() {
		// Set before PushManager.unregister so a register loop on another thread stops at its next
		// check even if that call throws; in that case registered and MqttClient stay unchanged.
		stopped = true;
		try {
			PushManager.unregister();
			Log.d(LOG_TAG, "unregister push");
			
			registered = false;
			PushService.setLastMessage(null);
			MqttClient.getInstance().setEnabled(registered);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
