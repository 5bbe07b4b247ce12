/*
 * Publishes a parameter map to a set-top box through PushManager, either AES-encrypted inside a
 * JSON envelope or as plain JSON. It also arms a main-thread timeout that calls the stored
 * listener's onTimeout unless it is cancelled first. send is the entry point and chooses the
 * format from PushService's last message. The shared singleton holds one listener and one timeout
 * task at a time, so each new send replaces the previous listener and restarts its timer.
 */
package app.launcher.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.config.AppConfig;
import app.push.PushManager;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.service.PushService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttClient {
	public static MqttClient instance;
	public final String tag = "itvapp.mqtt";
	public MqttResponseListener listener = null;
	public Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Posted on the main looper by send or sendPlain. It reports the timeout and then drops the
	 * listener, so a later cancelAndNotify finds no listener to call.
	 */
	public Runnable timeoutTask = new Runnable() {
		
		@Override
		public void run() {
			listener.onTimeout();
			clearListener();
		}
	};
	
	public boolean enabled = false;
	public static MqttClient getInstance() {
		if(instance == null) {
			instance = new MqttClient();
		}
		return instance;
	}
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * The pending timeout is removed before notifying, so the listener gets onCancel and no later
	 * onTimeout. The listener itself stays stored.
	 */
	public void cancelAndNotify() {
		handler.removeCallbacks(timeoutTask);
		if(listener != null) {
			listener.onCancel();
		}
	}
	
	public void cancelTimeout() {
		if(handler == null) {
			return;
		}
		handler.removeCallbacks(timeoutTask);
	}
	
	public MqttClient() {
		
	}
	

	public interface MqttResponseListener {
		void onTimeout();
		void onCancel();
	}
	
	/**
	 * Adds the timestamp, token, reply topic and version fields to the caller's map in place,
	 * encrypts its JSON and publishes {content, clientid} to the user's encrypted topic. If
	 * encryption throws, putOpt skips the null value, so content is left out.
	 */
	public void sendEncrypted(Map<String, String> par, MqttResponseListener listener) {
		if(!par.containsKey("Code")) {
			par.put("ActionCode", "ITVMQTT03001");
		}
		
		par.put("TimeMillis", String.valueOf(System.currentTimeMillis()));
		par.put("FromId", ItvContext.getToken());
		par.put("FromTopic", "ItvMqttToMobileUser"+ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")+"_encrypt");
		par.put("v", DeviceInfo.getInstance().getAppVersion()); 
		par.put("ver", String.valueOf(AppConfig.versionCode));
				
		String en_data = null;
		try {
			en_data = AESCoder.encrypt(new JSONObject(par).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject sendJson = new JSONObject();
		try {
			sendJson.putOpt("content", en_data);
			sendJson.put("clientid", "*");
		} catch (JSONException e) {
			Log.e(tag, "send mqtt info error");
			e.printStackTrace();
		}
		int mqttcode = PushManager.publish(
				null,
				"ItvMqttToStbUser"+ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")+"_encrypt",
				sendJson.toString());
		Log.d(tag, "mqttcode = " + mqttcode);
	}
	
	/**
	 * Sets its own 1500 ms timeout, which replaces the 3000 ms one that send has just posted. Its
	 * reply topic has no _encrypt suffix.
	 */
	public void sendPlain(Map<String, String> par, MqttResponseListener listener) {
		this.listener = listener;
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, 1500);
		if(!par.containsKey("Code")) {
			par.put("ActionCode", "ITVMQTT03001");
		}
		
		par.put("TimeMillis", String.valueOf(System.currentTimeMillis()));
		par.put("FromId", ItvContext.getToken());
		par.put("FromTopic", "ItvMqttToMobileUser"+ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
		par.put("v", DeviceInfo.getInstance().getAppVersion());
	
		int mqttcode = PushManager.publish(
				null,
				"ItvMqttToStbUser"+ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"),
				new JSONObject(par).toString());
		Log.d(tag, "mqttcode = " + mqttcode);
	}
	
	public void send(Map<String, String> par, MqttResponseListener listener) {
		// The listener gets onTimeout straight away when the client is disabled, when the
		// remote-control parameter is not 1, or when par is null.
		if(!enabled || ItvContext.getParmInt("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", 1) != 1 || par == null) {
			listener.onTimeout();
			return ;
		}
		this.listener = listener;
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, 3*1000);
		// The last push message decides the format. When there is no last message yet, both
		// variants are published, and the plain variant's timer is the one left running.
		if(isEnabled() && PushService.getLastMessage() != null && PushService.getLastMessage().toLowerCase().contains("encrypt")) {
			sendEncrypted(par, listener);
		} else if (isEnabled() && PushService.getLastMessage() != null && !PushService.getLastMessage().toLowerCase().contains("encrypt")){
			sendPlain(par, listener);
		} else {
			sendEncrypted(par, listener);
			sendPlain(par, listener);
		}		
	}
	
	
	public void setEnabled(boolean state) {
		enabled = state;
	}
	
	public void clearListener() {
		listener = null;
	}
}
