/*
 * Reads and writes typed values in a single private SharedPreferences file named
 * "client_share_preferences". Every accessor goes through getPreferences, and the getters fall
 * back to fixed defaults when no preferences can be obtained. Most writes use apply, which is
 * asynchronous, while putStringCommit blocks until the write completes. saveThirdPartyVersion uses
 * putStringCommit to record a package version.
 */
package app.upgrade.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.adverts.net.StringUtils;
import app.upgrade.InstallState;

import cn.drarito.update.core.api.bean.ItvPackage;

/**
 * Class wraps the operation of SharedPreferences, which can store
 * "global-style" information such as shared preferences.
 * 
 * Use method putBoolean/ putString/ putInt and getBoolean/ getString
 * 
 * A class for accessing preferences. Used to store data across restarts.
 * 
 */
public class PreferenceUtils {
    
    /**
     * Key under which saveThirdPartyVersion stores the version string.
     */
    public static final String THIRD_PARTY_VERSION_KEY = "NewVersion_ThirdParty";

    /**
     * Clear all saved preferences
     * @param aContext
     */
    public static void clearAll(Context aContext) {

        // Clearing removes every key in the shared file, including the third-party version. apply
        // returns before the write reaches disk.
        SharedPreferences prefs = getPreferences(aContext);
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    /**
     * Get boolean from the shared preference.
     * 
     * @param aContext
     * @param str
     *            Represents string key
     * @return value of the key represented values, true by default.
     */
    public static boolean getBoolean(Context aContext, String str) {
        SharedPreferences settings = getPreferences(aContext);

        // Both a missing key and unavailable preferences read as true, so a flag that was never
        // set counts as enabled.
        return (settings != null) ? settings.getBoolean(str, true) : true;
    }

    /**
     * Get the boolean value for given key. Without preferences, the result is
     * false for the "isOpenChannel" key and true for any other key.
     * 
     * @param context
     *            Context object
     * @param str
     *            String whose value is to be returned
     * @param default_value
     *            boolean type default value
     * @return value in boolean type
     */
    public static boolean getBooleanOrChannelDefault(Context context,
            String str, boolean default_value) {
        SharedPreferences settings = getPreferences(context);

        // channel_default is used only when the preferences cannot be obtained. When they exist, a
        // missing "isOpenChannel" key returns default_value, not false.
        boolean channel_default = true;
        if (StringUtils.equalsTrimmedIgnoreCase(str, "isOpenChannel")) {
            channel_default = false;
        }

        return (settings != null) ? settings.getBoolean(str, default_value)
                : channel_default;
    }

    /**
     * Get int from the shared preference.
     * 
     * @param aContext
     * @param str
     *            Represents a string key
     * @return int value represents a key which is selected by user, else -1.
     */
    public static int getInt(Context aContext, String str) {
        SharedPreferences settings = getPreferences(aContext);

        // -1 marks a missing key, so a stored -1 cannot be told apart from an unset value.
        return (settings != null) ? settings.getInt(str, -1) : -1;
    }

    /**
     * Get SharedPreferences for the application.
     * 
     * @param context
     * @return the shared preferences, or null if unavailable.
     */
    @SuppressLint("WorldWriteableFiles")
	public static SharedPreferences getPreferences(Context context) {
        // Every method shares this one private file. Any exception from the context yields null,
        // which the getters turn into their defaults.
        try {
            return (context == null) ? null : context.getSharedPreferences(
            		"client_share_preferences", Context.MODE_PRIVATE);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Get string from the shared preference.
     * 
     * @param aContext
     * @param str
     *            Represents a string key
     * @return the stored value, or null
     */
    public static String getString(Context aContext, String str) {
        SharedPreferences settings = getPreferences(aContext);

        // A missing key and unavailable preferences both return null.
        return (settings != null) ? settings.getString(str, null) : null;
    }

    /**
     * Removes a Key
     * @param aContext
     * @param key
     * 
     * @see android.content.SharedPreferences.Editor#remove(String)
     */
    public static void removeKey(Context aContext, String key) {
        if (aContext == null) {
            return;
        }

        SharedPreferences settings = getPreferences(aContext);

        // Only a null context is guarded. The removal is queued with apply and is not confirmed.
        SharedPreferences.Editor spe = settings.edit();
        spe.remove(key);
        spe.apply();

    }

    /**
     * Saves a boolean preference. Put boolean value to the shared preference.
     * 
     * @param aContext
     * @param str
     *            Represents a string key
     * @param b
     *            Represents boolean value
     * @see android.content.SharedPreferences.Editor#putBoolean(String, boolean)
     */
    public static void putBoolean(Context aContext, String str, boolean b) {
        if (aContext == null) {
            return;
        }

        SharedPreferences settings = getPreferences(aContext);
        SharedPreferences.Editor spe = settings.edit();
        // Each put runs in a single editor, and apply queues the change asynchronously. Callers
        // that need to know whether the write succeeded must use putStringCommit.
        spe.remove(str);
        spe.putBoolean(str, b);
        spe.apply();

    }

    /**
     * Saves a int preference. Put int value to the shared preference.
     * 
     * @param aContext
     * @param str
     *            Represents a string key
     * @param b
     *            Represents int value
     * 
     * @see android.content.SharedPreferences.Editor#putInt(String, int)
     */
    public static void putInt(Context aContext, String str, int b) {
        if (aContext == null) {
            return;
        }

        SharedPreferences settings = getPreferences(aContext);
        SharedPreferences.Editor spe = settings.edit();
        spe.remove(str);
        spe.putInt(str, b);
        spe.apply();

    }

    /**
     * Saves a String preference. Put string value to the shared preference.
     * 
     * @param aContext
     * @param str
     *            Represents a string key
     * @param value
     *            Represents string value.
     * 
     * @see android.content.SharedPreferences.Editor#putString(String, String)
     */
    public static void putString(Context aContext, String str, String value) {
        if (aContext == null) {
            return;
        }
        SharedPreferences settings = getPreferences(aContext);
        SharedPreferences.Editor spe = settings.edit();
        spe.remove(str);
        spe.putString(str, value);
        spe.apply();
    }
    
    /**
     * Saves a String preference synchronously, returning true only when the
     * data was successfully written.
     * 
     * @param aContext
     * @param str
     *            Represents a string key
     * @param value
     *            Represents string value.
     * 
     * @see android.content.SharedPreferences.Editor#putString(String, String)
     */
    public static boolean putStringCommit(Context aContext, String str, String value) {
        if (aContext == null) {
            return false;
        }
        SharedPreferences settings = getPreferences(aContext);
        SharedPreferences.Editor spe = settings.edit();
        spe.remove(str);
        spe.putString(str, value);
        // commit blocks the calling thread until the value is written to storage. It returns
        // whether the write succeeded.
        return spe.commit();
    }

    public static boolean saveThirdPartyVersion(Context context, ItvPackage vo) {
        // Only a package in state INSTALL_THIRD_PARTY has its version stored. For any other state
        // the method writes nothing and returns false.
        if (vo.getInstallState() == InstallState.INSTALL_THIRD_PARTY) {
            return putStringCommit(context, THIRD_PARTY_VERSION_KEY, vo.getVersion());
        }
        return false;
    }
}
