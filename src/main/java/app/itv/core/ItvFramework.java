/*
 * Holds process-wide client settings in static fields and builds the HTTP client and user-agent
 * string from them. The full init stores the application context and identifiers, builds an
 * OkHttpClient whose interceptor puts the current user agent on every request, and then calls
 * updateUserAgent, which needs appContext and deviceType to be set already. The user agent
 * combines the device type, a device model, an app version from resolveAppVersion and a user name.
 * resolveAppVersion caches its result in appVersion, so later calls reuse it. Setters can change
 * fields at any time, but the user-agent string changes only when updateUserAgent or
 * updateUserAgentWithUser runs again.
 */
package app.itv.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import app.base.DebugMode;
import app.device.DeviceInfo;
import app.player.control.PlayerController;
import app.player.core.PlayerSet;
import app.storage.FileUtils;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ItvFramework extends DebugMode {

    /**
     * Compared against "1" in init, updateUserAgent and resolveAppVersion to choose the set-top
     * box paths.
     */
    public static String deviceType;//1-stb
    public static String clientId;

    /**
     * Only setServerKey assigns it, after UrlUtils.normalizeUrl; the full init leaves it
     * unchanged.
     */
    public static String serverKey;


    /**
     * Only the full init assigns it. While it is unset, loadAppVersion returns null and the
     * content-provider lookup receives null.
     */
    public static Context appContext;
    public static String encryptedToken;
    public static String vendorId;
    public static String channelCode;
    public static String appId;
    public static String appKey;

    public static String language;
    public static boolean logEnabled = true; //default true
    public static long cacheExpiry = 5 * 60L; //default 5 * 60
    public static boolean offlineMode;
    public static boolean strictMode = true; //default true
    public static int retryCount = 2; //default 2
    public static int threadCount = 1;//default 1
    public static boolean keepAlive = true;
    public static boolean enableCache = true;
    public static boolean enableLog = true;
    public static boolean enableUpdate = true;

    /**
     * When blank, getMacAddress falls back to DeviceInfo.getFormattedDeviceModel, so this value
     * also fills the device-model slot of the user agent.
     */
    public static String macAddress;
    /**
     * Cache for resolveAppVersion. Once it is non-blank it is never reloaded, so setAppVersion
     * overrides whichever source would otherwise be read.
     */
    public static String appVersion;
    /**
     * With deviceType "1", it swaps the content-provider reload for Build.MODEL in the user agent.
     * In resolveAppVersion it skips the stb config file whatever the device type.
     */
    public static boolean stbMode;

    /**
     * Null until the full init builds it, because the init(Context) overload does not assign it.
     */
    public static OkHttpClient httpClient;

    /**
     * Only forwards to DebugMode; appContext, httpClient and the user agent stay unset.
     */
    public static void init(Context context){
        DebugMode.init(context);
    }

    public static boolean isEnableLog() {
        return enableLog;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static boolean isStbMode() {
        return stbMode;
    }

    public static boolean isEnableUpdate(){
        return enableUpdate;
    }

    public static boolean isOfflineMode(){
        return offlineMode;
    }

    public static boolean isKeepAlive() {
        return keepAlive;
    }

    public static boolean isEnableCache() {
        return enableCache;
    }

    /**
     * Stored after UrlUtils.normalizeUrl, the same way as clientId and serverKey.
     */
    public static void setEncryptedToken(String token) {
        encryptedToken = UrlUtils.normalizeUrl(token);
    }

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setStrictMode(boolean mode) {
        strictMode = mode;
    }

    public static void setChannelCode(String code) {
        channelCode = code;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setMacAddress(String mac) {
        ItvFramework.macAddress = mac;
    }

    /**
     * Changes both inputs of the device-model part of the user agent, which shows only after the
     * next updateUserAgent call.
     */
    public static void setDeviceInfo(String mac,boolean isStbMode) {
        ItvFramework.macAddress = mac;
        stbMode = isStbMode;
    }

    public static void setEnableUpdate(boolean enable) {
        ItvFramework.enableUpdate = enable;
    }

    public static void setDeviceType(String type) {
        deviceType = type;
    }

    public static void setClientId(String id) {
        ItvFramework.clientId = UrlUtils.normalizeUrl(id);
    }

    public static void setOfflineMode(boolean offlineMode) {
        ItvFramework.offlineMode = offlineMode;
    }

    public static void setRetryCount(int retryCount) {
        ItvFramework.retryCount = retryCount;
    }

    public static void setThreadCount(int threadCount) {
        ItvFramework.threadCount = threadCount;
    }

    public static void setKeepAlive(boolean keepAlive) {
        ItvFramework.keepAlive = keepAlive;
    }

    public static void setEnableCache(boolean enableCache) {
        ItvFramework.enableCache = enableCache;
    }

    /**
     * Must run before getHttpClient, getAppContext or loadAppVersion can return non-null. Order
     * matters: appContext and deviceType are assigned before updateUserAgent, which reads both.
     */
    public static void init(Context context, String appId,
                            String vendorId,
                            String deviceType, String clientId, PlayerSet playerSet) {
        //use application context
        if (context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        }else{
            appContext = context;
        }

        // The pool size is fixed at 5 here and does not depend on threadCount.
        app.task.PooledTask.setThreadPoolSize(5);
        initDebug(appContext,appId);

        appKey = "YOUR_APP_KEY";
        ItvFramework.vendorId = vendorId;
        ItvFramework.deviceType = deviceType;
        ItvFramework.appId = appId;
        // Normalized the same way as in setClientId.
        ItvFramework.clientId = UrlUtils.normalizeUrl(clientId);
        // Each call to this init replaces httpClient with a new instance.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // 移除原有 User-Agent 请求头并替换为当前 User-Agent
                        return chain.proceed(chain.request().newBuilder().removeHeader("User-Agent").addHeader("User-Agent", getUserAgent()).build());
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        // Only device type "1" initializes LocalCache.
        if ("1".equals(deviceType)) {
            LocalCache.initialized(appContext);
        }

        updateUserAgent();
        // PlayerController receives the original context, not appContext. A null playerSet skips
        // player setup.
        if (playerSet != null) PlayerController.init(context, playerSet);
        ItvContext.clear();

    }

    public static void setServerKey(String url) {
        ItvFramework.serverKey = UrlUtils.normalizeUrl(url);
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    /**
     * Builds the user agent from the USER_ID stored in ItvContext. With deviceType "1" and stbMode
     * off, it first reloads ItvContext from the content provider and ignores any failure, so the
     * string is still built. Example: deviceType "1", stbMode true, Build.MODEL "X1", version
     * "1.0" and no user id give "itv|android|1|X1|1.0|Anonymous".
     */
    public static void updateUserAgent() {
        String usrName = null;
        if ("1".equals(getDeviceType()) && !stbMode) {
            try {
                ItvContext.fromContentProvider(ItvFramework.getAppContext());
            } catch (Exception e) {

            }
        }


        usrName = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
        Log.i("itvapp","updateUserAgent userName "+usrName);

        String deviceModel = ItvFramework.getMacAddress();
        // Box mode prefers Build.MODEL over getMacAddress, but keeps getMacAddress when
        // Build.MODEL is blank.
        if ("1".equals(getDeviceType()) && stbMode) {
            String boxDeviceModel = Build.MODEL;
            if (!StringUtils.isBlank(boxDeviceModel)) {
                deviceModel = boxDeviceModel;
            }
        }

        if (StringUtils.isBlank(usrName)) {
            debugTag = String.format("itv|android|%s|%s|%s|%s",
                    getDeviceType(), deviceModel, resolveAppVersion(), "Anonymous");
        } else {
            debugTag = String.format("itv|android|%s|%s|%s|%s",
                    getDeviceType(), deviceModel, resolveAppVersion(), usrName);
        }
    }

    /**
     * Builds the same string as updateUserAgent, but with the caller's name instead of the stored
     * USER_ID; the content-provider reload still runs. Only a null or empty name becomes
     * "Anonymous", so a name made only of spaces is kept.
     */
    public static void updateUserAgentWithUser(String usrName) {

        if ("1".equals(getDeviceType()) && !stbMode) {
            try {
                ItvContext.fromContentProvider(ItvFramework.getAppContext());
            } catch (Exception e) {

            }
        }

        String deviceModel = ItvFramework.getMacAddress();
        if ("1".equals(getDeviceType()) && stbMode) {

            String boxDeviceModel = Build.MODEL;
            if (!StringUtils.isBlank(boxDeviceModel)) {
                deviceModel = boxDeviceModel;
            }
        }

        if (TextUtils.isEmpty(usrName)) {
            usrName = "Anonymous";
        }
        debugTag = String.format("itv|android|%s|%s|%s|%s",
                getDeviceType(), deviceModel, resolveAppVersion(), usrName);
    }

    /**
     * Returns the string last built by updateUserAgent or updateUserAgentWithUser, the same value
     * getUserAgentHeader returns.
     */
    public static String getUserAgent() {
        return debugTag;
    }

    public static String getEncryptedToken() {
        return encryptedToken;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getVendorId() {
        return vendorId;
    }

    public static String getChannelCode() {
        return channelCode;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * An explicit language takes priority; otherwise the default locale's language is used.
     * Matching ignores case: "ZH" gives "chinese", "th" gives "thailand", and anything else,
     * including "en" or "fr", gives "english".
     */
    public static String getLanguageName() {
        String lang = language;
        if (StringUtils.isBlank(lang)) {
            lang = Locale.getDefault().getLanguage();
        }

        String name = "english";
        if ("zh".equalsIgnoreCase(lang)) {
            name = "chinese";
        } else if ("th".equalsIgnoreCase(lang)) {
            name = "thailand";
        }
        return name;
    }

    public static long getCacheExpiry() {
        return cacheExpiry;
    }

    /**
     * Falls back to DeviceInfo.getFormattedDeviceModel when macAddress is blank, so a blank
     * macAddress is never returned.
     */
    public static String getMacAddress() {
        if (StringUtils.isBlank(macAddress)) {
            return DeviceInfo.getFormattedDeviceModel();

        } else {
            return macAddress;
        }
    }

    public static String getDeviceDescription() {
        return Build.MODEL + "(" + Build.VERSION.RELEASE + ")" + "@" + Build.BRAND;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Reads the versionName of this package and also stores it in appVersion. Without a context it
     * returns null; on NameNotFoundException it prints the stack trace and clears appVersion.
     */
    public static String loadAppVersion() {
        if (appContext == null) {
            return null;
        }
        try {
            return appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = null;
        }
        return appVersion;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    public static String getClientId() {
        return clientId;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static int getThreadCount() {
        return threadCount;
    }

    /**
     * Returns the UTC offset in minutes with its sign flipped. The raw offset ignores daylight
     * saving, so a flat 60 minutes is added when the server time falls in daylight time. Example:
     * UTC+8 gives 480, returned as "-480"; UTC-5 in summer gives -300 + 60 = -240, returned as
     * "240".
     */
    public static String getTimezoneOffset() {
        int offset = TimeZone.getDefault().getRawOffset() / 1000 / 60;
        if (TimeZone.getDefault().inDaylightTime(new java.util.Date(ServerTime.getMillis()))) {
            offset += 60;
        }
        String offsetStr = String.valueOf(offset * -1);
        return offsetStr;
    }

    public static String getUserAgentHeader() {
        return debugTag;
    }

    public static String getServerKey() {
        return serverKey;
    }

    /**
     * Looks up a source only while appVersion is blank. stbMode reads the package version.
     * Otherwise, deviceType "1" tries the stb_version property first and falls back to the package
     * version when it is missing, blank or fails to load. Any other device type reads the package
     * version.
     */
    public static String resolveAppVersion() {
        if (stbMode) {
            if (StringUtils.isBlank(appVersion)) {
                appVersion = loadAppVersion();
            }
        } else {
            //机顶盒版本应该按照机顶盒获取算法 读取
            if ("1".equals(getDeviceType())) {
                if (StringUtils.isBlank(appVersion)) {
                    try {
                        // A null Properties leaves appVersion as it was, so the blank check below
                        // falls back to the package version.
                        Properties properties = FileUtils.loadStbConfig();
                        if (properties != null) {
                            // The cast expects a String; a ClassCastException is caught below and
                            // clears appVersion.
                            appVersion = (String) properties.get("stb_version");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        appVersion = null;
                    }

                    if (StringUtils.isBlank(appVersion)) {
                        appVersion = loadAppVersion();
                    }
                }
            } else {
                if (StringUtils.isBlank(appVersion)) {
                    appVersion = loadAppVersion();
                }
            }
        }
        return appVersion;
    }


}
