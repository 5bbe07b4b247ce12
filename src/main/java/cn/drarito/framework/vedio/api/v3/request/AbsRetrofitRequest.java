/*
 * Holds the shared request pipeline. request() builds the URL from setDomain, setPath and setParm,
 * picks network or LocalCache based on the global offline state, and sends a GET through Retrofit
 * and RxJava. Responses come back on the Android main thread to onSuccess(ResponseBody), which
 * decodes, parses, caches and passes the parsed object to the onSuccess(JSONObject) hook. Errors
 * go to onFailure, which marks the offline state and may fall back to cached data. Every outcome
 * reaches the caller through getCallback(); subclasses supply the path and domain and may extend
 * setParm.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.base.DebugMode;
import app.crypto.TripleDesCrypto;
import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import app.itv.core.ItvFramework;
import app.error.PlayException;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.RequestApi;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;

import com.alibaba.fastjson.JSONObject;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsRetrofitRequest implements IRequest {
    /**
     * Set by request(); getCallback replaces null with emptyCallback.
     */
    public IRequest.RequestCallback callback = null;
    public final static String TAG = "itvapp.Request";
    /**
     * Placeholder callback that ignores both results, so a request can report without a null
     * check.
     */
    public static final IRequest.RequestCallback emptyCallback = new IRequest.RequestCallback() {
        @Override
        public void success(IRequest request) {

        }

        @Override
        public void failure(IRequest request, Throwable exception) {

        }
    };

    public AbsRetrofitRequest() {
    }

    public abstract String buildRequestUrl();

    /**
     * Reads the body, Base64-decodes it when needed, replaces escaped line breaks with "<br/>" and
     * parses it keeping the order of keys. Any exception on the way leaves jsonObject null and
     * turns into an IllegalStateException carrying the raw text.
     */
    public void onSuccess(ResponseBody json) {
        JSONObject jsonObject = null;
        String repBody = null;
        try {
            repBody = json.string();
            if(!StringUtils.isBlank(repBody)) {
                repBody = parseBase64Response(repBody);
                System.out.println(repBody);
                repBody = repBody.replace("\\\\r|\\\\n", "<br/>");
                repBody = repBody.replace("\\n", "<br/>");
                repBody = repBody.replace("\\r", "<br/>");
                jsonObject = com.alibaba.fastjson.JSON.parseObject(repBody, com.alibaba.fastjson.parser.Feature.OrderedField);
            }
        } catch(Exception e) {

        }

        if(null == jsonObject) {
            String uri = "json format error : " + repBody;
            this.onFailure(new IllegalStateException(uri));
        } else {
            // A successful answer from the client-id, AAA or EPG domain marks this path as online
            // in LocalCache.
            if(!StringUtils.isBlank(this.setDomain()) && (this.setDomain().equals(ItvFramework.getClientId()) || this.setDomain().equals(ItvContext.getAAADomain()) || this.setDomain().equals(ItvContext.getEpgDomain()))) {
                LocalCache.setOffline(false, setPath());
            }
            // Only paths that LocalCache accepts are stored, and they are stored as the processed
            // text, after decoding and the "<br/>" replacement. The key matches the one
            // useLocalData reads: path P with id 42 gives "P&42", and with a date parameter D
            // gives "P&42&D". Without an id, view-history requests append their type id.
            if(LocalCache.isLocalCache(setPath())) {
                String key = null;
                // setParm() builds a new map on each call, so the id and date here come from a
                // fresh build.
                String id = setParm().get("id");
                if(!StringUtils.isBlank(id)) {
                    key = setPath() + "&" + id;
                    String date = setParm().get("date");
                    if(!StringUtils.isBlank(date)) {
                        key = key + "&" + date;
                    }
                } else {
                    key = setPath();
                    if(this instanceof ViewHistoryRetrofitRequest) {
                        key = key + "&" + ((ViewHistoryRetrofitRequest)this).getTypeId();
                    }
                }
                // The instance is checked here, but the onFailure and useLocalData paths also read
                // it.
                if(null != LocalCache.getInstance()) {
                    LocalCache.getInstance().put(key, repBody);
                }
            }

            this.onSuccess(jsonObject);
        }
    }

    public void onSuccess(JSONObject json) {

    }

    /**
     * Logs, marks the path offline for the same three domains that onSuccess marks online, then
     * tries the cache. The callback's failure runs only when useLocalData returns false, which
     * means it has not already reported something itself.
     */
    public void onFailure(Throwable throwable) {
        Logger.w("itvapp.Request", this.setPath() + " onFailure " + throwable.getMessage());
        if(!StringUtils.isBlank(this.setDomain()) && (this.setDomain().equals(ItvFramework.getClientId()) || this.setDomain().equals(ItvContext.getAAADomain()) || this.setDomain().equals(ItvContext.getEpgDomain()))) {
            LocalCache.setOffline(true, setPath());
        }    Log.i("itvapp","onFailure useLocalData" );
        if(!this.useLocalData()) {
            this.getCallback().failure(this, throwable);
        }

    }

    /**
     * Joins the entries as key=value pairs with "&" and removes the last "&". Example: {a=1, b=2}
     * gives "a=1&b=2" in HashMap order; null gives "", and values are not URL-encoded.
     */
    public static String getParamsByMap(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        String rsps = buffer.toString();
        if (rsps.endsWith("&")) {
            rsps = rsps.substring(0, rsps.length() - 1);
        }
        return rsps;
    }

    public static String getUrlParamsByMap(String url,Map<String, String> params) {
        if (params == null) {
            return url;
        }
        StringBuffer buffer = new StringBuffer(url);
        if(!url.contains("?")){
            buffer.append("?");
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        String rsps = buffer.toString();
        if (rsps.endsWith("&")) {
            rsps = rsps.substring(0, rsps.length() - 1);
        }
        return rsps;
    }

    /**
     * The http client and the URL are checked first. After that, outside the "ServerTime" path,
     * any state other than ONLINE tries the cache first. The network is then used for "ServerTime"
     * or for any state other than OFFLINE, so in a state that is neither, the cache and the
     * network can both answer.
     */
    public void request(IRequest.RequestCallback callback) {
        this.callback = callback;
        if(http() == null) {
            this.onFailure(new NullPointerException("Http Client is null"));
        } else {
            String url = this.buildRequestUrl();
            if(StringUtils.isBlank(url)) {
                this.onFailure(new UnknownHostException("Url is null"));
            } else {
                if(DebugMode.isDebug()) {
                    android.util.Log.d(AbsRetrofitRequest.class.getSimpleName(), "===Request===" + stripQuery(url));
                }
                // Records whether useLocalData has already reported, so the final branch does not
                // report a second failure.
                boolean handled = false;
                if(!"ServerTime".equals(this.setPath())){
                    if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE) {
                        Log.i("itvapp", "AbsRequest useLocalData");
                        handled = useLocalData();
                    }
                }
                if("ServerTime".equals(this.setPath()) || LocalCache.getOfflineState() != LocalCache.OfflineState.OFFLINE) {
                    if(!UrlUtils.isUrl(url)) {
                        Logger.d("itvapp.Request", "===Request===(request url is invalid),url=" + stripQuery(url));
                        this.onFailure(new IllegalStateException("url is invalid"));
                    } else {
                        doGETRequest();
                        Logger.d("itvapp.Request", "===Request===" + stripQuery(url));
                    }
                } else if("Play".equals(this.setPath()) && LocalCache.getOfflineState() == LocalCache.OfflineState.OFFLINE) {
                    this.getCallback().failure(this, PlayException.createException(651, 2, 0));
                } else if(!handled) {
                    this.getCallback().failure(this, new Exception("no cache or online"));
                }

            }
        }
    }

    /**
     * Builds a new HashMap on each call, which subclasses extend through super.setParm(). "oid"
     * and "checkkey" are added only when configured, and "ukey" is built from the app id and the
     * configured user id.
     */
    public Map<String, String> setParm() {
        HashMap<String, String> parm = new HashMap<>();
        parm.put("tz", ItvFramework.getTimezoneOffset());
        parm.put("lg", ItvFramework.getLanguageName());
        parm.put("version", ItvFramework.resolveAppVersion());
        parm.put("pt", ItvFramework.getDeviceType());
        parm.put("dt", ItvFramework.getVendorId());
        parm.put("identity", ItvFramework.getAppKey());
        String nodeID = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
        if(!StringUtils.isBlank(nodeID)) {
            parm.put("oid", nodeID);
        }

        String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
        if(!StringUtils.isBlank(checkKey)) {
            parm.put("checkkey", checkKey);
        }

        String deviceID = ItvFramework.getAppId();
        String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
        String ukey = TripleDesCrypto.buildToken(deviceID, userId, (String)null);
        parm.put("ukey", ukey);
        return parm;
    }

    // Packs every parameter except checkkey into a single Base64 "data" parameter.
    public final String encodeUrl(String url, Map<String, String> parm) {
        try {
            // remove() takes checkkey out of the caller's map as well, so it is never part of the
            // Base64 payload and travels as a plain parameter.
            String checkKey = parm.remove("checkkey");
            String params = getParamsByMap(parm);
            params = params.replace("\r", "").replace("\n", "").trim();
            String paramsStr = null;
            HashMap<String, String> data = new HashMap<>();
            parm = data;
            // If the SDK check fails, paramsStr stays null and the replace call throws. The
            // exception is logged, and the URL is then built from the still-empty data map.
            if(Build.VERSION.SDK_INT >= 8) {
                paramsStr = Base64.encodeToString(params.getBytes("UTF-8"), 0);
            }

            paramsStr = paramsStr.replace("\r", "").replace("\n", "").trim();
            data.put("data", paramsStr);

            if(!StringUtils.isBlank(checkKey)) {
                data.put("checkkey", checkKey);
            }
        } catch(Exception e) {
            Logger.e(AbsRetrofitRequest.class.getSimpleName(), e.getMessage(), e);
        }
        // On success, parm points to data, so the URL carries only "data" and possibly "checkkey".
        return getUrlParamsByMap(url,parm);
    }

    /**
     * Performs the same URL check and GET that request() performs inline.
     */
    private void sendRequest(String url) {
        if(!UrlUtils.isUrl(url)) {
            Logger.d("itvapp.Request", "===Request===(request url is invalid),url=" + stripQuery(url));
            this.onFailure(new IllegalStateException("url is invalid"));
        } else {
            doGETRequest();
            Logger.d("itvapp.Request", "===Request===" + stripQuery(url));
        }
    }

    // Drops the query string so that tokens and keys stay out of the log.
    private static String stripQuery(String url) {
        if(url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    public abstract String setDomain();

    public abstract String setPath();

    public IRequest.RequestCallback getCallback() {
        return (IRequest.RequestCallback)(null == this.callback?emptyCallback:this.callback);
    }

    /**
     * Builds a new Retrofit on each call with the domain as the base URL, so setDomain must return
     * a value Retrofit accepts as a base URL.
     */
    public Retrofit getRetrofit() {
        return (new Retrofit.Builder()).baseUrl(this.setDomain()).client(this.http()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
    }

    public OkHttpClient http() {
        return ItvFramework.getHttpClient();
    }

    /**
     * Returns true when it has reported to the callback and false when the caller still has to
     * report. The false case happens only for the six listed login, auth, config, heartbeat and
     * play paths when the cache is missing or does not cover the path.
     */
    public boolean useLocalData() {
        Log.i("itvapp","useLocalData start");
        if(null == LocalCache.getInstance() || !LocalCache.isLocalCache(this.setPath())) {
            // Any other path that cannot use the cache gets "not offline agreement!" here, which
            // ends the request.
            if(!"HUserCenterController.ashx".equals(this.setPath()) && !"HAuthenticate.ashx".equals(this.setPath()) && !"Config".equals(this.setPath()) && !"HLoginStatusHeartbeat.ashx".equals(this.setPath()) && !"Play".equals(this.setPath()) && !"ModelAuthenticate.ashx".equals(this.setPath())) {
                Log.i("itvapp","useLocalData failure 2");
                this.getCallback().failure(this, new Exception("not offline agreement!"));
                return true;
            } else {
                return false;
            }
        } else {
            String key = null;

            // Builds the same key as onSuccess(ResponseBody), so reads find the entries that
            // writes stored.
            String id = this.setParm().get("id");
            if(!StringUtils.isBlank(id)) {
                key = this.setPath() + "&" + id;
                String date = this.setParm().get("date");
                if(!StringUtils.isBlank(date)) {
                    key = key + "&" + date;
                }
            } else {
                key = this.setPath();
                if(this instanceof ViewHistoryRetrofitRequest) {
                    key = key + "&" + ((ViewHistoryRetrofitRequest)this).getTypeId();
                }
            }

            // A cache hit goes straight to onSuccess(JSONObject), bypassing the onSuccess(ResponseBody) step that
            // writes to the cache. A miss or a parse error reports failure.
            JSONObject json = null;
            String result = LocalCache.getInstance().get(key);
            try {
                if(!StringUtils.isBlank(result)) {
                    Log.i("itvapp","use offline cache!");
                    json = com.alibaba.fastjson.JSON.parseObject(result);
                }
            } catch (Exception e) {
            }
            if(null != json) {
                Log.i("itvapp","useLocalData onSuccess");
                this.onSuccess(json);
            } else {
                Log.i("itvapp","useLocalData failure");
                this.getCallback().failure(this, new Exception("no cache or online"));
            }
            // true is returned even after a miss, because the failure has already been sent to the
            // callback.
            return true;
        }
    }

    public void doPOSTRequest(Map<String, String> data, RequestBody body) {
        // Errors go to onFailure and each body to onSuccess(ResponseBody), so offline tracking and caching
        // apply to every send path.
        this.getRetrofit().create(RequestApi.class).getPostData(data, this.buildRequestUrl(), body).subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
            public void onSubscribe(Disposable d) {
            }

            public void onComplete() {
            }

            public void onError(Throwable e) {
                AbsRetrofitRequest.this.onFailure(e);
            }


            public void onNext(ResponseBody body) {
                System.out.println("onNext");
                AbsRetrofitRequest.this.onSuccess(body);
            }
        });
    }

    /**
     * Sends the parameter map to the built URL, with the same threading and result routing as the
     * other send methods.
     */
    public void doPOSTRequest(Map<String, String> data) {
        this.getRetrofit().create(RequestApi.class).getPostData(this.buildRequestUrl(), data).subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
            public void onSubscribe(Disposable d) {
            }

            public void onComplete() {
            }

            public void onError(Throwable e) {
                AbsRetrofitRequest.this.onFailure(e);
            }


            public void onNext(ResponseBody body) {
                System.out.println("onNext");
                AbsRetrofitRequest.this.onSuccess(body);
            }
        });
    }

    /**
     * Calls buildRequestUrl again, so setParm runs a second time and the ukey and other values are
     * rebuilt. The work runs on the io scheduler, and onSuccess or onFailure runs on the Android
     * main thread.
     */
    public void doGETRequest() {
            this.getRetrofit().create(RequestApi.class).getGetData(this.buildRequestUrl()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
                public void onComplete() {
                    System.out.println("onComplete");
                }

                public void onError(Throwable e) {
                    AbsRetrofitRequest.this.onFailure(e);
                }

                public void onSubscribe(Disposable d) {
                    System.out.println("onSubscribe");
                }

                public void onNext(ResponseBody body) {
                    System.out.println("onNext");
                    AbsRetrofitRequest.this.onSuccess(body);
                }
            });
    }

    /**
     * Text that starts with "{" or "[" is taken as JSON and returned unchanged, and so is blank
     * input. Other text is decoded with Base64 flags 0 as UTF-8, and if decoding throws, the
     * original text is returned.
     */
    public String parseBase64Response(String responseText) {
        if(StringUtils.isBlank(responseText)) {
            return responseText;
        } else if(!responseText.startsWith("{") && !responseText.startsWith("[")) {
            try {
                byte[] decoded = Base64.decode(responseText, 0);
                return new String(decoded, "UTF-8");
            } catch (Exception e) {
                return responseText;
            }
        } else {
            return responseText;
        }
    }
}
