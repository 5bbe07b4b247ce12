/*
 * Keeps an offline copy of string key/value data, each value stamped with a time, and tracks
 * whether the app runs OFFLINE, ONLINE or in TRANSITION. initialized builds one shared instance
 * that loads the stored map from AuthProvider. Writes collect in addCache and are saved by a
 * message 30 seconds later. Offline changes go through a main-looper Handler, which sets the
 * state, broadcasts it and polls the server time while offline. Date or time changes trigger an
 * expiry pass that drops stale entries and old schedules.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.device.AuthProvider;
import app.device.AuthStatus;
import app.device.NetworkUtils;
import app.adverts.net.StringUtils;
import app.time.DateFormats;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.ServerTimeRetrofitRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state is static: context, instance and offline. Call initialized before anything
 * else. Most static methods do nothing or return false while instance or context is null.
 */
public class LocalCache {

    public static final String TAG = "itvapp";
    public static final String CACHE_VERSION_KEY = "CacheVersion";
    public static final String CACHE_VERSION = "1001";
    public static final String OFFLINE_SWITCH = "OfflineSwitch";
    public static final String ITVCONTEXT = "ItvContext";
    /**
     * isLocalCache matches request names against these entries exactly, with no prefix or case
     * folding.
     */
    public static final String[] AGREEMENT = new String[]{"ProgramAuthenticate.ashx"
            , "AllChannelList", "Catalog"
            , "ContentList", "GetViewHistory"
            , "GetFav", "ContentDetail"
            , "SubSeriesDetail", "Schedule"};

    public static final String ONLINE_ACTION = "cn.drarito.intent.action.ONLINE";
    public static final String OFFLINE_ACTION = "cn.drarito.intent.action.OFFLINE";
    public static final String TRANSITION_ACTION = "cn.drarito.intent.action.TRANSITION";

    public static Context context = null;
    public static LocalCache instance = null;

    public static enum OfflineState {OFFLINE, TRANSITION, ONLINE}

    /**
     * Starts as TRANSITION, not ONLINE, so canStartTVService and the first setOffline call both
     * take the path that checks for offline data.
     */
    public static OfflineState offline = OfflineState.TRANSITION;   //默认走正常流程
    /**
     * The values readable now, loaded from the store and merged with pending writes when they are
     * flushed; get reads only this map.
     */
    public Map<String, String> cache = new HashMap<>();
    /**
     * Writes not yet saved; each key from put comes with its "&Time" timestamp key.
     */
    public Map<String, String> addCache = new HashMap<>();
    public Handler handler = null;
    public static final int SHARED_PREFERENCES_COMMIT = 2035;
    public static final int OFFLINE_STATE_CHANGED = 2038;
    public static final int OFFLINE_REQUEST_SERVERTIME = 2040;
    public static final int OFFLINE_CACHE_EXPIRE_CHECK = 2044;  //检查是否过期
    public static final int OFFLINE_CACHE_INITIALIZED = 2050;   //缓存初始化完成
    /**
     * When the state last became OFFLINE or ONLINE, in milliseconds; the static setOffline methods
     * let a repeated request through only after 30 seconds.
     */
    public static long setOfflineTime = 0L;

    public static LocalCache getInstance() {
        return instance;
    }

