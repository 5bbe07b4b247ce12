/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and keeps an in-memory
 * map from video id to a parental flag, backed by a JSON file in the app's private files
 * directory. loadAll copies the three tab strings into AppConfig and merges the file into the map.
 * saveAll writes both back, so allowParental, revokeParental and edits to the AppConfig tab fields
 * last only until saveAll runs. isPlayRestricted combines AppConfig.parentalControlEnabled, login
 * state, the map, the video's isPassAuth and a global switch stored under PUBLIC_PARENTAL_KEY.
 * Callers share one instance, built from the first context given to getInstance.
 */
package app.launcher.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config.AppConfig;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
	
	/** 频道分类 */
	public static final String KEY_CHANNEL_TABS = "channel_tabs";
	/** 点播目录(root) */
	public static final String KEY_VOD_ROOT_TABS = "vod_root_tabs";
	/** 点播目录(sub) */
	public static final String KEY_VOD_SUB_TABS = "vod_sub_tabs";
	
	public static final String KEY_IS_FIRST_LOGIN = "isfirstlogin";
	public static final String KEY_AUTO_COMPLETE_TEXT = "autoCompleteTextKey";
	
	
	public static final String KEY_FILE_PATH = "file_path";
	public static final String KEY_FILE_DOWNLOADED = "file_downloaded";
	
	public static final String KEY_FILE_SIZE = "file_size";
	public static final String KEY_APP_TYPE="app_type";

	public static final String KEY_DEFAULT_NAME = "default_name";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_PASS_WORD = "pass_word";
	
	public static final String KEY_IS_FIRST_PROTOCOL = "isFirstProtocl";
	
	public static final String PARENTAL_FILE = "parental.sp";
	/**
	 * Field names inside each object of the parental.sp JSON array, written by saveParentalList
	 * and read back by loadParentalList.
	 */
	public static String PARENTAL_KEY_NAME = "parental_key";
	public static String PARENTAL_VALUE_NAME = "parental_value";
	/**
	 * Global parental switch, stored as a boolean in the default preferences; setParentalEnabled
	 * writes it and isParentalEnabled reads it with true as the default.
	 */
	public static String PUBLIC_PARENTAL_KEY  = "public_parental_key";//公共过关
	public static AppPreferences instance;
	/** 版本号 */
	public static final String KEY_GLOBAL_VERSION = "global_version";
	public static final String KEY_UUID_TOKEN = "uuid_token";

	/** 是否需要请求权限 */
	public static final String KEY_REQUEST_PERMISSION = "request_permission";


	public static final String KEY_LAST_TOKEN = "Last_Token";
	
	public static final String KEY_DECLARE_SHOW = "declare_show";
	
	public static final String KEY_DOMAIN = "domain";
	
	public static final String KEY_DOMAIN_USER_CENTER = "domain_user_center";
	
	public static final String KEY_LOGIN_CENTER_ON_OFF = "login_center_onoff";
	
	public static final String KEY_DOMAIN_BACKUP = "domain_backup";
	
	public static final String KEY_CURRENT_NODE = "current_node";
	
	public static final String KEY_LANGUAGE = "language";
	
	public static final String KEY_PLAY_GUIDE = "play_guide";
	
	public static final String KEY_BITRATE = "bitrate_sp";//码率
	
	public SharedPreferences preferences = null;
	public Context context = null;
	/**
	 * Maps a video id to a flag: true locks the video and false unlocks it, overriding isPassAuth;
	 * an id with no entry falls back to isPassAuth.
	 */
	public Map<String, Boolean> parentalStatus = null;

	public AppPreferences(Context context) {
		super();
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		parentalStatus = new HashMap<String, Boolean>();
	}

	/**
	 * Only the first call creates the instance, so the context passed then is kept and later
	 * context arguments are ignored.
	 */
	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}
		return instance;
	}

	/**
	 * Lines are appended without separators, so a file holding [{ and }] on two lines comes back
	 * as [{}]; a missing file or any read error is caught and yields null.
	 */
	private synchronized String readFile(String filename) {
		File file = this.getFile(filename);
		if(file == null){
			return null;
		}
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(file);
			br = new BufferedReader(new InputStreamReader(fis));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Each tab string becomes empty when its key was never saved.
	 */
	private void loadTabs(){
		AppConfig.channelTab = preferences.getString(KEY_CHANNEL_TABS, "");
		AppConfig.vodRootTab = preferences.getString(KEY_VOD_ROOT_TABS, "");
		AppConfig.vodSubTab = preferences.getString(KEY_VOD_SUB_TABS, "");
	}

	/**
	 * Entries are merged into the existing map rather than replacing it; a key missing from an
	 * object reads as an empty id and a missing value as false. A null or malformed file throws
	 * inside the try and is only logged, leaving the map as it was.
	 */
	private void loadParentalList(){
		String str = this.readFile(PARENTAL_FILE);
		try {
			JSONArray arr = new JSONArray(str);
			for (int j = 0; j < arr.length(); j++) {
				// A non-object element throws a ClassCastException here, which ends the loop while
				// keeping the entries already added.
				JSONObject o = (JSONObject) arr.get(j);
				parentalStatus.put(o.optString(PARENTAL_KEY_NAME),
						o.optBoolean(PARENTAL_VALUE_NAME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveTabs(){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_CHANNEL_TABS, AppConfig.channelTab);
		editor.putString(KEY_VOD_ROOT_TABS, AppConfig.vodRootTab);
		editor.putString(KEY_VOD_SUB_TABS, AppConfig.vodSubTab);
		// commit writes to disk on the calling thread before returning.
		editor.commit();
	}

	/**
	 * Produces one object per map entry, holding the id under parental_key and its flag under
	 * parental_value, and the write replaces the whole file.
	 */
	private void saveParentalList(){
		JSONArray arr = new JSONArray();
		JSONObject o = null;
		for(String key : parentalStatus.keySet()){
			o = new JSONObject();
			try {
				o.put(PARENTAL_KEY_NAME, key);
				o.put(PARENTAL_VALUE_NAME, parentalStatus.get(key));
				arr.put(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String str = arr.toString();
		this.writeFile(PARENTAL_FILE, str);
	}

	/**
	 * Stores true, which isParentalLocked treats as locked whatever isPassAuth says; the change
	 * stays in memory only until saveAll.
	 */
	public void allowParental(String vid){
		parentalStatus.put(vid, true);
	}

	/**
	 * Stores false, which unlocks the video even when isPassAuth is true; persisted only by
	 * saveAll.
	 */
	public void revokeParental(String vid){
		parentalStatus.put(vid, false);
	}
	
	public void setParentalEnabled(boolean enabled){
		this.putBoolean(PUBLIC_PARENTAL_KEY, enabled);
	}
	
	/**
	 * With no preferences the fallback ignores defValue: false here, -1 in getInt, 0 in getLong,
	 * null in getString and getStringSet.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		if (preferences != null) {
			return preferences.getBoolean(key, defValue);
		}
		return false;
	}

	public int getInt(String key, int defValue) {
		if (preferences != null) {
			return preferences.getInt(key, defValue);
		}
		return -1;
	}
	
	public long getLong(String key, long defValue){
		return preferences != null ? preferences.getLong(key, defValue) : 0L;
	}
	
	/**
	 * Resolves the name inside the app's private files directory; the returned File may not exist
	 * yet.
	 */
	public synchronized File getFile(String filename){
		return new File(this.context.getFilesDir(), filename);
	}

	public synchronized String getString(String key, String defValue) {
		if (preferences != null) {
			return preferences.getString(key, defValue);
		}
		return null;
	}
	
	public Set<String> getStringSet(String key, Set<String> defValues) {
		if (preferences != null) {
			return preferences.getStringSet(key, defValues);
		}
		return null;
	}

	/**
	 * Returns the stored KEY_UUID_TOKEN value if there is one; otherwise a random UUID is built
	 * and nothing is written, so each call without a stored value returns a different one.
	 */
	public String getOrCreateUuid(){
		if(preferences != null){
			String uuid = preferences.getString(KEY_UUID_TOKEN, null);
			if(uuid == null){
				uuid = UUID.randomUUID().toString();
			}
			return uuid;
		}
		return null;
	}
	
	/**
	 * 加载所有保存的配置
	 * */
	public void loadAll(){
		this.loadTabs();
		this.loadParentalList();
	}
	
	/**
	 * 判断视频当前是否受家长控制限制
	 * @param VedioDetailInfo vod 视频详情
	 * */
	public boolean isPlayRestricted(VedioDetailInfo vod){
		// Restricted only when the video is locked and the global switch is on; the switch counts
		// as on when it was never set.
		return this.isParentalLocked(vod) && this.isParentalEnabled();
	}
	
	/**
	 * 判断视频当前是否锁定
	 * @param VedioDetailInfo vod 视频详情
	 * */
	public boolean isParentalLocked(VedioDetailInfo vod){
		// Locking applies only while AppConfig.parentalControlEnabled is set and the user is logged in.
		// An entry's own flag wins; with no entry, isPassAuth decides. So an entry set to false
		// unlocks even when isPassAuth is true.
		return AppConfig.parentalControlEnabled && ItvContext.isLogin() && (
				( ((((vod).isPassAuth() && !parentalStatus.containsKey((vod).getId())) //被锁定
				|| (parentalStatus.containsKey((vod).getId()) && parentalStatus.get((vod).getId()))))));
	}
	
	public boolean isParentalEnabled(){
		return getBoolean(PUBLIC_PARENTAL_KEY, true);
	}
	
	public void remove(String key){
		SharedPreferences.Editor editor =  preferences.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * The remove and the put share one editor, and commit persists it synchronously on the calling
	 * thread; putInt, putLong, putString and putStringSet follow the same steps.
	 */
	public void putBoolean(String key,boolean b){
		SharedPreferences.Editor editor =  preferences.edit();
		editor.remove(key);
		editor.putBoolean(key, b);
		editor.commit();
	}
	
	public void putInt(String key,int b){
		SharedPreferences.Editor editor =  preferences.edit();
		editor.remove(key);
		editor.putInt(key, b);
		editor.commit();
	}
	
	public void putLong(String key, Long value){
		SharedPreferences.Editor editor =  preferences.edit();
		editor.remove(key);
		editor.putLong(key, value);
		editor.commit();
	}
	/**
	 * 保存所有的配置
	 * */
	public void saveAll(){
		this.saveTabs();
		this.saveParentalList();
	}
	
	/**
	 * Storing KEY_DOMAIN also updates AppConfig.loginDomain, so the in-memory host matches the
	 * stored one.
	 */
	public synchronized void putString(String key,String str){
		SharedPreferences.Editor editor =  preferences.edit();
		editor.remove(key);
		editor.putString(key, str);
		editor.commit();
		if(key.equals(KEY_DOMAIN)){
		    AppConfig.loginDomain=str;
		}
	}
		
	public void putStringSet(String key, Set<String> stringSet) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.putStringSet(key, stringSet);
		editor.commit();
	}

	/**
	 * Opens with append set to false, so existing content is replaced, and encodes with the
	 * platform default charset. Being synchronized like readFile, a read and a write on this
	 * instance never interleave.
	 */
	public synchronized void writeFile(String filename, String str) {
		File file = this.getFile(filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, false);
			fos.write(str.getBytes());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
