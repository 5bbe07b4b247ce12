/*
 * Fetches the ad list for one slot over HTTP, parses it as JSON or XML, and hands it to an
 * AdLoadListener. The task is both a Runnable and a Handler: run does the blocking network work
 * and ends by posting an empty message, and handleMessage then runs on the Looper the handler was
 * bound to at construction. There it calls the listener and stores the list in the AdvertsManager
 * prefetch cache under adSlot. A constructor must reach init for ads to exist, and run reads url
 * and ads while parseXml writes cacheTime for stampAds.
 */
package app.ad.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import app.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/***
 * 加载广告的后台任务
 * 
 *
 */
public class AdLoadTask extends Handler implements Runnable {

    /**
     * 广告加载完成后通知该接口
     */
    public AdLoadListener listener;

    /**
     * 远程服务器端地址
     */
    public String url;

    /**
     * 广告数据集合
     */
    public List<AdInfo> ads;

    /**
     * 广告缓存时间（分钟）
     */
    public int cacheTime = 0;

    /**
     * 加载的广告位标识
     */
    public String adSlot;

    /**
     * 使用已有广告对象的请求地址重新加载
     * 
     * @param ad
     *            提供请求地址的广告
     * @param listener
     *            {@link AdLoadListener}实现类
     */
    public AdLoadTask(Context context, AdInfo ad, AdLoadListener listener) {
        // The ad must be non-null; its request URL is reused as is and adSlot stays null, so
        // handleMessage caches the result under a null slot key.
        this.listener = listener;
        this.url = ad.getUrl();
        init();
    }

    /**
     * 构造函数
     * 
     * @param listener
     *            {@link AdLoadListener}实现类
     * @param slot
     *            广告位标识
     * @param type
     *            dtype请求参数
     */
    public AdLoadTask(Context context, AdLoadListener listener, int type, String slot) {
        // With no server URL configured the constructor returns before init, leaving url, listener
        // and ads null; run then returns at its blank-url check without posting, so the listener
        // is never called.
        String url = AdvertsManager.getInstance().getServerUrl();
        if (StringUtil.isBlank(url)) {
            return;
        }
        String methodParam = slot;
        // Query parameters go on in a fixed order: mid carries the slot, dtype the type, uid the
        // value from AdvertsManager.getUid, and u the app key.
        url = StringUtil.appendQueryParam(url, "mid", methodParam);
        url = StringUtil.appendQueryParam(url, "dtype", String.valueOf(type));
        String uid = AdvertsManager.getInstance().getUid(context);
        url = StringUtil.appendQueryParam(url, "uid", uid);
        String appKey = AdvertsManager.getInstance().getAppKey();
        url = StringUtil.appendQueryParam(url, "u", appKey);
        // 额外的其它请求参数
        Map<String, String> params = AdvertsManager.getInstance().getExtraParams();
        // When the caller set no contenttype, json is put into the map returned by getExtraParams,
        // so the request asks for JSON; run later picks its parser from that map's contenttype
        // entry.
        if (!params.containsKey("contenttype")) {
            params.put("contenttype", "json");
        }
        if (params != null) {
            for (String pKey : params.keySet()) {
                String pVal = params.get(pKey);
                if (StringUtil.isBlank(pKey) == false && StringUtil.isBlank(pVal) == false)
                    url = StringUtil.appendQueryParam(url, pKey, pVal);
            }
        }
        // The plain slot is the key under which handleMessage stores the loaded list in the
        // prefetch cache.
        this.adSlot = slot;
        this.url = url;
        this.listener = listener;
        init();
    }

    /**
     * 直接使用服务器地址，不附加请求参数
     */
    public AdLoadTask(Context context, AdLoadListener listener, int type, String slot, boolean skipParams) {
        // Uses the server URL without any query parameters; only slot is kept, as the cache key.
        String url = AdvertsManager.getInstance().getServerUrl();
        if (StringUtil.isBlank(url)) {
            return;
        }
        this.adSlot = slot;
        this.url = url;
        this.listener = listener;
        init();
    }

