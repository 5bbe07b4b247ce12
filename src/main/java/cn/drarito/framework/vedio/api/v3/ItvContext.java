/*
 * Holds process-wide configuration in two synchronized maps. PARM holds values read from the auth
 * content provider or put by callers, and OFFLINE_PARM holds values loaded through LocalCache when
 * the app is not online. getParm decides which map answers, and an empty OFFLINE_PARM is the cue
 * to call initItvContextFromLocal. setParm and putAllData mirror into OFFLINE_PARM only once it
 * holds data.
 */
package cn.drarito.framework.vedio.api.v3;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.base.ConfigKeys;
import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理一些全局的变量.
 *
 */
public class ItvContext implements ConfigKeys {

    /**
     *
     * Map基于hash table实现,异步变同步
     */
    public static Map<String, String> PARM = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * 僵尸模式下可以从本地加载
     */
    public static Map<String, String> OFFLINE_PARM = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * 智能化服务
     */
    public static List<SmartService> smartServices  = new ArrayList<SmartService>();


    /**
     * Only PARM is emptied; OFFLINE_PARM keeps its entries, and CacheManager is cleared either
     * way.
     */
    public static void clear() {
        if (!PARM.isEmpty()) {
            PARM.clear();
        }
        CacheManager.forceClearAll();
    }

    /**
     * 从内容提供者读取配置参数
     *
     * @param context
     * @throws Exception
     */
    public static void fromContentProvider(Context context) throws Exception {
        // The local load runs before the null check, so a null context still triggers it before
        // the exception.
        if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE){
            if(StringUtils.isEmptyMap(OFFLINE_PARM)){
                LocalCache.getInstance().initItvContextFromLocal();
            }
        }
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        clear();
        Cursor c = null;
        try {
            // Each row supplies column 0 as key and column 1 as value; setParm skips blank keys,
            // and a later duplicate key overwrites an earlier one.
            c = context.getContentResolver().query(
                    Uri.parse("content://cn.drarito.auth.provider/api"), null,
                    null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    setParm(c.getString(0), c.getString(1));
                }
            }
        } catch (Exception e) {
            // PARM is left holding only the rows read before the failure, and the finally block
            // still closes the cursor.
            throw e;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 获取EPG的Domain
     */
    public static String getEpgDomain() {
        return getParm("cn.drarito.api.config.domain.EPG");
    }

    /**
     * 获取AAA系统的Domain
     */
    public static String getAAADomain() {
        return getParm("cn.drarito.api.config.domain.AAA");
    }

    /**
     * 获取Register系统的Domain
     */
    public static String getRegisterDomain(){
        return getParm("cn.drarito.api.config.domain.REGISTER");
    }
    
    /**
     * 获取Self系统的Domain
     */
    public static String getSelfDomain(){
        return getParm("cn.drarito.api.config.domain.SELF");
    }

    /**
     * 获取Report系统的Domain
     */
    public static String getReportDomain(){
        return getParm("cn.drarito.api.config.domain.REPORT");
    }

    public static String getReportDomain30(){
        return getParm("cn.drarito.api.config.domain.REPORT_30");
    }

    /**
     * 获取AAA系统的token
     */
    public static String getToken() {
        // Only a null lookup maps to ANONYMOUS; an empty string found in a map is returned as is.
        if (getParm("cn.drarito.api.config.auth.USER_TOKEN") == null) {
            return "ANONYMOUS";
        }
        return getParm("cn.drarito.api.config.auth.USER_TOKEN");
    }

    public static int getParmInt(String key, int defaultValue) {
        String val = getParm(key);
        if (StringUtils.isBlank(val)) {
            return defaultValue;
        }
        try {
            // Parsing is strict: "12" gives 12, while " 12", "12.5" or a value past
            // Integer.MAX_VALUE give defaultValue.
            return Integer.valueOf(val);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 决定程序是读取在线还是本地缓存的配置信息
     *
     * @param key
     * @return
     */
    public static String getParm(String key) {

        if (StringUtils.isBlank(key))
            return "";

        String result = "";
        // The token is looked up in PARM before any offline load, so a token already present never
        // triggers initItvContextFromLocal; other keys, when offline, load first if OFFLINE_PARM
        // is empty.
        if(StringUtils.equalsTrimmedIgnoreCase("cn.drarito.api.config.auth.USER_TOKEN",key)){
            result = PARM.get(key);
            if(!StringUtils.isBlank(result)){
                return  result;
            } else {
                if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE){
                    if(StringUtils.isEmptyMap(OFFLINE_PARM)){
                        LocalCache.getInstance().initItvContextFromLocal();
                    }
                }
                result = PARM.get(key);
                if(!StringUtils.isBlank(result)){
                    return  result;
                } else {
                    // May be null when neither map has the key.
                    result = OFFLINE_PARM.get(key);
                    return  result;
                }
            }

        } else {
            // When online, OFFLINE_PARM is only a fallback and is not loaded here; a key that is
            // blank in PARM, such as "X" mapped to "", is answered from OFFLINE_PARM.
            if (LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE){
                result = PARM.get(key);
                if(!StringUtils.isBlank(result)){
                    return  result;
                } else {
                    result = OFFLINE_PARM.get(key);
                    return  result;
                }
            } else {
                if(StringUtils.isEmptyMap(OFFLINE_PARM)){
                    LocalCache.getInstance().initItvContextFromLocal();
                }

                result = PARM.get(key);
                if(!StringUtils.isBlank(result)){
                    return  result;
                } else {
                    result = OFFLINE_PARM.get(key);
                    return  result;
                }
            }
        }
    }

    public static void setParm(String key, String value) {
        if (StringUtils.isBlank(key))
            return;
        PARM.put(key, value);
        // Mirroring only into a non-empty OFFLINE_PARM keeps it empty until a real local load,
        // since getParm treats emptiness as not yet loaded.
        if(!OFFLINE_PARM.isEmpty()) OFFLINE_PARM.put(key, value);
    }

    /**
     * 用户是否已登录
     *
     * @return
     */
    public static boolean isLogin() {
        String userId = getParm("cn.drarito.api.config.auth.USER_ID");
        if (StringUtils.isBlank(userId)) {
            return false;
        }
        // A USER_ID of ANONYMOUS in any letter case counts as logged out, just like a blank one.
        if ("ANONYMOUS".equalsIgnoreCase(userId)) {
            return false;
        }
        return true;
    }

    public static void putAllLocalData(Map<String, String> src) {
        if (src != null) {
            // Adds straight into OFFLINE_PARM, which turns on mirroring for later setParm and
            // putAllData calls.
            OFFLINE_PARM.putAll(src);
        }
    }

    public static void putAllData(Map<String, String> src) {
        if (src != null) {
            PARM.putAll(src);
            if(!OFFLINE_PARM.isEmpty()) OFFLINE_PARM.putAll(src);
        }
    }

    public static Map<String, String> getAllData() {
	// Returns a copy of PARM alone, so edits to it reach neither map.
	return new HashMap<String, String>(PARM);
    }
}