    public LocalCache(final Context context) {
        // Built on the main looper, so flushing, expiry checks and state changes all run on the
        // main thread, one after another.
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage what=" + msg.what);
                switch (msg.what) {
                    case OFFLINE_CACHE_EXPIRE_CHECK:
                        // Pending writes are flushed first so the expiry pass sees them in cache.
                        // The queued commit still fires later and returns at once, because
                        // addCache is then empty.
                        if (hasMessages(SHARED_PREFERENCES_COMMIT)) {
                            update2DB();
                        }
                        checkExpire();
                        break;

                    case SHARED_PREFERENCES_COMMIT:
                        update2DB();
                        break;

                    // Polls the server time only while OFFLINE. If the request succeeds, the state
                    // is checked again as online; either way the poll repeats every SYS_TIME
                    // seconds (default 30, so 30000 ms) until the state is no longer OFFLINE.
                    case OFFLINE_REQUEST_SERVERTIME:
                        if (offline == OfflineState.OFFLINE) {
                            Log.i(TAG, "LocalCache serverTime ,package=" + LocalCache.context.getPackageName());
                            new ServerTimeRetrofitRequest(true).request(new IRequest.RequestCallback() {
                                @Override
                                public void success(IRequest request) {
                                    Log.i(TAG, "ServerTimeRequest success");
                                    setOffline(false);
                                }

                                @Override
                                public void failure(IRequest request, Throwable error) {
                                    Log.i(TAG, "ServerTimeRequest failure");
                                }
                            });
                            sendEmptyMessageDelayed(OFFLINE_REQUEST_SERVERTIME, ItvContext.getParmInt("cn.drarito.api.config.parm.SYS_TIME", 30) * 1000);
                        }
                        break;

                    // msg.obj holds the boolean queued by setOffline(boolean, String).
                    case OFFLINE_STATE_CHANGED:
                        boolean isOfflineTemp = (boolean) msg.obj;
                        setOffline(isOfflineTemp);
                        break;
                }
            }
        };

        Log.i(TAG, "local cache read db data");
        // Reads the static LocalCache.context, not the parameter; initialized sets it before it
        // constructs the instance.
        Map<String, String> cacheMap = AuthProvider.getOfflineConfigMap(LocalCache.context);
        cache.putAll(cacheMap);
        String cacheVersion = cache.get(CACHE_VERSION_KEY);
        // A fresh store is given the current version so that checkExpire keeps it. It is also
        // queued so that the next commit persists it.
        if (StringUtils.isBlank(cacheVersion)) {
            put(CACHE_VERSION_KEY, CACHE_VERSION);
            cache.put(CACHE_VERSION_KEY, CACHE_VERSION);
        }

        // Date and time changes can make stored timestamps stale, so each one schedules an expiry
        // check through TimeReceiver.
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(new TimeReceiver(), timeFilter);
    }

    /**
     * Returns false with no instance or with no network. When the state is not ONLINE, it also
     * needs offline data and the offline switch to be on. In ONLINE state with a network it
     * returns true.
     */
    public static boolean canStartTVService() {
        Log.i(TAG, "canStartTVService::NetState " + NetworkUtils.getActiveNetworkType(context) + " , offline " + offline.toString());
        boolean rtn = true;
        if (instance == null || NetworkUtils.getActiveNetworkType(context) == NetworkUtils.NetworkType.DISCONNECTED) {
            rtn = false;
        } else if (offline != OfflineState.ONLINE) {
            if (!instance.hasOfflineData() || !offlineAvailable()) {
                rtn = false;
            } else {
                Log.i(TAG, "canStartTVService::instance.hasOfflineData()" + instance.hasOfflineData());
            }
        }
        Log.i(TAG, "canStartTVService::" + rtn);
        return rtn;
    }

    /**
     * True only for an exact, case-sensitive match with an entry of AGREEMENT.
     */
    public static boolean isLocalCache(String url) {
        for (String uri : AGREEMENT) {
            if (uri.equals(url)) {
                return true;
            }
        }

        return false;
    }

    public static boolean offlineAvailable() {
        if (instance == null || context == null) {
            return false;
        }
        String offStr = instance.get(OFFLINE_SWITCH);
        // A missing or blank switch counts as enabled; any other value is false unless it parses
        // as "true", ignoring case.
        return StringUtils.isBlank(offStr) ? true : Boolean.parseBoolean(offStr);
    }


    /**
     * 添加数据，30秒后写本地
     *
     * @param key
     * @param value
     */
    public void put(String key, String value) {
        addCache.put(key, value);
        addCache.put(getTimeKey(key), String.valueOf(System.currentTimeMillis()));
        Log.i(TAG, "wait 30s add local cache " + key);
        // Only the first put in a burst schedules the commit, so every write made within those 30
        // seconds is saved together.
        if (!handler.hasMessages(SHARED_PREFERENCES_COMMIT)) {
            handler.sendEmptyMessageDelayed(SHARED_PREFERENCES_COMMIT, 30 * 1000);
        }
    }

    public String get(String key) {
        return cache.get(key);
    }

    /**
     * Merges pending writes into cache and hands them to AuthProvider.saveOfflineConfig, then
     * empties addCache. It returns early when nothing is pending.
     */
    private void update2DB() {
        if(StringUtils.isEmptyMap(this.addCache)){
            return;
        }

        if (!StringUtils.isEmptyMap(this.cache)) {
            if (!this.cache.containsKey(ITVCONTEXT)) {
                //防止清空后，覆盖
                this.cache = AuthProvider.getOfflineConfigMap(context);
            }
            this.cache.putAll(this.addCache);
            Log.i(TAG, "add map " + this.addCache.size());

        } else {
            this.cache = this.addCache;
        }
        //重新保存当前系统时间作为缓存时间
        this.addCache.put(getTimeKey(OFFLINE_SWITCH), String.valueOf(System.currentTimeMillis()));
        this.addCache.put(getTimeKey(ITVCONTEXT), String.valueOf(System.currentTimeMillis()));
        this.addCache.put(getTimeKey("cn.drarito.api.config.parm.HTTP_TIME_OUT"), String.valueOf(System.currentTimeMillis()));

        AuthProvider.saveOfflineConfig(context, this.addCache);
        Log.i(TAG, "write local map " + this.addCache.size());

        this.addCache.clear();
    }

    private String getTimeKey(String key) {
        return key + "&Time";
    }

    private boolean isTimeKey(String key) {
        return key.endsWith("&Time");
    }

    /**
     * Sets the static context on each call, but creates the instance only once.
     */
    public static void initialized(Context context) {
        LocalCache.context = context;
        if (instance == null) {
            instance = new LocalCache(context);
        }
    }

    /**
     * Registered by the constructor for date and time changes.
     */
    public class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "TimeReceiver" + intent.getAction());
            if (handler != null && !handler.hasMessages(OFFLINE_CACHE_EXPIRE_CHECK)) {
                // The random delay of 0 to 4999 ms spreads the check out. The hasMessages test
                // folds repeated broadcasts into one pending check.
                handler.sendEmptyMessageDelayed(OFFLINE_CACHE_EXPIRE_CHECK, new Random().nextInt(5000));
            }
        }
    }

    /**
     * Runs in three stages. A version mismatch wipes everything through clear. Otherwise each
     * value key is judged by its "&Time" stamp. Then the keys chosen for deletion, plus at most
     * one old schedule, are removed from the store and from cache.
     */
    private void checkExpire() {
        if (this.cache.isEmpty()) {
            return;
        }

        //检查缓存版本
        Set<String> expireSet = new HashSet<String>();
        String version = this.cache.get(CACHE_VERSION_KEY);
        if (!CACHE_VERSION.equals(version)) {
            Log.w(TAG, "clear local cache, version not equals!");
            clear();
            return;
        }
        // Skips the stamp keys and the version key. Any other key with a missing or unreadable
        // stamp is marked expired.
        for (String key : this.cache.keySet()) {
            if (!isTimeKey(key) && !CACHE_VERSION_KEY.equals(key)) {
                String timeStr = this.cache.get(getTimeKey(key));
                //缓存时间为空
                if (StringUtils.isBlank(timeStr)) {
                    Log.w(TAG, "clear " + key + ", cache time is null!");
                    expireSet.add(key);
                    continue;
                }
                try {
                    long time = Long.parseLong(timeStr);
                    //缓存时间早于当前时间3年以上，重置为当前时间
                    if (System.currentTimeMillis() - time > 3L * 365 * 24 * 60 * 60 * 1000) {
                        time = System.currentTimeMillis();
                        timeStr = String.valueOf(time);
                        this.cache.put(getTimeKey(key), timeStr);
                    }

                    // OFFLINE_AVAILABLE_TIME is in seconds and defaults to 604800, or 7 days. A
                    // value stamped 8 days ago is 691200000 ms old, which is more than 604800000,
                    // so it expires.
                    long expireTime = ItvContext.getParmInt("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", 604800);
                    //检查是否过期
                    if (System.currentTimeMillis() - time > expireTime * 1000) {
                        Log.w(TAG, key + " expire! time:" + time + ", sysTime:" + System.currentTimeMillis());
                        expireSet.add(key);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "clear " + key + ", error " + e.getMessage());
                    expireSet.add(key);
                    continue;
                }
            }
        }
        Set<String> expireDelSet = new HashSet<String>();
        // Each deleted value takes its "&Time" key with it. Matching is by contains, so any key
        // whose name includes these strings is kept.
        for (String key : expireSet) {
            //OfflineSwitch不过期,HTTP_TIME_OUT不过期
            if (!key.contains(OFFLINE_SWITCH) && !key.contains("cn.drarito.api.config.parm.HTTP_TIME_OUT")) {
                expireDelSet.add(key);
                expireDelSet.add(getTimeKey(key));
            }
        }

        // expireSchedule runs first and may add to expireDelSet even when nothing else expired.
        // The delete happens when either produced keys.
        if (expireSchedule(expireDelSet) || expireDelSet.size() > 0) {
            AuthProvider.clearOfflineConfig(context, expireDelSet);
            this.cache.keySet().removeAll(expireDelSet);
            Log.i(TAG, "clear schedule re save map " + (this.cache == null ? 0 : this.cache.size()));
        }
    }


    /**
     * Returns true after marking the first schedule key it finds too old or unparseable, so one
     * call removes at most one schedule. Any other exception is logged and gives false.
     */
    private boolean expireSchedule(Set<String> expireDelSet) {
        try {
            Log.w(TAG, "check expire Schedule!");
            //当前时间
            Date sysDate = new Date();
            int currentDate = Integer.valueOf(DateFormats.compactDateFormat().format(sysDate));
            //配置的周期
            int ttlDay = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);
            Set<String> keys = new HashSet<String>();
            keys.addAll(this.cache.keySet());
            for (String key : keys) {
                // The part after the last '&' is parsed as an integer. It is compared with today's
                // date, formatted and parsed the same way, against SCHEDULE_BEFORE_DAYSCOUNT
                // (default 3). A key with no '&' parses the whole key, fails, and is deleted.
                if (key.startsWith("Schedule") && !isTimeKey(key)) {
                    try {
                        String channelId = key.substring(key.lastIndexOf("&") + 1);
                        int day = Integer.parseInt(channelId);
                        if (currentDate - day > ttlDay) {
                            Log.d(TAG, "clear schedule key::" + key);
                            expireDelSet.add(key);
                            expireDelSet.add(getTimeKey(key));
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        Log.d(TAG, e.getStackTrace() + "clear schedule key::" + key);
                        expireDelSet.add(key);
                        expireDelSet.add(getTimeKey(key));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops any pending commit and clears every current key from the store. It then seeds the
     * version again and commits at once instead of after 30 seconds. The state goes back to
     * TRANSITION.
     */
    public static void clear() {
        if (instance != null) {
            instance.handler.removeMessages(SHARED_PREFERENCES_COMMIT);
            AuthProvider.clearOfflineConfig(context, instance.cache.keySet());
            instance.cache.clear();

            instance.addCache.clear();

            instance.put(CACHE_VERSION_KEY, CACHE_VERSION);
            instance.cache.put(CACHE_VERSION_KEY, CACHE_VERSION);
            instance.handler.sendEmptyMessage(SHARED_PREFERENCES_COMMIT);

            offline = OfflineState.TRANSITION;
        }
    }

    /**
     * With no instance, the app is reported ONLINE so callers take the normal path.
     */
    public static OfflineState getOfflineState() {
        return instance == null ? OfflineState.ONLINE : offline;
    }

    /**
     * Queued like any other write, with its own timestamp. checkExpire never deletes it because of
     * the OFFLINE_SWITCH exclusion.
     */
    public static void setOfflineSwitch(boolean offlineSwitch) {
        if (instance != null && context != null) {
            Log.i(TAG, "setOfflineSwitch::" + offlineSwitch);
            instance.put(OFFLINE_SWITCH, String.valueOf(offlineSwitch));
        }
    }

    /***
     * 是否有离线数据：需要有ItvContext缓存和根直播栏目缓存
     */
    private boolean hasOfflineData() {
        // Offline data means a blank-free ItvContext entry plus the cached root live catalog,
        // keyed "Catalog&" followed by the ROOT_LIVE_ID parameter.
        boolean rtn = false;

        String context = get(ITVCONTEXT);
        if (!StringUtils.isBlank(context)) {
            String liveId = "Catalog&" + ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID");
            String liveStr = get(liveId);
            if (!StringUtils.isBlank(liveStr)) {
                Log.i(TAG, "return true liveId =" + liveId);
                rtn = true;
            } else {
                Log.i(TAG, "return false liveId =" + liveId);
            }
        }
        return rtn;
    }

    /**
     * Restores the ItvContext JSON saved by saveItvContextToLocal. Nothing is pushed when the
     * entry is blank or parses to an empty map.
     */
    public void initItvContextFromLocal() {
        String itvContext = get(ITVCONTEXT);
        if (!StringUtils.isBlank(itvContext)) {
            Map<String, String> map = string2Map(itvContext);
            if (!StringUtils.isEmptyMap(map)) {
                ItvContext.putAllLocalData(map);
            }
        }
    }


    public void saveItvContextToLocal() {
        String itvContext = map2String(ItvContext.getAllData());
        this.put(ITVCONTEXT, itvContext);
    }

    /**
     * Each entry becomes a JSON string member; an entry that JSONObject rejects is logged and
     * skipped.
     */
    private String map2String(Map<String, String> configMap) {
        JSONObject jsonObject = new JSONObject();
        String value;
        for (String key : configMap.keySet()) {
            value = configMap.get(key);
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * Malformed JSON is logged and yields whatever was read so far, usually an empty map.
     * optString turns each member into its string form.
     */
    private Map<String, String> string2Map(String str) {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(str);
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            String value;
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.optString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Same gate as setOffline(boolean, String). It applies the change directly when now is true,
     * and otherwise defers to that method, which checks again and queues it.
     */
    public static void setOffline(boolean offline, String source, boolean now) {
        if (instance == null || context == null) {
            return;
        }

        Log.i(TAG, context.getPackageName() + " " + source + " setOffline " + offline + ", localOffline " + LocalCache.offline + "now " + now);
        if (context == null) {
            return;
        }
        // Requests from the "ServerTime" source are ignored here. The server-time poll goes online
        // through the private setOffline instead.
        if ("ServerTime".equals(source)) {
            return;
        }
        // Goes on if the state is TRANSITION, or the request differs from the current offline
        // flag, or 30 seconds have passed since the last change. For example, when the state is
        // OFFLINE and offline=true is asked for 10 s after the last change, nothing happens.
        if (LocalCache.offline == OfflineState.TRANSITION
                || offline != (LocalCache.offline == OfflineState.OFFLINE ? true : false)
                || System.currentTimeMillis() - setOfflineTime > 30 * 1000) {
            Log.d(TAG, String.format("offline:%s,isOffline:%b,overTime:%b,now:%b", LocalCache.offline.toString(), offline, System.currentTimeMillis() - setOfflineTime > 30 * 1000, now));
            if (now) instance.setOffline(offline);
            else setOffline(offline, source);
        }
    }

    public static void setOffline(boolean offline, String source) {
        if (instance == null || context == null) {
            return;
        }

        Log.i(TAG, context.getPackageName() + " " + source + " setOffline " + offline + ", localOffline " + LocalCache.offline);
        if (context == null) {
            return;
        }
        if ("ServerTime".equals(source)) {
            return;
        }
        if (LocalCache.offline == OfflineState.TRANSITION
                || offline != (LocalCache.offline == OfflineState.OFFLINE ? true : false)
                || System.currentTimeMillis() - setOfflineTime > 30 * 1000) {
            Log.d(TAG, String.format("offline:%s,isOffline:%b,overTime:%b", LocalCache.offline.toString(), offline, System.currentTimeMillis() - setOfflineTime > 30 * 1000));
            Message msg = new Message();
            msg.what = OFFLINE_STATE_CHANGED;
            msg.obj = offline;
            // While a change is waiting out its 1 s delay, later requests are dropped, so the
            // first queued value wins.
            if (!instance.handler.hasMessages(OFFLINE_STATE_CHANGED)) {
                instance.handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Works out the network type for the requested mode and moves the state from it. Only OFFLINE
     * and ONLINE update setOfflineTime and send a broadcast; TRANSITION sends none.
     */
    private void setOffline(boolean offline) {
        NetworkUtils.NetworkType netState = NetworkUtils.getNetworkTypeWithOffline(context, offline);
        Log.i(TAG, context.getPackageName() + " setOffline NetState:" + netState);
        // With no usable network the current state is kept unchanged.
        if (netState == NetworkUtils.NetworkType.DISCONNECTED || netState == NetworkUtils.NetworkType.UNKNOWN) {
            return;
        }
        // Only the OFFLINEMULTI network type counts as offline; every other connected type asks
        // for online.
        this.setOfflineState(netState == NetworkUtils.NetworkType.OFFLINEMULTI);
        if (LocalCache.offline == OfflineState.OFFLINE) {
            // Starts the server-time poll unless one is already queued, so repeated OFFLINE
            // changes do not stack polls.
            if (!this.handler.hasMessages(OFFLINE_REQUEST_SERVERTIME)) {
                Log.i(TAG, "10s...OFFLINE_REQUEST_SERVERTIME");
                this.handler.sendEmptyMessageDelayed(OFFLINE_REQUEST_SERVERTIME, ItvContext.getParmInt("cn.drarito.api.config.parm.SYS_TIME", 30) * 1000);
            }
            setOfflineTime = System.currentTimeMillis();
            context.sendBroadcast(new Intent(OFFLINE_ACTION));
            Log.i(TAG, context.getPackageName() + " sendBroadcast " + OFFLINE_ACTION);

        } else if (LocalCache.offline == OfflineState.ONLINE) {
            setOfflineTime = System.currentTimeMillis();
            context.sendBroadcast(new Intent(ONLINE_ACTION));
            Log.i(TAG, context.getPackageName() + " sendBroadcast " + ONLINE_ACTION);
        }
    }


    /**
     * Only sets the static state and sends no broadcast; setOffline(boolean) acts on the result.
     */
    private void setOfflineState(boolean offline) {
        Log.d(TAG, "setOfflineState(" + offline + ")");
        if (offline) {
            Log.d(TAG, "offlineAvailable()=" + offlineAvailable());
            Log.d(TAG, "hasOfflineData()=" + hasOfflineData());
            Log.d(TAG, "LoginState()=" + AuthProvider.getStatus(context));
            // Offline needs both the cached data and the switch. With either missing, the state
            // falls back to TRANSITION.
            if (!hasOfflineData() || !offlineAvailable()) {
                LocalCache.offline = OfflineState.TRANSITION;
            } else if (AuthProvider.getStatus(context) == AuthStatus.OFFLINE || AuthProvider.getStatus(context) == AuthStatus.SUCCESS) {
                LocalCache.offline = OfflineState.OFFLINE;
            } else {
                LocalCache.offline = OfflineState.TRANSITION;
            }
        } else {
            // Online needs an auth status of SUCCESS; any other status leaves the state in
            // TRANSITION.
            if (AuthProvider.getStatus(context) == AuthStatus.SUCCESS) {
                LocalCache.offline = OfflineState.ONLINE;
            } else {
                LocalCache.offline = OfflineState.TRANSITION;
            }
        }
        Log.d(TAG, "offline = " + LocalCache.offline.toString());
    }


}