    /**
     * Builds the same query as the four-argument constructor and also sends CtId when ctId is not
     * blank.
     */
    public AdLoadTask(Context context, AdLoadListener listener, int type, String slot, String ctId) {
        String url = AdvertsManager.getInstance().getServerUrl();
        if (StringUtil.isBlank(url)) {
            return;
        }
        String methodParam = slot;
        url = StringUtil.appendQueryParam(url, "mid", methodParam);
        url = StringUtil.appendQueryParam(url, "dtype", String.valueOf(type));
        String uid = AdvertsManager.getInstance().getUid(context);
        url = StringUtil.appendQueryParam(url, "uid", uid);
        String appKey = AdvertsManager.getInstance().getAppKey();
        url = StringUtil.appendQueryParam(url, "u", appKey);
        if (!StringUtil.isBlank(ctId)) {
            url = StringUtil.appendQueryParam(url, "CtId", ctId);
            // The cache key combines slot and ctId, so lists for one slot with different ctIds are
            // cached apart: slot home with ctId 7 gives home|7.
            this.adSlot = slot + "|" + ctId;
        } else {
            this.adSlot = slot;
        }
        // 额外的其它请求参数
        Map<String, String> params = AdvertsManager.getInstance().getExtraParams();
        if (!params.containsKey("contenttype")) {
            params.put("contenttype", "json");
        }
        if (params != null) {
            for (String pKey : params.keySet()) {
                String pVal = params.get(pKey);
                if (StringUtil.isBlank(pKey) == false && StringUtil.isBlank(pVal) == false)
                    url = StringUtil.appendQueryParam(url, pKey, pVal);
            }
        }

        this.url = url;
        this.listener = listener;
        init();
    }

    /**
     * Requests the bare server URL and leaves adSlot null, so the result is cached under a null
     * key.
     */
    public AdLoadTask(Context context, AdLoadListener listener, int type, String slot, String ctId, String adTyp) {
        String url = AdvertsManager.getInstance().getServerUrl();
        if (StringUtil.isBlank(url)) {
            return;
        }
        this.url = url;
        this.listener = listener;
        init();
    }

    /**
     * 初始化，验证参数，如果正确，初始化必要的成员变量
     */
    private void init() {
        // Both checks throw, so any task that passes init has a listener, a non-blank url and an
        // empty ads list.
        if (this.listener == null) {
            throw new java.lang.NullPointerException();
        }
        if (StringUtil.isBlank(this.url)) {
            throw new java.lang.NullPointerException();
        }
        // 创建广告数据集合对象
        ads = new ArrayList<AdInfo>();
    }

