/*
 * Base for the request family, which also acts as the async-http text handler for its own replies.
 * request builds the URL and checks LocalCache's offline state. It then answers from cache, fails,
 * or sends a GET that is shared by every request with the same URL through REQUEST_MERGE and
 * MergeResponse. Valid JSON replies clear the offline flag for known domains, are stored under a
 * key built from the path and parameters, and go to onSuccess(JSONObject). Failures mark the path
 * offline and fall back to that cache through useLocalData.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.util.Base64;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.base.DebugMode;
import app.crypto.TripleDesCrypto;
import app.error.PlayException;
import app.itv.core.ItvFramework;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRequest;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cz.msebera.android.httpclient.Header;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.json.JSONObject;

/**
 * <p>Title: AbsRequest.java</p>
 * <p>Description: 服务请求基类，子类实现并实现请求回调</p>
 *
 */
public abstract class AbsRequest extends TextHttpResponseHandler implements IRequest {
	/**
	 * Maps a full encoded URL to the handlers waiting on it. The first request creates the entry,
	 * and MergeResponse removes it before dispatching, so a later request with that URL starts a
	 * new call.
	 */
	protected static Map<String, Set<TextHttpResponseHandler>> REQUEST_MERGE = Collections.synchronizedMap(new HashMap<String, Set<TextHttpResponseHandler>>());
	protected RequestCallback callback = null;

	/** The legacy family sends through one shared async-http client. */
	private static AsyncHttpClient asyncHttp = null;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one client.
	 */
	public static synchronized AsyncHttpClient asyncHttp() {
		if (asyncHttp == null)
			asyncHttp = new AsyncHttpClient();
		return asyncHttp;
	}

	@Override
	public OkHttpClient http() {
		return ItvFramework.getHttpClient();
	}

	@Override
	public void onSuccess(ResponseBody body) {
		try {
			onSuccess(200, null, body.string());
		} catch (Exception e) {
			onFailure(e);
		}
	}

	@Override
	public void onFailure(Throwable t) {
		onFailure(t, t.getMessage());
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
		onFailure(error, response);
	}
	
	/**
	 * Lets getCallback always return something callable, so callers skip null checks.
	 */
	private static final RequestCallback emptyCallback = new RequestCallback(){

		@Override
		public void failure(IRequest request, Throwable throwable) {
		}

		@Override
		public void success(IRequest request) {
		}};
	
	protected RequestCallback getCallback(){
		if( this.callback == null ){
			return emptyCallback;
		}
		return callback;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		// Only 2xx is accepted. A 204 with a blank body leaves json null and ends in the "json
		// format error" failure, and so does unparsable text, because parse errors are swallowed.
		if( statusCode < 300 && statusCode >= 200 ){
			JSONObject json = null;
			try{
				if( !StringUtils.isBlank(response) )
				json = new JSONObject(response);
			}catch(Exception e){}
			
			if( json != null ){
				// A valid reply from the client-id, AAA or EPG domain marks this path as back
				// online.
				if(!StringUtils.isBlank(this.setDomain()) && (this.setDomain().equals(ItvFramework.getClientId())
						|| this.setDomain().equals(ItvContext.getAAADomain()) || this.setDomain().equals(ItvContext.getEpgDomain()))){
					LocalCache.setOffline(false, this.setPath());
				}
				if(LocalCache.isLocalCache(this.setPath())){
					// The key is the path, then "&id", then "&date" only when id is present;
					// without id a ViewHistoryRequest adds "&typeId". For example, path "P", id
					// "7" and date "x" give "P&7&x", while path "P" with only a date gives "P".
					// useLocalData derives the key the same way, so change both together. Each
					// setParm call rebuilds the whole parameter map.
					String id=setParm().get("id");
					String cacheKey=this.setPath();
					if(!StringUtils.isBlank(id)){
						cacheKey=this.setPath()+"&"+id;
						String date=setParm().get("date");
						if(!StringUtils.isBlank(date)){
							cacheKey=cacheKey+"&"+date;
						}
					}else{
						if(this instanceof ViewHistoryRequest){
							cacheKey=this.setPath()+"&"+((ViewHistoryRequest) this).getTypeId();
						}
					}
					if(LocalCache.getInstance()!=null){
						// The raw text is stored and parsed again when read.
						LocalCache.getInstance().put(cacheKey, response);
					}
				}
				// The cache is written before the subclass handler runs.
				onSuccess(json);
			}else{
				String msg = "json format error : " + response;
				onFailure(new IllegalStateException(msg),msg);
			}
		}else{
			String msg = "http response code error : " + statusCode;
			onFailure(new IllegalStateException(msg),msg);
		}
	}
	
	/**
	 * Default does nothing; the base never calls callback.success, so subclasses must report
	 * success here.
	 */
	public void onSuccess(JSONObject json){
	};

