/*
 * Keeps one launcher advert stored across runs. requestAdvert configures the advert library and
 * asks for ads with this object as the listener. onAdsLoaded then downloads the first ad's
 * material through DownloadCache, and only after the file arrives is the ad written to preferences
 * as JSON under ADVERT_INFO_KEY. getAdvertInfo reads that JSON back into an AdInfo and caches it
 * in a field, so preferences and that field are the shared state. An old material file is deleted
 * when a different ad replaces it or when the server returns no ads.
 */
package app.launcher.data;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.ImageView;

import app.ad.loader.AdInfo;
import app.ad.loader.AdLoadListener;
import app.ad.loader.AdvertsManager;
import app.adverts.net.StringUtils;
import app.crypto.TripleDesCrypto;
import app.itv.core.ItvFramework;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertManager implements AdLoadListener, DownloadCache.FileCallback {

    public static final String LOG_TAG = "itvlauncher";
    public static AdvertManager instance;
    public static final String ADVERT_INFO_KEY = "Advert_Info_Key";
    /**
     * Cache filled by getAdvertInfo, the only place here that assigns it; once it is set, a later
     * save reaches preferences but is not returned by getAdvertInfo.
     */
    public AdInfo advertInfo = null;
    public Drawable drawable = null;
    public ImageView imageView;
    public MediaPlayer mediaPlayer;

    public static AdvertManager getInstance() {
        if (instance == null) {
            synchronized (AdvertManager.class) {
                if (instance == null) {
                    instance = new AdvertManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each put has its own try, so a failure on one key still leaves the other keys in the saved
     * JSON. Several keys differ from the getter names: material path is stored as imageUrl,
     * content as text, material time as animTime, and tag sizes as picHeight and picWidth. These
     * keys must match the ones getAdvertInfo reads.
     */
    private void saveAdvertInfo(AdInfo advertInfo) {
        Log.i(LOG_TAG, "save OpenAdvert Info");
        JSONObject json = new JSONObject();
        try {
            json.put("url", advertInfo.getUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("logUrl", advertInfo.getLogUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("type", advertInfo.getAdType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("lid", advertInfo.getLid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("aid", advertInfo.getAid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("imageUrl", advertInfo.getMaterialPath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("text", advertInfo.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("linkUrl", advertInfo.getLinkUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("animTime", advertInfo.getMaterialTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("picHeight", advertInfo.getAdTagHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("picWidth", advertInfo.getAdTagWidth());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The operator node ID is saved with the ad so getAdvertInfo can restore it as the pid
        // extra parameter.
        try {
            json.put("operateID", DeviceInfo.getInstance().getValue("cn.drarito.api.config.parm.NODE_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Writing under one fixed key overwrites any earlier ad, so at most one ad is stored.
        AppPreferences.getInstance(DeviceInfo.getInstance().getContext()).putString(ADVERT_INFO_KEY, json.toString());
    }


    /**
     * Does nothing until both the drawable and the target view are set.
     */
    private void applyDrawable() {
        if (drawable != null && imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public void onFileReady(File file) {
        // Missing, unreadable or empty files are ignored; otherwise the saved ad type only chooses
        // a log message, and nothing is shown here.
        if (file.exists() && file.canRead() && file.length() > 0) {
            AdInfo advertInfo = getAdvertInfo();
            if (advertInfo.getAdType() == 12) {
                if (imageView != null) {
                    Log.i(LOG_TAG, "show picture advert");
                }
            } else if (advertInfo.getAdType() != 20) {
                Log.i(LOG_TAG, "show default advert,get file error");
            }
        }
    }

    @Override
    public void onAdsLoaded(final List<AdInfo> ads) {
        Log.i(LOG_TAG, "advert info load success");
        // Only the first ad in the list is used; the rest are dropped.
        if (ads != null && ads.size() > 0) {
            final AdInfo info = ads.get(0);
            // Saving happens inside the download callback, so an ad is stored only after its
            // material file has arrived.
            DownloadCache.getInstance().fetch(DeviceInfo.getInstance().getContext(), info.getMaterialPath(), new DownloadCache.FileCallback() {
                @Override
                public void onFileReady(File file) {
                    Log.i(LOG_TAG, "advert file download success");
                    //delete rubbish file
                    AdInfo oldAdInfo = getAdvertInfo();
                    // Same material path keeps the cached file; a different path deletes the old
                    // ad's file before the new info replaces it.
                    if (oldAdInfo != null && !oldAdInfo.getMaterialPath().equals(info.getMaterialPath())) {
                        Log.i(LOG_TAG, "advert delete rubbish file");
                        DownloadCache.getInstance().deleteFile(DeviceInfo.getInstance().getContext(), oldAdInfo.getMaterialPath());
                    }
                    saveAdvertInfo(info);
                }
            });
        } else {
            // A null or empty list means no ad, so the saved file and JSON are removed; a later
            // read from preferences then finds nothing and returns null.
            AdInfo oldAdInfo = getAdvertInfo();
            if (oldAdInfo != null) {
                Log.i(LOG_TAG, "no advert,advert delete rubbish file");
                DownloadCache.getInstance().deleteFile(DeviceInfo.getInstance().getContext(), oldAdInfo.getMaterialPath());
                AppPreferences.getInstance(DeviceInfo.getInstance().getContext()).remove(ADVERT_INFO_KEY);
            }
        }
    }

    /**
     * Returns the cached object first; otherwise it parses the saved JSON, returning null when the
     * stored string is blank.
     */
    public AdInfo getAdvertInfo() {
        if (advertInfo != null) {
            return advertInfo;
        }
        String json = AppPreferences.getInstance(DeviceInfo.getInstance().getContext()).getString(ADVERT_INFO_KEY, "");
        if (StringUtils.isBlank(json))
            return null;
        AdInfo info = new AdInfo();
        // Only the JSONObject constructor can throw here, because the opt getters return defaults
        // (empty string, 0) for missing keys. Malformed JSON therefore yields a blank AdInfo that
        // is still cached and returned.
        try {
            JSONObject obj = new JSONObject(json);
            info.setUrl(obj.optString("url"));
            info.setLogUrl(obj.optString("logUrl"));
            info.setAdType(obj.optInt("type"));
            info.setLid(obj.optInt("lid"));
            info.setAid(obj.optInt("aid"));
            info.setMaterialPath(obj.optString("imageUrl"));
            info.setContent(obj.optString("text"));
            info.setLinkUrl(obj.optString("linkUrl"));
            info.setMaterialTime(obj.optInt("animTime"));
            info.setAdTagHeight(obj.optInt("picHeight"));
            info.setAdTagWidth(obj.optInt("picWidth"));
            String operateID = obj.optString("operateID");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pid", operateID);
            // Side effect of reading: the advert library receives a map holding only pid.
            AdvertsManager.getInstance().setExtraParams(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        advertInfo = info;
        return info;
    }

    /**
     * Skips everything when the ADM domain is blank; any exception during setup or the request is
     * only printed.
     */
    public void requestAdvert() {
        try {
            String host = DeviceInfo.getInstance().getValue("cn.drarito.api.config.domain.ADM");
            if (!StringUtils.isBlank(host)) {
                AdvertsManager.getInstance().setAppKey(DeviceInfo.getInstance().getValue("cn.drarito.api.config.auth.USER_TOKEN"));
                AdvertsManager.getInstance().setUserAgent(DeviceInfo.getInstance().getUserAgent());
                HashMap<String, String> map = new HashMap<String, String>();
                String operateID = DeviceInfo.getInstance().getValue("cn.drarito.api.config.parm.NODE_ID");
                map.put("pid", operateID);
                map.put("dt", "3");
                map.put("PlatformId", "2");
                map.put("ModelName", DeviceInfo2.getModelName());
                String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
                String uKey = TripleDesCrypto.buildToken(ItvFramework.getAppId(), userId, null);
                map.put("ukey", uKey);
                AdvertsManager.getInstance().setExtraParams(map);
                // configured last: its refresh listeners (banner views) request with the new key and parameters
                AdvertsManager.getInstance().configure(host);
                // This object is the listener, so the result arrives in onAdsLoaded.
                AdvertsManager.getInstance().requestPagedAds(DeviceInfo.getInstance().getContext(), "36", this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