    /**
     * 读取流，转换成字符串
     * 
     * @param inStream
     * @return
     */
    private String readStream(InputStream inStream, String charsetName) {
        ByteArrayOutputStream bout = null;
        try {
            bout = new ByteArrayOutputStream();
            int i = -1;
            // Reads one byte at a time to end of stream and decodes all bytes at once, so
            // multibyte characters are never split; an IOException yields null instead of partial
            // text.
            while ((i = inStream.read()) != -1) {
                bout.write(i);
            }
            return bout.toString(charsetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将缓存时间写入到每个对象中
     */
    private void stampAds() {
        // Every ad gets the same cacheTime, set in this class only by parseXml and left at 0 after
        // JSON so isExpired falls back to 60 minutes, plus the load time as its timestamp.
        if (ads != null && ads.size() > 0) {
            for (AdInfo ad : ads) {
                ad.setCacheTime(cacheTime);
                ad.setTimestamp(System.currentTimeMillis()); // 缓存加入的时间
            }
        }
    }

    /**
     * 解析XML格式数据
     * 
     * @param addr
     *            广告地址
     * @return 解析完成的广告数据
     * @throws Exception
     */
    public List<AdInfo> parseXml(String addr) throws Exception {
        if (StringUtil.isBlank(addr)) {
            return null;
        }
        AdInfo ad = null;
        InputStream ins = null;
        XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        List<AdInfo> ads = new ArrayList<AdInfo>();
        try {
            ins = openStream(addr);
            parser.setInput(ins, "UTF-8"); // 设置输入流并指明编码方式
            int eventType = parser.getEventType();
            // 静态默认属性
            int lid = 0, adTagWidth = 0, adTagHeight = 0;
            String logUrl = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // A new AdInfo starts at each MediaPlayerData start tag; per-ad tags met
                    // before the first one are ignored because ad is still null.
                    if ("MediaPlayerData".equals(parser.getName())) {
                        ad = new AdInfo();
                        ad.setUrl(addr);
                        ad.setLid(lid);
                        ad.setLogUrl(logUrl);
                        ad.setAdTagWidth(adTagWidth);
                        ad.setAdTagHeight(adTagHeight);
                    } else if ("AdType".equals(parser.getName())) {
                        if (ad != null) {
                            // Integer.parseInt on non-numeric text throws NumberFormatException,
                            // which the catch below logs and rethrows, so the whole parse fails.
                            ad.setAdType(Integer.parseInt(parser.nextText()));
                        }
                    } else if ("Lid".equals(parser.getName())) {
                        lid = Integer.parseInt(parser.nextText());
                    } else if ("Aid".equals(parser.getName())) {
                        if (ad != null) {
                            ad.setAid(Integer.parseInt(parser.nextText()));
                        }
                    } else if ("LogUrl".equals(parser.getName())) {
                        logUrl = parser.nextText();
                    } else if ("LinkUrl".equals(parser.getName())) {
                        if (ad != null) {
                            ad.setLinkUrl(parser.nextText());
                        }
                    } else if ("Content".equals(parser.getName())) {
                        if (ad != null) {
                            ad.setContent(parser.nextText());
                        }
                    } else if ("MaterialPath".equals(parser.getName())) {
                        if (ad != null) {
                            ad.setMaterialPath(parser.nextText());
                        }
                    } else if ("AdTagWidth".equals(parser.getName())) {
                        adTagWidth = Integer.valueOf(parser.nextText()).intValue();
                    } else if ("AdTagHeight".equals(parser.getName())) {
                        adTagHeight = Integer.valueOf(parser.nextText()).intValue();
                    } else if ("MaterialTime".equals(parser.getName())) {
                        if (ad != null) {
                            ad.setMaterialTime(Integer.valueOf(parser.nextText()));
                        }
                    } else if ("CacheTime".equals(parser.getName())) {
                        // Writes the task's cacheTime field, which stampAds then applies to every
                        // ad.
                        cacheTime = Integer.valueOf(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("MediaPlayerData".equals(parser.getName())) {
                        if (ad != null) {
                            ads.add(ad);
                        }
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so run's catch leaves ads as the empty list it
            // cleared.
            Log.w("itvapp", "AdLoadTask exception");
            throw e;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e2) {
                }
            }
        }
        return ads;
    }

    /**
     * 解析JSON格式数据，暂不支持缓存时间（cacheTime）
     * 
     * @param addr
     *            广告地址
     * @return 解析完成的广告数据
     * @throws Exception
     */
    public List<AdInfo> parseJson(String addr) throws Exception {
        if (StringUtil.isBlank(addr)) {
            return null;
        }
        List<AdInfo> ads = new ArrayList<AdInfo>();
        try {
            // fetchJson returns null on any fetch or parse failure, so the first optInt then
            // throws and the catch rethrows.
            JSONObject madObj = fetchJson(addr, "UTF-8");
            // Expects a top-level object with Lid, LogUrl, Width, Height and an Ads array; missing
            // ints read as 0 and missing strings as empty text, while a missing Ads array makes
            // array.length() throw.
            int lid = madObj.optInt("Lid");
            String logUrl = madObj.optString("LogUrl");
            int adTagWidth = madObj.optInt("Width");
            int adTagHeight = madObj.optInt("Height");
            JSONArray array = madObj.optJSONArray("Ads");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.getJSONObject(i);
                AdInfo ad = new AdInfo();
                ad.setUrl(addr); // 用广告请求地址作为广告位
                ad.setLid(lid);
                ad.setLogUrl(logUrl);
                ad.setAdTagWidth(adTagWidth);
                ad.setAdTagHeight(adTagHeight);
                ad.setAdType(obj.optInt("AdType"));
                ad.setAid(obj.optInt("Aid"));
                ad.setLinkUrl(obj.optString("LinkUrl"));
                ad.setContent(obj.optString("Content"));
                ad.setMaterialPath(obj.optString("MaterialPath"));
                ad.setMaterialTime(obj.optInt("MaterialTime"));
                ads.add(ad);
            }
        } catch (Exception e) {
            Log.w("itvapp", "AdLoadTask exception");
            throw e;
        }
        return ads;
    }

    /**
     * 释放广告位图占用的内存
     */
    public void recycleBitmaps() {
        if (ads != null && ads.size() > 0) {
            for (AdInfo ad : ads) {
                // Skips null and already recycled bitmaps, then clears the list; the listener was
                // given this same list object, so it sees it emptied.
                if (ad.getBitmap() != null && ad.getBitmap().isRecycled() == false) {
                    ad.getBitmap().recycle();
                }
            }
            ads.clear();
        }
    }

    public InputStream openStream(String url) throws Exception {
        HttpURLConnection httpUrlConnection = null;
        InputStream input = null;
        try {
            httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 5 seconds to connect and 10 seconds per read.
            httpUrlConnection.setConnectTimeout(5000);
            httpUrlConnection.setReadTimeout(10000);
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setRequestProperty("user-agent", AdvertsManager.getInstance().getUserAgent());
            httpUrlConnection.connect();
            // The stream is taken before the status check; HttpURLConnection throws from
            // getInputStream on error statuses, and any other non-200 code becomes a
            // RuntimeException here.
            input = httpUrlConnection.getInputStream();
            int responseCode = httpUrlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("" + responseCode);
            }
        } catch (Exception e) {
            // Every failure closes the stream, disconnects and is logged, and the method returns
            // null instead of throwing, so callers must handle a null stream.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {
                }
            }
            if (httpUrlConnection != null) {
                try {
                    httpUrlConnection.disconnect();
                } catch (Exception e2) {
                }
            }
            Log.d("itvapp", ""+e);
        }
        return input;
    }

