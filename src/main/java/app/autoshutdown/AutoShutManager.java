/*
 * Powers the device off after a configurable stretch without key input, and shows a countdown
 * dialog first. Every timer runs as a message on one main-looper Handler. MSG_INIT loads the idle
 * limit and the countdown length. MSG_CHECK_TIMEOUT compares the current time with the stored last
 * key time and reschedules itself. MSG_COUNTDOWN ticks once a second until powerOff, and
 * MSG_REPORT writes the current time as the last key time. Key presses, dialog dismissal and
 * resetIdleTimer all pass through onUserInput, which stops the countdown and queues a report; a
 * login broadcast can supply the limits later and saves them for the next start.
 */
package app.autoshutdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import app.adverts.net.StringUtils;
import app.device.AuthProvider;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoShutManager {

	public static final int MSG_INIT = 666;

	public static final int MSG_COUNTDOWN = 3333;

	public static final int MSG_REPORT = 5555;

	public static final int MSG_CHECK_TIMEOUT = 8888;

	/**
	 * Preferences file that holds limits received with the login broadcast, read by loadParams
	 * when the API map is empty.
	 */
	public final String prefsName = "AUTO_SHUT_PREFS";

	/**
	 * The same key names the idle limit in the API map, in the preferences file and in the offline
	 * config JSON.
	 */
	public final String noOperationTimeKey = "cn.drarito.api.config.parm.NO_OPERATION_TIME";

	public final String countdownKey = "cn.drarito.api.config.parm.COUNTDOWNTIME";

	public Context context = null;

	public CountdownDialog dialog = null;

	public Handler handler = null;

	public BroadcastReceiver loginReceiver = null;

	/**
	 * Countdown length in seconds; the dialog counts from this value down to 0 before powering
	 * off.
	 */
	public int countdownSeconds = 30;

	public int remainingCountdown = 0;

	/**
	 * Idle limit in seconds; 0 or less disables both the idle checks and the countdown.
	 */
	public int noOperationTime;
	
	/**
	 * 
	 * @param themeId
	 *            dialog style
	 * @param layoutId
	 *            dialog layout
	 * @param msgTextViewId
	 *            id of the message TextView
	 * @param countdownTextId
	 *            string resource formatted with the remaining seconds
	 * @param closeButtonId
	 *            id of the close button
	 * @param exitTextId
	 *            string resource shown when powering off
	 */
	public AutoShutManager(Context context, int themeId, int layoutId, final int msgTextViewId, final int countdownTextId, final int closeButtonId, final int exitTextId) {
		this.context = context;
		dialog = new CountdownDialog(context, themeId, layoutId, msgTextViewId, closeButtonId, exitTextId, new CountdownDialog.DialogCallback() {
			@Override
			public void onKeyEvent(KeyEvent event) {
				// Dialog key events and dismissals count as user input, so any key or closing the
				// dialog stops the countdown.
				onUserInput(event);
			}

			@Override
			public void onDismissed() {
				onUserInput(null);
			}
		});
		// Runs on the main looper, so all four message types and the fields they touch are handled
		// on one thread.
		handler = new Handler(context.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_COUNTDOWN:
						// With a count of 30 the ticks show 30, 29 … 0 one second apart; the tick
						// that shows 0 drops the counter to -1 and powers off.
						dialog.showMessage(countdownTextId, remainingCountdown);
						remainingCountdown--;
						if (remainingCountdown < 0) {
							powerOff(exitTextId);
						} else {
							this.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
						}
						break;
					case MSG_CHECK_TIMEOUT:
						// The message being handled is already gone, so checkIdleTimeout queues
						// the next check a full idle interval ahead when it returns true.
						if (checkIdleTimeout()) {
							if (!dialog.isShowing()) {
								dialog.show();
							}
							remainingCountdown = countdownSeconds;
							if (noOperationTime > 0) {
								sendEmptyMessage(MSG_COUNTDOWN);
							}
						}
						break;
					case MSG_REPORT:
						// The time is written when this message runs, which is up to 30 s after
						// the key press that queued it.
						AuthProvider.saveLastKeyeventTime(AutoShutManager.this.context, String.valueOf(System.currentTimeMillis()));
						break;
					case MSG_INIT:
						loadParams(AutoShutManager.this.context);
						break;
					default:
						break;
				}
			}

		};
		// The first load runs on the handler, after the constructor returns.
		handler.sendEmptyMessage(MSG_INIT);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.drarito.intent.action.LOGIN.CHANGE");
		loginReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only status 11 is acted on; any other value, including the -1 default for a
				// missing extra, is ignored.
				int status = intent.getIntExtra("status", -1);
				if (status == 11) {
					Map<String, String> apis = AuthProvider.getApiMap(context);
					if (!apis.isEmpty()) {
						try {
							// A missing or non-numeric value throws, and the empty catch leaves
							// the receiver registered for a later broadcast; noOperationTime may
							// already be updated when the second parse fails.
							noOperationTime = Integer.parseInt(apis.get(noOperationTimeKey));
							countdownSeconds = Integer.parseInt(apis.get(countdownKey));
							SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
							prefs.edit().putInt(noOperationTimeKey, noOperationTime).putInt(countdownKey, countdownSeconds).commit();
							// Unregistered after the first successful load, so later login
							// broadcasts no longer change the limits.
							AutoShutManager.this.context.unregisterReceiver(loginReceiver);
							loginReceiver = null;
						} catch (Exception e) {
						}
					}
				}
			}

		};
		this.context.registerReceiver(loginReceiver, filter);
	}

	/**
	 * Takes the limits from the first source that has them: the API map, then the preferences file
	 * (both keys needed), then the ItvContext JSON in the offline config. If no source has data,
	 * it re-posts MSG_INIT after 100 seconds and keeps the old values.
	 */
	private void loadParams(Context context) {
		boolean isSet = false;
		Map<String, String> configApis = AuthProvider.getApiMap(context);
		if (!configApis.isEmpty()) {
			// A non-empty map counts as set even if parsing throws, so a bad value keeps the
			// earlier field values and the other sources are skipped.
			isSet = true;
			try {
				noOperationTime = Integer.parseInt(configApis.get(noOperationTimeKey));
				countdownSeconds = Integer.parseInt(configApis.get(countdownKey));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!isSet) {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			isSet = prefs.contains(noOperationTimeKey) && prefs.contains(countdownKey);
			if (isSet) {
				noOperationTime = prefs.getInt(noOperationTimeKey, 0);
				countdownSeconds = prefs.getInt(countdownKey, 30);
			}
		}

		if (!isSet) {
			Map<String, String> configs = AuthProvider.getOfflineConfigMap(context);
			if (configs.isEmpty() || !configs.containsKey("ItvContext")) {
				Log.i("itvapp", "initTimeParms fail 10s retry");
				handler.sendEmptyMessageDelayed(MSG_INIT, 100 * 1000);
				return;
			} else {
				try {
					String json = configs.get("ItvContext");
					JSONObject obj = new JSONObject(json);
					noOperationTime = obj.optInt(noOperationTimeKey, 0);
					// Missing JSON keys read as 0, and unparseable JSON sets both fields to 0.
					// Either way the idle limit is disabled and no retry follows.
					countdownSeconds = obj.optInt(countdownKey, 0);
					isSet = true;
				} catch (JSONException e) {
					e.printStackTrace();
					noOperationTime = 0;
					countdownSeconds = 0;
					isSet = true;
				}
			}
		}
		// Dropping the pending check lets checkIdleTimeout schedule a fresh one from the new
		// limit. Its result is ignored, so an already idle device shows the dialog only at the
		// next check.
		handler.removeMessages(MSG_CHECK_TIMEOUT);
		checkIdleTimeout();
	}
	
	/**
	 * Returns true once the seconds since the stored last key time reach the idle limit, and
	 * leaves one check pending either way: a full interval ahead when idle, otherwise the time
	 * still left. Example: limit 600 s, last key 120 s ago, next check in 480 s. A missing or
	 * unparseable stored time reads as 0, which counts as idle at once.
	 */
	private boolean checkIdleTimeout() {
		long timeDiff = 0;
		try {
			long lastKeyDetachedTime =  StringUtils.toLongOrDefault(AuthProvider.getLastKeyeventTime(context), 0L);
			timeDiff = (System.currentTimeMillis() - lastKeyDetachedTime) / 1000;
			if (timeDiff >= noOperationTime && noOperationTime > 0) {
				if (!handler.hasMessages(MSG_CHECK_TIMEOUT)) {
					handler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, noOperationTime * 1000);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If reading the stored time threw before timeDiff was set, timeDiff is still 0 and a full
		// interval is scheduled.
		if (!handler.hasMessages(MSG_CHECK_TIMEOUT) && noOperationTime > 0) {
			handler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, (noOperationTime - timeDiff) * 1000);
		}
		return false;
	}

	public void onUserInput(KeyEvent event) {
		// Only key-down events and null (dismissal or a reset) count, so each press is handled
		// once.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			checkIdleTimeout();
			// At most one report is pending, so a burst of presses writes the time once, 30 s
			// after the first press.
			if (!handler.hasMessages(MSG_REPORT)) {
				handler.sendEmptyMessageDelayed(MSG_REPORT, 30 * 1000);
			}
			if (handler.hasMessages(MSG_COUNTDOWN)) {
				handler.removeMessages(MSG_COUNTDOWN);
			}
		}
	}

	/**
	 * Leaves handler messages pending; cancelAll removes those.
	 */
	public void release() {
		if (loginReceiver != null) {
			context.unregisterReceiver(loginReceiver);
		}
	}

	public void resetIdleTimer() {
		onUserInput(null);
	}

	/**
	 * Does not stop the delayed runnable posted by powerOff, which runs on its own Handler.
	 */
	public void cancelAll() {
		handler.removeMessages(MSG_COUNTDOWN);
		handler.removeMessages(MSG_CHECK_TIMEOUT);
		handler.removeMessages(MSG_INIT);
		handler.removeMessages(MSG_REPORT);
	}
	/**
	 * Shows the final message and broadcasts POWER_OFF. After 5 s it sends a remote key request to
	 * the cn.drarito.remote service. The new Handler uses the calling thread's looper, which is the
	 * main one when reached from handleMessage.
	 */
	public void powerOff(int msgTextResId) {
		// A negative count hides the close button and shows the text without formatting.
		dialog.showMessage(msgTextResId, -1);
		// send shutdown broadcast
		if (context != null) {
			context.sendBroadcast(new Intent("cn.drarito.intent.action.POWER_OFF"));
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("type", "remote.remote");
					jsonObject.put("key", "116");

					Intent intent = new Intent("cn.drarito.remote");
					intent.putExtra("data", jsonObject.toString());
					context.startService(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, 5000);
	}
}