	public void onFailure(Throwable error, String message) {
		if(!StringUtils.isBlank(this.setDomain()) && (this.setDomain().equals(ItvFramework.getClientId())
					|| this.setDomain().equals(ItvContext.getAAADomain()) || this.setDomain().equals(ItvContext.getEpgDomain()))){
			LocalCache.setOffline(true, this.setPath());
		}
		Log.i("itvapp","onFailure useLocalData");
		// The callback fails here only when useLocalData returns false, because otherwise it has
		// already reported a result.
		if(!useLocalData()){
			getCallback().failure(this, error);
		}
		return;
	};

	/**
	 * Returns true when it has already reported an outcome: a cache hit goes to onSuccess, while a
	 * cache miss or a path that is neither cacheable nor in the list below goes to failure. It
	 * returns false only for the six listed paths, leaving the report to the caller.
	 */
	protected boolean useLocalData(){
		//使用通讯接口部分数据的离线缓存
		Log.i("itvapp","useLocalData start");
		if(LocalCache.getInstance()!=null&&LocalCache.isLocalCache(this.setPath())){
			String id=setParm().get("id");
			String cacheKey=this.setPath();
			if(!StringUtils.isBlank(id)){
				cacheKey=this.setPath()+"&"+id;
				String date=setParm().get("date");
				if(!StringUtils.isBlank(date)){
					cacheKey=cacheKey+"&"+date;
				}
			}else{
				if(this instanceof ViewHistoryRequest){
					cacheKey=this.setPath()+"&"+((ViewHistoryRequest) this).getTypeId();
				}
			}
			String json = LocalCache.getInstance().get(cacheKey);
			JSONObject obj=null;
			try{
				if( !StringUtils.isBlank(json) ){
					Log.i("itvapp","use offline cache!");
					obj = new JSONObject(json);
				}
			}catch(Exception e){
				
			}
			if(obj!=null){
				Log.i("itvapp","useLocalData onSuccess");
				onSuccess(obj);
			}else{
				Log.i("itvapp","useLocalData failure");
				getCallback().failure(this, new Exception("no cache or online"));
			}
			// True for both hit and miss, since either way the callback has been told.
			return true;
		}else if("HUserCenterController.ashx".equals(this.setPath()) 
				|| "HAuthenticate.ashx".equals(this.setPath())
				|| "Config".equals(this.setPath())
				|| "HLoginStatusHeartbeat.ashx".equals(this.setPath())
				|| "Play".equals(this.setPath())
				|| "ModelAuthenticate.ashx".equals(this.setPath())){
			return false;
		}else{
			Log.i("itvapp","useLocalData failure 2");
			getCallback().failure(this, new Exception("not offline agreement!"));
		}
		return true;
	}
	
	@Override
	public void request(RequestCallback callback) {
		this.callback = callback;
		if (asyncHttp() == null) {
			this.onFailure(new NullPointerException("Http Client is null"), "Http Client is null");
			return;
		}
		String url = this.buildRequestUrl();
		if (!StringUtils.isBlank(url)) {
			if (DebugMode.isDebug())
				Log.d(AbsRequest.class.getSimpleName(), "===Request===" + url);
			Set<TextHttpResponseHandler> cache = REQUEST_MERGE.get(url);
			boolean handled = false;
			// In any state but ONLINE (ServerTime excepted) the cache is tried first; handled
			// means an outcome was already delivered.
			if(!"ServerTime".equals(this.setPath()) && LocalCache.getOfflineState()!=LocalCache.OfflineState.ONLINE){
				Log.i("itvapp","AbsRequest useLocalData");
				handled = useLocalData();
			}
			
			// Fully OFFLINE means no network call. In the other non-ONLINE states the GET below
			// still runs, so a cached result may already have been delivered before the network
			// reply comes in.
			if(!"ServerTime".equals(this.setPath()) && LocalCache.getOfflineState()==LocalCache.OfflineState.OFFLINE){
				if ("Play".equals(this.setPath()) && LocalCache.getOfflineState()==LocalCache.OfflineState.OFFLINE) {
					this.getCallback().failure(this, PlayException.createException(651, 2, 0));
				} else if(!handled) {
					this.getCallback().failure(this, new Exception("no cache or online"));
				}
			}else{				
				// identical URLs share one HTTP call; later requests wait on the first
				if (cache == null) {
					cache = Collections.synchronizedSet(new HashSet<TextHttpResponseHandler>());
					REQUEST_MERGE.put(url, cache);
					cache.add(this);
					asyncHttp().get(url, new MergeResponse(url));
				} else {
					cache.add(this);
				}
			}
		} else {
			this.onFailure(new UnknownHostException("Url is null"), "Url is null");
		}
	}

	public abstract String buildRequestUrl();
	@Override
	public abstract String setPath();

	@Override
	public abstract String setDomain();
	
