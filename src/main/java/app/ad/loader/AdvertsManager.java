/*
 * Coordinates advert loading through one shared instance. configure sets the channel and the
 * server URL, then notifies refresh listeners; callers then request, preload or page ads by slot,
 * and loader, image and report tasks are queued on a shared thread pool. Two slot-keyed maps cache
 * ad lists. When a URL filter is given and the slot is cached, the list is searched for a single
 * ad whose material URLs hold that URL or a lone "*". The device id and advert type are resolved
 * on first use and kept. releaseActivity and resumeActivity walk an activity's view tree to stop
 * or start every AdvertsView.
 */
package app.ad.loader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.adverts.net.UrlUtils;
import app.util.StringUtil;

import cn.drarito.client.adverts.widget.AdvertsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdvertsManager {
    /**
     * Fallback used by resolveAdvertType when the manifest has no "adverts_type" meta-data or it
     * cannot be read.
     */
    public static final int DEFAULT_ADVERT_TYPE = 202;
    /**
     * Used by requestPagedAdsFiltered in place of a blank slot.
     */
    public static final String DEFAULT_SLOT_ID = "11";

    /**
     * Walks the view tree depth first. An AdvertsView is stopped for state 0 and started for state
     * 1, and any other state leaves it alone. A ViewGroup that is not an AdvertsView passes the
     * state on to each child. An AdvertsView's own children are not visited, because the first
     * branch wins. A failure on one child is swallowed so its remaining siblings still get the
     * state.
     */
    public static final void dispatchViewState(View v, int viewState) {
        if (v == null) {
            return;
        }

        if (v instanceof AdvertsView) {
            AdvertsView adView = (AdvertsView) v;
            switch (viewState) {
                case 0:
                    adView.stopAd();
                    break;
                case 1:
                    adView.startAd();
                    break;
                default:
                    break;
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) v;
            for (int i = 0; i < vp.getChildCount(); i++) {
                try {
                    View child = vp.getChildAt(i);
                    dispatchViewState(child, viewState);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * volatile so a thread that skips the lock in getInstance still sees a fully constructed
     * object.
     */
    public volatile static AdvertsManager instance = null;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static AdvertsManager getInstance() {
        if (instance == null) {
            synchronized (AdvertsManager.class) {
                if (instance == null) {
                    instance = new AdvertsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored advertType once it is positive. Otherwise it reads the integer meta-data
     * "adverts_type" from the app's manifest and stores the result, so later calls skip the
     * lookup. When the package info, the key or an int value is missing, it stores
     * DEFAULT_ADVERT_TYPE, for example 202 when the manifest has no meta-data. A stored value of 0
     * or below counts as unset, so the manifest is read again on the next call.
     */
    private int resolveAdvertType(Context cdx) {
        if (advertType > 0) {
            return advertType;
        }
        ApplicationInfo appInfo = null;
        try {
            PackageManager pm = cdx.getPackageManager();
            appInfo = pm.getApplicationInfo(cdx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {

        }
        // A failed package lookup leaves appInfo null, which is handled the same as having no
        // meta-data.
        Bundle meta = appInfo != null ? appInfo.metaData : null;
        if (meta != null && meta.containsKey("adverts_type")) {
            try {
                int result = meta.getInt("adverts_type", DEFAULT_ADVERT_TYPE);
                advertType = result;
            } catch (Exception e) {
                advertType = DEFAULT_ADVERT_TYPE;
            }
        } else {
            advertType = DEFAULT_ADVERT_TYPE;
        }
        return advertType;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static void setLogEnabled(boolean logEnabled) {
        AdvertsManager.logEnabled = logEnabled;
    }

    public static ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
    public static boolean logEnabled = true;

    /**
     * Run by configure each time the channel and server URL are set.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    public String appKey;
    public Map<String, String> extraParams = null;

    public String serverUrl = null;

    public String channelId = null;

    public String uid = null;

    /**
     * -1 marks the type as not yet resolved; resolveAdvertType fills it on first use.
     */
    public int advertType = -1;

    /**
     * With a core size of 0 and an unbounded queue, tasks wait in the queue and a worker is
     * started only when none is running. Tasks therefore run one at a time in submission order,
     * and the idle worker ends after 30 seconds.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * addOnRefreshListener keeps this list free of duplicates, and releaseActivity clears it.
     */
    public List<OnRefreshListener> refreshListeners = new ArrayList<OnRefreshListener>();

    /**
     * Image tasks whose bitmaps releaseActivity recycles. loadAdContent replaces the list with one
     * holding only its newest task, and releaseActivity sets it back to null.
     */
    public List<AdImageLoader> pendingTasks = null;

    /**
     * getUid returns this when it is non-blank, before asking the device; getUid stores its own
     * result in uid, not here.
     */
    public static String cachedUniqueId = null;

    /**
     * The channel and the server URL are both derived from the same argument. Each listener then
     * runs in turn, and one that throws does not stop the rest.
     */
    public void configure(String channelId) {
        setChannelId(channelId);
        setServerUrl(channelId);
        for (OnRefreshListener l : refreshListeners) {
            try {
                l.onRefresh();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Ignores null and listeners already present, so each listener is notified once per configure.
     */
    public void addOnRefreshListener(OnRefreshListener listener) {
        if (listener == null) return;
        if (!refreshListeners.contains(listener)) {
            refreshListeners.add(listener);
        }
    }

    public void removeOnRefreshListener(OnRefreshListener listener) {
        if (listener == null) return;
        refreshListeners.remove(listener);
    }

    public void clearRefreshListeners() {
        refreshListeners.clear();
    }

    /**
     * Read by requestPagedAdsFiltered under the key slot, or slot|url when a URL filter is given.
     * putPrefetchCache stores under whatever key it is passed.
     */
    public Map<String, List<AdInfo>> prefetchCache = new HashMap<>();
    /**
     * Keyed by slot. Read by requestFilteredAds and preloadFilteredAds only when a URL filter is
     * passed, and a list whose first ad has expired is dropped there.
     */
    public Map<String, List<AdInfo>> adCache = new HashMap<>();

    /**
     * Skips blank slots and empty lists, so lists stored through this method are never empty.
     * adInfos must be non-null, since isEmpty is called on it.
     */
    public void putAdCache(String slot, List<AdInfo> adInfos) {
        if (!(StringUtil.isBlank(slot) || adInfos.isEmpty())) {
            if (adCache.containsKey(slot)) {
                adCache.remove(slot);
            }
            adCache.put(slot, adInfos);
        }
    }

    /**
     * Same rules as putAdCache, applied to the map read by requestPagedAdsFiltered.
     */
    public void putPrefetchCache(String slot, List<AdInfo> adInfos) {
        if (!(StringUtil.isBlank(slot) ||
                adInfos.isEmpty())) {
            if (prefetchCache.containsKey(slot)) {
                prefetchCache.remove(slot);
            }
            prefetchCache.put(slot, adInfos);
        }
    }

    /**
     * A null filter bypasses the cache, so an AdListLoader is always queued with this listener
     * once slot and channel are set.
     */
    public void requestAds(Context cxt, String slot, final AdLoadListener listener) {
        requestFilteredAds(cxt, slot, null, listener);
    }

    public String userAgent = "UserAgentNotSet";

    /**
     * Throws NullPointerException for a null context or listener, and does nothing for a blank
     * slot or before a channel is set. With a non-blank URL and a cached list for the slot, it
     * answers from the cache: null for an empty list, otherwise a list holding one matching ad. If
     * no ad matches, there is no callback at all. Otherwise an AdListLoader is queued with the
     * listener.
     */
    public void requestFilteredAds(Context cxt,
                                   final String slot, String url, final AdLoadListener listener) {
        if (cxt == null || listener == null) {
            throw new NullPointerException();
        }
        if (StringUtil.isBlank(slot) ||
                StringUtil.isBlank(channelId)) {
            return;
        }

        if (!StringUtil.isBlank(url) && !adCache.isEmpty() && adCache.containsKey(slot)) {
            List<AdInfo> ads = adCache.get(slot);
            if (ads.isEmpty()) {
                listener.onAdsLoaded(null);
                return;
            }

            if (ads != null && ads.size() > 0) {
                AdInfo ad = ads.get(0);
                // Expiry is judged by the first ad alone, so the whole list is dropped when that
                // ad has expired.
                if (ad.isExpired()) {
                    adCache.remove(slot);
                } else {
                    // Example: with url "a" and ads whose material URLs are [], ["b","a"] and
                    // ["*"], the first ad is skipped and the second is returned alone, before the
                    // wildcard ad is reached.
                    List<AdInfo> filtered = new ArrayList<AdInfo>();
                    int maxSize = ads.size();
                    for (int i = 0; i < maxSize; i++) {
                        AdInfo info = ads.get(i);
                        String[] urls = info.getMaterialUrls();
                        if (urls == null ||
                                urls.length == 0) {
                            continue;
                        } else {
                            int urlCount = urls.length;
                            if (urlCount == 1 &&
                                    "*".equalsIgnoreCase(urls[0])) {
                                filtered.clear();
                                filtered.add(ads.get(i));
                                listener.onAdsLoaded(filtered);
                                return;
                            }
                            for (int j = 0; j < urlCount; j++) {
                                if (url.equals(urls[j])) {
                                    filtered.clear();
                                    filtered.add(ads.get(i));
                                    listener.onAdsLoaded(filtered);
                                    return;
                                }
                            }
                        }
                    }
                    // No ad matched: the listener is not called and nothing is loaded.
                    return;
                }
            }
            // Reached after an expired list was removed. The loader gets a null listener, so it
            // refetches the slot without answering this request.
            AdListLoader task = new AdListLoader(cxt, null, resolveAdvertType(cxt), slot);
            executor.submit(task);
            return;
        }

        // Reached with no URL filter or no cached list for the slot.
        AdListLoader task = new AdListLoader(cxt, listener, resolveAdvertType(cxt), slot);
        executor.submit(task);
    }

    /**
     * The URL is built from the channel id passed in; configure calls this right after
     * setChannelId with the same value.
     */
    public void setServerUrl(String channelId) {
        this.serverUrl = UrlUtils.buildUrl(channelId, "/app.aspx");
    }

    public void preloadAds(Context cxt, String slot, final AdLoadListener listener) {
        preloadFilteredAds(cxt, slot, null, listener);
    }

    /**
     * Follows the same checks and cache lookup as requestFilteredAds. It differs only in the extra
     * true argument on each AdListLoader it queues.
     */
    public void preloadFilteredAds(Context cxt,
                                   final String slot, String url, final AdLoadListener listener) {
        if (cxt == null || listener == null) {
            throw new NullPointerException();
        }
        if (StringUtil.isBlank(slot) ||
                StringUtil.isBlank(channelId)) {
            return;
        }

        if (!StringUtil.isBlank(url) && !adCache.isEmpty() && adCache.containsKey(slot)) {
            List<AdInfo> ads = adCache.get(slot);
            if (ads.isEmpty()) {
                listener.onAdsLoaded(null);
                return;
            }

            if (ads != null && ads.size() > 0) {
                AdInfo ad = ads.get(0);
                if (ad.isExpired()) {
                    adCache.remove(slot);
                } else {
                    List<AdInfo> filtered = new ArrayList<AdInfo>();
                    int maxSize = ads.size();
                    for (int i = 0; i < maxSize; i++) {
                        AdInfo info = ads.get(i);
                        String[] urls = info.getMaterialUrls();
                        if (urls == null ||
                                urls.length == 0) {
                            continue;
                        } else {
                            int urlCount = urls.length;
                            if (urlCount == 1 &&
                                    "*".equalsIgnoreCase(urls[0])) {
                                filtered.clear();
                                filtered.add(ads.get(i));
                                listener.onAdsLoaded(filtered);
                                return;
                            }
                            for (int j = 0; j < urlCount; j++) {
                                if (url.equals(urls[j])) {
                                    filtered.clear();
                                    filtered.add(ads.get(i));
                                    listener.onAdsLoaded(filtered);
                                    return;
                                }
                            }
                        }
                    }
                    return;
                }
            }
            // As in requestFilteredAds, the refetch after expiry carries no listener.
            AdListLoader task = new AdListLoader(cxt,
                    null,
                    resolveAdvertType(cxt),
                    slot, true);
            executor.submit(task);
            return;
        }

        AdListLoader task = new AdListLoader(cxt,
                listener,
                resolveAdvertType(cxt),
                slot, true);
        executor.submit(task);
    }

    /**
     * Only logs. A null ad returns silently. Otherwise it stops at the first failed check: blank
     * URL, blank log URL, negative aid, then negative lid. It ends by logging when both material
     * path and content are blank. An aid or lid of 0 passes. It never throws or changes the ad, so
     * loadAdContent goes on either way.
     */
    public void validateAd(AdInfo adInfo) {
        if (adInfo == null) {
            return;
        }

        if (StringUtil.isBlank(adInfo.getUrl())) {
            Log.e("ad", "Url is null");
            return;
        }

        if (StringUtil.isBlank(adInfo.getLogUrl())) {
            Log.e("ad", "LogUrl is null");
            return;
        }

        if (adInfo.getAid() < 0) {
            Log.e("ad", "Aid error");
            return;
        }

        if (adInfo.getLid() < 0) {
            Log.e("ad", "Lid error");
            return;
        }

        if (StringUtil.isBlank(adInfo.getMaterialPath()) && StringUtil.isBlank(adInfo.getContent())) {
            Log.e("ad", "Content is null");
        }
    }

    /**
     * The new task becomes the only entry of pendingTasks, so a later releaseActivity recycles
     * only the bitmaps of the most recent call.
     */
    public void loadAdContent(Context cxt, AdInfo adInfo, AdLoadListener listener) {
        validateAd(adInfo);
        AdImageLoader task = new AdImageLoader(cxt, adInfo, listener);
        pendingTasks = new ArrayList<>();

        pendingTasks.add(task);
        executor.submit(task);
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Sources are tried in order: cachedUniqueId when non-blank, then the telephony device id,
     * then a UUID saved under "uid" in the "ad_share" preferences. That UUID is created on first
     * need, so later runs reuse it. Any exception from getDeviceId, such as a missing permission,
     * is swallowed and falls through to the stored UUID. The result goes into uid but not
     * cachedUniqueId, so each call asks the device again.
     */
    public String getUid(Context cxt) {
        if (!StringUtil.isBlank(cachedUniqueId)) {
            return cachedUniqueId;
        }

        try {
            TelephonyManager tm =
                    (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                uid = tm.getDeviceId();
            }
        } catch (Exception e) {

        }

        if (StringUtil.isBlank(uid)) {
            SharedPreferences prefs = cxt.getSharedPreferences("ad_share", Context.MODE_PRIVATE);
            uid = prefs.getString("uid", "");

            if ("".equals(uid)) {
                uid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uid", uid);
                // commit writes synchronously, so the new id is saved before it is returned.
                editor.commit();
            }
        }

        return uid;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * A null filter makes the prefetch cache key just the slot.
     */
    public void requestPagedAds(Context cxt, String slot, final AdLoadListener listener) {
        requestPagedAdsFiltered(cxt, slot, null, listener);
    }

    /**
     * Unlike the other request methods, this one needs a server URL rather than a channel, and it
     * substitutes DEFAULT_SLOT_ID for a blank slot. The prefetch cache is read under slot or
     * slot|url; for example, slot "5" with url "x" gives the key "5|x". A non-empty list whose
     * first ad is unexpired is returned whole, and anything else queues an AdLoadTask.
     */
    @Deprecated
    public void requestPagedAdsFiltered(Context cxt, String slot, String url, final AdLoadListener
            listener) {
        if (cxt == null || listener == null) {
            throw new NullPointerException();
        }

        if (StringUtil.isBlank(serverUrl)) {
            return;
        }

        if (StringUtil.isBlank(slot)) {
            slot = DEFAULT_SLOT_ID;
        }

        String adCacheKey = StringUtil.isBlank(url) ? slot : (slot + "|" + url);
        if (!prefetchCache.isEmpty() && prefetchCache.containsKey(adCacheKey)) {
            List<AdInfo> ads = prefetchCache.get(adCacheKey);
            if (ads != null && ads.size() > 0 && !ads.get(0).isExpired()) {
                listener.onAdsLoaded(ads);
                return;
            }
        }

        AdLoadTask task = new AdLoadTask(cxt, listener, resolveAdvertType(cxt), slot, url);
        executor.submit(task);
    }

    /**
     * Only the context is checked; the ad and event go to AdReportTask as given.
     */
    public void reportAdEvent(Context cxt, AdInfo adInfo, AdEventType eventType) {
        if (cxt == null) {
            throw new NullPointerException();
        }

        AdReportTask task = new AdReportTask(cxt, adInfo, eventType);
        executor.submit(task);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Stops ads in the activity's views and recycles the tracked task's bitmaps. pendingTasks is
     * left null and refreshListeners empty afterwards.
     */
    public void releaseActivity(Activity activity) {
        // The decor view is the window's root, so the state reaches every view in the window.
        if (activity == null ||
                activity.getWindow() == null ||
                activity.getWindow().getDecorView() == null) {
            return;
        }

        View contentView = activity.getWindow().getDecorView();
        dispatchViewState(contentView, 0);
        if (pendingTasks != null && pendingTasks.size() > 0) {
            for (AdImageLoader task : pendingTasks) {
                task.recycleBitmaps();
            }
            pendingTasks.clear();
            pendingTasks = null;
        }

        if (refreshListeners != null && refreshListeners.size() > 0) {
            refreshListeners.clear();
        }
    }

    /**
     * Sends state 1 so every AdvertsView in the window restarts. Tasks and listeners cleared by
     * releaseActivity are not restored.
     */
    public void resumeActivity(Activity activity) {
        if (activity == null ||
                activity.getWindow() == null ||
                activity.getWindow().getDecorView() == null) {
            return;
        }

        View contentView = activity.getWindow().getDecorView();
        dispatchViewState(contentView, 1);
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
