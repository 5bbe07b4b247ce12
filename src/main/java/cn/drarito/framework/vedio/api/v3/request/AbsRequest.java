package cn.drarito.framework.vedio.api.v3.request;

import android.util.Base64;
import android.util.Log;

import cn.drarito.a.a.a;
import cn.drarito.a.a.c;
import cn.drarito.a.a.h;
import cn.drarito.framework.base.a_2;
import cn.drarito.framework.base.encode.b;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRequest;
import cn.drarito.framework.vedio.b_2;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <p>Title: AbsRequest.java</p>
 * <p>Description: 服务请求基类，子类实现并实现请求回调</p>
 *
 */
public abstract class AbsRequest extends c implements IRequest {
	/**
	 * This maps each full request URL to every handler waiting on that one HTTP call.
	 * MergeResponse removes the entry when the call completes.
	 */
	protected static Map<String, Set<c>> REQUEST_MERGE = Collections.synchronizedMap(new HashMap<String, Set<c>>());
	protected RequestCallback callback = null;

	@Override
	public a http() {
		return b_2.v();
	}
	
	/**
	 * It lets request run with a null callback, and results are then dropped.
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
		// Only 2xx replies are treated as success. Any other code goes to onFailure, which may
		// serve cached data.
		if( statusCode < 300 && statusCode >= 200 ){
			JSONObject json = null;
			try{
				if( !cn.drarito.framework.base.f.a.a(response) )
				json = new JSONObject(response);
			}catch(Exception e){}
			
			if( json != null ){
				// A parseable reply from the main, AAA or EPG domain marks this path online again.
				if(!cn.drarito.framework.base.f.a.a(this.setDomain()) && (this.setDomain().equals(b_2.t())
						|| this.setDomain().equals(ItvContext.getAAADomain()) || this.setDomain().equals(ItvContext.getEpgDomain()))){
					LocalCache.setOffline(false, this.setPath());
				}
				if(LocalCache.isLocalCache(this.setPath())){
					// The key is path, path&id, or path&id&date, for example "P&7&d". Without an
					// id, ViewHistoryRequest uses its type id. It must match the key built in
					// useLocalData, or offline reads will miss.
					String id=setParm().get("id");
					String cacheKey=this.setPath();
					if(!cn.drarito.framework.base.f.a.a(id)){
						cacheKey=this.setPath()+"&"+id;
						String date=setParm().get("date");
						if(!cn.drarito.framework.base.f.a.a(date)){
							cacheKey=cacheKey+"&"+date;
						}
					}else{
						if(this instanceof ViewHistoryRequest){
							cacheKey=this.setPath()+"&"+((ViewHistoryRequest) this).getTypeId();
						}
					}
					if(LocalCache.getInstance()!=null){
						LocalCache.getInstance().put(cacheKey, response);
					}
				}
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
	
	public void onSuccess(JSONObject json){
	};

	@Override
	public void onFailure(Throwable error, String message) {
		// A failure from the main, AAA or EPG domain marks this path offline.
		if(!cn.drarito.framework.base.f.a.a(this.setDomain()) && (this.setDomain().equals(b_2.t())
					|| this.setDomain().equals(ItvContext.getAAADomain()) || this.setDomain().equals(ItvContext.getEpgDomain()))){
			LocalCache.setOffline(true, this.setPath());
		}
		Log.i("itvapp","onFailure useLocalData");
		// useLocalData returns false only for the listed auth, config and play paths that have no
		// cache. In every other case it has already reported a result.
		if(!useLocalData()){
			getCallback().failure(this, error);
		}
		return;
	};

	/**
	 * Returns true when a result was delivered here, either cached data through onSuccess or a
	 * failure.
	 */
	protected boolean useLocalData(){
		//使用通讯接口部分数据的离线缓存
		Log.i("itvapp","useLocalData start");
		if(LocalCache.getInstance()!=null&&LocalCache.isLocalCache(this.setPath())){
			String id=setParm().get("id");
			String cacheKey=this.setPath();
			if(!cn.drarito.framework.base.f.a.a(id)){
				cacheKey=this.setPath()+"&"+id;
				String date=setParm().get("date");
				if(!cn.drarito.framework.base.f.a.a(date)){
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
				if( !cn.drarito.framework.base.f.a.a(json) ){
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
				// A missing or unparseable cache entry still counts as handled.
				getCallback().failure(this, new Exception("no cache or online"));
			}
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
		if (this.http() == null) {
			this.onFailure(new NullPointerException("Http Client is null"), "Http Client is null");
			return;
		}
		String url = this.buildRequestUrl();
		if (!cn.drarito.framework.base.f.a.a(url)) {
			if (a_2.a())
				Log.d(AbsRequest.class.getSimpleName(), "===Request===" + url);
			Set<c> cache = REQUEST_MERGE.get(url);
			// When not online, cached data is delivered first. ServerTime always goes to the
			// network.
			if(!"ServerTime".equals(this.setPath()) && LocalCache.getOfflineState()!=LocalCache.OfflineState.ONLINE){
				Log.i("itvapp","AbsRequest useLocalData");
				useLocalData();
			}
			
			// When fully OFFLINE, no HTTP call is made. Play also gets a failure built from code
			// 651.
			if(!"ServerTime".equals(this.setPath()) && LocalCache.getOfflineState()==LocalCache.OfflineState.OFFLINE){
				if ("Play".equals(this.setPath()) && LocalCache.getOfflineState()==LocalCache.OfflineState.OFFLINE) {
					this.getCallback().failure(this, cn.drarito.framework.vedio.b.a.createException(651, 2, 0));
				}
			}else{				
				// identical URLs share one HTTP call; later requests wait on the first
				if (cache == null) {
					cache = Collections.synchronizedSet(new HashSet<c>());
					// The entry is stored before the call is issued, so identical requests made
					// while it is in flight join this set.
					REQUEST_MERGE.put(url, cache);
					cache.add(this);
					http().a(url, new MergeResponse(url));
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
		// Every request carries these parameters. oid and checkkey are added only when they are
		// configured.
		Map<String, String> query = new HashMap<String, String>();
		query.put("tz", b_2.c());
		query.put("lg", b_2.e());
		query.put("version", b_2.s());
		query.put("pt", b_2.p());
		query.put("dt", b_2.n());
		query.put("identity", b_2.x());
		String oid = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
		if( !cn.drarito.framework.base.f.a.a(oid) )
			query.put("oid", oid);
		String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
		if( !cn.drarito.framework.base.f.a.a(checkKey) )
			query.put("checkkey", checkKey);
		query.put("ukey", b.a(b_2.u(), ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null));
		return query;
	}

	public final String encodeUrl(String url,Map<String,String> query){
		try{
			// checkkey stays a plain query parameter. Every other parameter is packed into a
			// single Base64 "data" value.
			String checkKey = query.remove("checkkey");
			h data = new h(query);
			String temp = a.a("", data).substring(1).replace("\r", "").replace("\n", "").trim();
			query = new HashMap<String,String>();
			// Base64.DEFAULT inserts line breaks, and they are stripped so the value stays on one
			// line.
			query.put("data",Base64.encodeToString(temp.getBytes("UTF-8"), Base64.DEFAULT).replace("\r", "").replace("\n", "").trim());
			if( !cn.drarito.framework.base.f.a.a(checkKey)){
				query.put("checkkey", checkKey);
			}
		}catch(Exception e){
			if(a_2.a()){
				Log.e(AbsRequest.class.getSimpleName(),e.getMessage(),e);
			}
		}
		return a.a(url, new h(query));
	}
	
	/**
	 * There is one of these per in-flight URL. It passes the shared result to every handler merged
	 * under that URL.
	 */
	private static final class MergeResponse extends c {

		private String url = null;

		public MergeResponse(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String response) {
			
			// The response is decoded once here, so every waiting handler gets the same text.
			String text = parseBase64Response(response);
			if( a_2.a() ){
				Log.d(AbsRequest.class.getSimpleName(), "===RequestSuccess===" + statusCode + " : " + text);
			}
			
			try {
				if (REQUEST_MERGE.get(url) != null) {
					// The set is copied and the entry removed before dispatch, so a handler that
					// requests the same URL again starts a fresh call.
					Set<c> cache = new HashSet<c>(REQUEST_MERGE.get(url));
					REQUEST_MERGE.remove(url);

					for (c res : cache) {
						// Each handler's exception is caught so that the remaining handlers still
						// run.
						try{
							res.onSuccess(statusCode, headers, text);
						}catch(Throwable e){
							if( a_2.a() ){
								Log.e(AbsRequest.class.getSimpleName(), e.getMessage(),e);
							}
						}
					}
				}
			} catch (Exception e) {
				if( a_2.a() )e.printStackTrace();
			}
		}


		@Override
		public void onFailure(Throwable error, String response) {

			String text = parseBase64Response(response);
			if( a_2.a() )
				Log.d(AbsRequest.class.getSimpleName(), "===RequestFailure===" + error.getMessage() + " : " + text);
			
			try {
				if (REQUEST_MERGE.get(url) != null) {
					Set<c> cache = new HashSet<c>(REQUEST_MERGE.get(url));
					REQUEST_MERGE.remove(url);

					for (c res : cache) {
						try{
							res.onFailure(error, text);
						}catch(Throwable e){
							if( a_2.a() ){
								Log.e(AbsRequest.class.getSimpleName(), e.getMessage(),e);
							}
						}
					}
				}
			} catch (Exception e) {
				if( a_2.a() )e.printStackTrace();
			}
		}
		
		/**
		 * Text starting with { or [ is returned as is. Anything else is tried as Base64 UTF-8, and
		 * the raw text is returned if decoding fails.
		 */
		protected String parseBase64Response(String text){
			if( cn.drarito.framework.base.f.a.a(text) ){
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