	@Override
	public Map<String, String> setParm() {
		// A new map is built on every call, so callers may change it; oid and checkkey are added
		// only when non-blank.
		Map<String, String> query = new HashMap<String, String>();
		query.put("tz", ItvFramework.getTimezoneOffset());
		query.put("lg", ItvFramework.getLanguageName());
		query.put("version", ItvFramework.resolveAppVersion());
		query.put("pt", ItvFramework.getDeviceType());
		query.put("dt", ItvFramework.getVendorId());
		query.put("identity", ItvFramework.getAppKey());
		String oid = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
		if( !StringUtils.isBlank(oid) )
			query.put("oid", oid);
		String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
		if( !StringUtils.isBlank(checkKey) )
			query.put("checkkey", checkKey);
		query.put("ukey", TripleDesCrypto.buildToken(ItvFramework.getAppId(), ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null));
		return query;
	}

	/**
	 * Takes checkkey out of the caller's map, form-encodes the rest, drops the leading separator
	 * character, and sends the result Base64-encoded as a single "data" parameter, with checkkey
	 * kept in plain text. For example, {a=1, b=2, checkkey=k} becomes
	 * url?data=Base64("a=1&b=2")&checkkey=k, with the a/b order set by HashMap.
	 */
	public final String encodeUrl(String url,Map<String,String> query){
		try{
			String checkKey = query.remove("checkkey");
			RequestParams data = new RequestParams(query);
			// The line breaks Base64.DEFAULT inserts are stripped so the value stays on one line.
			String temp = AsyncHttpClient.getUrlWithQueryString(false, "", data).substring(1).replace("\r", "").replace("\n", "").trim();
			query = new HashMap<String,String>();
			query.put("data",Base64.encodeToString(temp.getBytes("UTF-8"), Base64.DEFAULT).replace("\r", "").replace("\n", "").trim());
			if( !StringUtils.isBlank(checkKey)){
				query.put("checkkey", checkKey);
			}
		}catch(Exception e){
			if(DebugMode.isDebug()){
				Log.e(AbsRequest.class.getSimpleName(),e.getMessage(),e);
			}
		}
		return AsyncHttpClient.getUrlWithQueryString(false, url, new RequestParams(query));
	}
	
	/**
	 * One instance is created per network call. It copies the waiting set, removes the map entry,
	 * and then dispatches to each handler; the copy avoids iterating a set that other threads are
	 * still adding to. An exception in one handler is logged in debug builds and does not stop the
	 * others.
	 */
	private static final class MergeResponse extends TextHttpResponseHandler {

		private String url = null;

		public MergeResponse(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String response) {
			
			String text = parseBase64Response(response);
			if( DebugMode.isDebug() ){
				Log.d(AbsRequest.class.getSimpleName(), "===RequestSuccess===" + statusCode + " : " + text);
			}
			
			try {
				if (REQUEST_MERGE.get(url) != null) {
					Set<TextHttpResponseHandler> cache = new HashSet<TextHttpResponseHandler>(REQUEST_MERGE.get(url));
					REQUEST_MERGE.remove(url);

					for (TextHttpResponseHandler res : cache) {
						try{
							res.onSuccess(statusCode, headers, text);
						}catch(Throwable e){
							if( DebugMode.isDebug() ){
								Log.e(AbsRequest.class.getSimpleName(), e.getMessage(),e);
							}
						}
					}
				}
			} catch (Exception e) {
				if( DebugMode.isDebug() )e.printStackTrace();
			}
		}


		@Override
		public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {

			String text = parseBase64Response(response);
			if( DebugMode.isDebug() )
				Log.d(AbsRequest.class.getSimpleName(), "===RequestFailure===" + error.getMessage() + " : " + text);
			
			try {
				if (REQUEST_MERGE.get(url) != null) {
					Set<TextHttpResponseHandler> cache = new HashSet<TextHttpResponseHandler>(REQUEST_MERGE.get(url));
					REQUEST_MERGE.remove(url);

					for (TextHttpResponseHandler res : cache) {
						try{
							res.onFailure(statusCode, headers, text, error);
						}catch(Throwable e){
							if( DebugMode.isDebug() ){
								Log.e(AbsRequest.class.getSimpleName(), e.getMessage(),e);
							}
						}
					}
				}
			} catch (Exception e) {
				if( DebugMode.isDebug() )e.printStackTrace();
			}
		}
		
		/**
		 * Text that starts with "{" or "[" is returned as-is, other text is Base64-decoded as
		 * UTF-8, and text that fails to decode is returned unchanged.
		 */
		protected String parseBase64Response(String text){
			if( StringUtils.isBlank(text) ){
				return text;
			}
			
			if( text.startsWith("{") || text.startsWith("[")){
				return text;
			}
			
			try{
				byte[] data = Base64.decode(text,Base64.DEFAULT);
				return new String(data,"UTF-8");
			}catch(Exception e){
				return text;
			}
		}
	}
}
