/*
 * Caches group info by id with the same stale-then-refresh scheme as the other EPG caches. load
 * returns a cached group at once, refetching it in the background if clear marked it stale, and
 * otherwise fetches it with GroupRetrofitRequest. Callback stores the response only while EPG
 * caching is on and the app is online.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.GroupRetrofitRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GroupDAO {

	public static Map<String, GroupInfo> CACHE = new HashMap<String, GroupInfo>();
	public static Set<String> REFRESH = new HashSet<String>();

	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}
	
	
	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}
	
	public static class Callback implements IRequest.RequestCallback{
		
		public ICallback callback = null;
		
		public Callback(ICallback callback) {
			this.callback = callback;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			
			this.callback.failure(e);
			this.callback.end();
		}
		
		@Override
		public void success(IRequest request) {
			
			GroupRetrofitRequest parm = (GroupRetrofitRequest) request;
			GroupInfo group = (parm).getInfo();
			if (group != null) {
				// The response is keyed by the id it carries, not by the id that was requested.
				REFRESH.remove(group.getId());
				if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
					CACHE.put(group.getId(), group);
				}
				
				this.callback.success(group);
				this.callback.end();
			}else{
				// An empty response is reported as a failure, unlike CodDAO, which reports success
				// with null.
				this.callback.failure(new NullPointerException("response is null"));
				this.callback.end();
			}
		}
	}

	
	public static void load(String groupID, ICallback callback) {
		if(null == callback) 
			callback = ICallback.EMPTY;
		
		// Blank ids fail before start, so the callback sees failure and end without start.
		if (StringUtils.isBlank(groupID)) {
			callback.failure(new NullPointerException("group id is null"));
			callback.end();
			return;
		}
		
		callback.start();

		GroupInfo group = CACHE.get(groupID);
		if (group != null) {
			if(REFRESH.contains(groupID)){
				// The refresh reports to EMPTY; this caller gets the cached group now.
				new GroupRetrofitRequest(groupID).request(new Callback(ICallback.EMPTY));
			}
			
			callback.success(group);
			callback.end();
			return;
		}

		callback.loading();
		new GroupRetrofitRequest(groupID).request(new Callback(callback));
	}
}
