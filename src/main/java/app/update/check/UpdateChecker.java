/*
 * Checks a server for an app update on a background thread and reports the outcome on the main
 * thread. checkUpdate or checkUpdateWithId builds a fresh UpdateChecker per check and starts a new
 * thread running it. run gathers a JSON object of device, system, location and package details,
 * POSTs it to the given URL, parses the JSON reply and stores its update URL, explanation and
 * force flag in fields. A Handler bound to the main looper then delivers onUpdate, onNoUpdate or
 * onError to the callback, reading those stored fields.
 */
package app.update.check;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateChecker implements Runnable {

	public Context context = null;
	public String url = null;
	public String appId = null;
	public UpdateCallback callback = null;
	public String updateUrl = null;
	public String updateExplain = null;
	public boolean forceUpdate = false;
	/**
	 * Set in the catch block before the error Runnable is posted, so that Runnable reads the
	 * failure through this field.
	 */
	public Throwable error = null;

	/**
	 * Bound to the main looper, so every callback method runs on the main thread even though run
	 * executes on the worker thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Gets one of its three methods per run, always on the main thread.
	 */
	public static interface UpdateCallback {
		public void onUpdate(String url, String explain, boolean forceUpdate);

		public void onNoUpdate();

		public void onError(Throwable t);
	}

	public UpdateChecker(Context context, String url, String appId,
			UpdateCallback callback) {
		this.appId = appId;
		this.context = context;
		this.url = url;
		this.callback = callback;

		// Rejects a null context or callback and a null or blank URL; appId may stay null. Since
		// checkUpdateWithId constructs this before starting the thread, a bad argument surfaces as
		// an exception in the caller, not through onError.
		if (this.context == null || this.url == null
				|| this.url.trim().length() == 0 || this.callback == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Same as checkUpdateWithId with a null app id, so the request carries no oid value.
	 */
	public static void checkUpdate(Context context, String url,
			UpdateCallback callback) {
		checkUpdateWithId(context, url, null, callback);
	}

	public static void checkUpdateWithId(Context context, String url,
			String appId, UpdateCallback callback) {
		// Each call starts a new, unpooled thread; the constructor's argument check runs here on
		// the caller's thread.
		Thread t = new Thread(new UpdateChecker(context, url, appId, callback));
		t.setName("Check Updata Thread");
		t.start();
	}

	@Override
	public void run() {
		try {
			JSONObject deviceInfo = buildDeviceInfo();
			// buildDeviceInfo returns null only when its outer try catches, and that becomes an
			// onError report here.
			if (deviceInfo == null) {
				throw new NullPointerException("getDeviceInfo error");
			}
			String param = deviceInfo.toString().trim();
			HttpPost httppost = new HttpPost(this.url);
			httppost.addHeader("Content-Type", "application/json");
			// The body is the UTF-8 bytes of the compact JSON text, labelled application/json by
			// the header above.
			httppost.setEntity(new ByteArrayEntity(
					param.trim().getBytes("UTF-8")));
			BasicHttpParams httpParams = new BasicHttpParams();
			// A connect or a read that stalls for 10000 ms throws, and that failure is reported
			// through onError.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200, including other 2xx codes, is reported as an error
			// without reading the body.
			if (statusCode != 200) {
				throw new RuntimeException("Updata request error :: "
						+ statusCode);
			}

			String resultStr = EntityUtils.toString(response.getEntity(),
					"utf-8");
			// The response may be a quoted string holding escaped JSON
			if (resultStr != null && resultStr.trim().length() > 0) {
				// A quoted reply such as "{\"forceupdate\":1}" loses its first and last characters
				// and every backslash, becoming {"forceupdate":1}. An empty or blank body skips
				// this and makes the JSONObject constructor below throw, which ends in onError.
				if (resultStr.substring(0, 1).equals("\"")) {
					resultStr = resultStr.substring(1, resultStr.length() - 1)
							.replace("\\", "");
				}
			}
			JSONObject jsonObject = new JSONObject(resultStr);
			// optString gives an empty string for a missing key, and an explicit JSON null comes
			// back as the text "null"; the main-thread check treats both as no update.
			this.updateUrl = jsonObject.optString("weatherclientupdateurl");
			this.updateExplain = jsonObject
					.optString("weatherclientupdateexplain");
			// Only the value 1 forces the update; a missing key gives optInt's default 0.
			this.forceUpdate = jsonObject.optInt("forceupdate") == 1 ? true
					: false;
			handler.post(new Runnable() {

				@Override
				public void run() {
					// An update is reported only when the URL is non-blank and not the text null;
					// the explanation and force flag are passed through unchecked.
					if (updateUrl == null
							|| updateUrl.trim().equals("")
							|| updateUrl.equals("null")) {
						callback.onNoUpdate();
					} else {
						callback.onUpdate(updateUrl,
								updateExplain, forceUpdate);
					}
				}
			});
		} catch (Throwable t) {
			// Any Throwable from building, sending or parsing, Errors included, lands here.
			this.error = t;
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.onError(error);
				}
			});
		}

	}

	/**
	 * Collects device, OS, memory, storage, display, network, location and package details into
	 * one JSON object. Each lookup has its own try block, so a failing lookup leaves its value
	 * null (coordinates stay 0), and org.json drops a key put with a null value instead of the
	 * whole object failing.
	 */
	private JSONObject buildDeviceInfo() {
		try {
			JSONObject deviceInfo = new JSONObject();

			// 获取设备序列号
			String deviceId = null;
			try {
				TelephonyManager tm = (TelephonyManager) this.context
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				if ((deviceId == null) || (deviceId.trim().equals(""))) {
					// Without a telephony device id a random UUID is sent, so this serial then
					// differs on each check; if the lookup throws, the value stays null.
					deviceId = UUID.randomUUID().toString();
				}
			} catch (Exception e) {
			}
			deviceInfo.put("machineserial", deviceId);
			// 获取设备指纹
			deviceInfo.put("machinefingerprint", Build.FINGERPRINT);
			// 获取设备厂商
			deviceInfo.put("machinemanufacture", Build.BRAND);
			// 获取设备型号
			deviceInfo.put("machinemodel", Build.MODEL);
			// 获取操作系统
			deviceInfo.put("os", "android");
			// 获取系统版本
			deviceInfo.put("osversion", Build.VERSION.RELEASE);
			// 获取CPU型号
			deviceInfo.put("cpu", Build.CPU_ABI);
			// 获取应用ID
			deviceInfo.put("oid", this.appId);
			// 获取可用内存大小
			String memoryramsize = null;
			try {
				ActivityManager am = ((ActivityManager) this.context
						.getSystemService(Context.ACTIVITY_SERVICE));
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				// Reports currently available RAM, not total, as a human-readable size string.
				memoryramsize = Formatter.formatFileSize(this.context,
						mi.availMem);
			} catch (Exception e) {
			}
			deviceInfo.put("memoryramsize", memoryramsize);

			// 获取可用ROM大小
			String memoryromsize = null;
			try {
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				// Free space on the data partition is block size times available blocks; for
				// example 4096-byte blocks times 250000 free blocks gives 1024000000 bytes before
				// formatting.
				memoryromsize = Formatter.formatFileSize(this.context,
						blockSize * availableBlocks);
			} catch (Exception e) {
			}

			deviceInfo.put("memoryromsize", memoryromsize);
			// 获取屏幕分辨率
			String resolution = null;
			try {
				DisplayMetrics dm = new DisplayMetrics();
				dm = this.context.getResources().getDisplayMetrics();
				// Width comes first, so a 1920-wide, 1080-high display gives 1920x1080.
				resolution = new StringBuilder(String.valueOf(dm.widthPixels))
						.append("x").append(dm.heightPixels).toString();
			} catch (Exception e) {
			}

			deviceInfo.put("resolution", resolution);
			// 获取MAC地址
			String mac = null;
			try {
				WifiManager wifiMgr = (WifiManager) this.context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				mac = wifiInfo.getMacAddress();
			} catch (Exception e) {

			}

			deviceInfo.put("mac", mac);
			// Coordinates are sent as strings, so with no provider, no last fix or any failure
			// below both are sent as "0.0".
			double latitude = 0;
			double longitude = 0;

			LocationManager locationManager = null;
			Criteria criteria = null;
			Location location = null;
			try {
				locationManager = (LocationManager) this.context
						.getSystemService(Context.LOCATION_SERVICE);

				criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				// Only enabled providers are considered, and the last known fix is read without
				// requesting a new one.
				String provider = locationManager.getBestProvider(criteria,
						true);

				location = locationManager.getLastKnownLocation(provider);

				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
				}
			} catch (Exception e2) {

			}

			deviceInfo.put("latitude", String.valueOf(latitude));
			deviceInfo.put("longitude", String.valueOf(longitude));

			String weatherclienttype = null;
			String weatherclientext = null;
			String weatherclientversion = null;
			try {
				PackageManager pm = this.context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(
						this.context.getPackageName(),
						PackageManager.GET_META_DATA);
				// metaData is null when the manifest declares no meta-data, which throws here and
				// leaves all three package values null; a missing or blank apptype becomes
				// default.
				weatherclientext = appInfo.metaData.getString("apptype");
				if ((weatherclientext == null)
						|| (weatherclientext.trim().equals(""))) {
					weatherclientext = "default";
				}
				PackageInfo packInfo = pm.getPackageInfo(
						this.context.getPackageName(), 0);
				weatherclientversion = packInfo.versionName;
				weatherclienttype = this.context.getPackageName();
			} catch (Exception e) {

			}

			deviceInfo.put("weatherclientversion", weatherclientversion);
			deviceInfo.put("weatherclienttype", weatherclienttype);
			deviceInfo.put("weatherclientext", weatherclientext);

			return deviceInfo;
		} catch (Exception e) {
		}
		// Reached only when something outside the inner try blocks throws; run turns this null
		// into an error.
		return null;
	}

}