    /**
     * 打开URL连接并获取JSon对象
     * 
     * @param urlPath
     * @return
     */
    public JSONObject fetchJson(String urlPath, String charset) {
        InputStream inStream = null;
        JSONObject result = null;
        try {
            // Any exception, including a null stream or text that is not a JSON object, is printed
            // and leaves result null.
            inStream = openStream(urlPath);
            String jsonString = readStream(inStream, charset);
            result = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                }
            }
        }
        return result;
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the handler's Looper after run posts; the listener gets the list first, then the
        // same list is put into the prefetch cache under adSlot.
        if (listener != null) {
            listener.onAdsLoaded(ads); // 广告加载完成，将添加通知该接口
            AdvertsManager.getInstance().putPrefetchCache(this.adSlot, ads); // 将广告加载到缓存
        }
    }

    @Override
    public void run() {
        try {
            // This check also keeps the clear below off a null ads list when the constructor
            // returned before init; it returns without posting, so no callback happens.
            if (StringUtil.isBlank(this.url)) {
                return;
            }
            ads.clear();
            Object contentType = AdvertsManager.getInstance().getExtraParams().get("contenttype");

            // Only the exact string json selects JSON; any other value, or none, parses XML.
            if ("json".equals(contentType)) {
                ads = this.parseJson(this.url);
            } else {
                ads = this.parseXml(this.url);
            }
            stampAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posts even after a failure, so the listener still hears back, receiving an empty list
        // when loading failed.
        this.sendEmptyMessage(0);
    }

}
