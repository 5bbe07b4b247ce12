/*
 * Keeps strings in a separate SharedPreferences file per API host, named by the MD5 of the host
 * part of the given URL, so values for one server stay apart from another's. Each call resolves
 * the file again and leaves it in the preferences field.
 */
package app.launcher.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.crypto.Md5Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostPreferences {
	public static HostPreferences instance;
	public Context context;
	public SharedPreferences preferences = null;

	public HostPreferences(Context context) {
		super();
		this.context = context;
	}

	public static HostPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new HostPreferences(context);
		}
		return instance;
	}

	private String extractHost(String apiHost) {
		if(apiHost == null || apiHost.trim().equals("")){
			return null;
		}
		Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
		Matcher m = p.matcher(apiHost);
		String host = "";
		if (m.find()) {
			host = m.group();
			if (host != "" && host.length() != 0) {
				return host;
			} else {
				return apiHost;
			}
		} else {
			return apiHost;
		}
	}
	
	public SharedPreferences getPreferences(String apiHost) {
		String baseName = Md5Util.md5(extractHost(apiHost));
		preferences = context.getSharedPreferences(baseName, Context.MODE_PRIVATE);
		return preferences;
	}

	public String getString(String apiHost, String key, String defValue) {
		return getPreferences(apiHost).getString(key, defValue);
	}

	public synchronized void putString(String apiHost,String key, String str) {
		SharedPreferences.Editor editor = getPreferences(apiHost).edit();
		editor.remove(key);
		editor.putString(key, str);
		editor.commit();
	}
}
