/*
 * Keeps one list of hot links fetched with HotLinkRetrofitRequest. load returns the list while it
 * is non-empty and fetches otherwise. clear refetches at once instead of marking entries stale,
 * and forceClear only empties the list.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.HotLinkRetrofitRequest;

import java.util.ArrayList;
import java.util.List;

public class HotLinkDAO {
	public static List<HotLinkInfo> CACHE = new ArrayList<HotLinkInfo>();
	
	public   static void clear() {
		new HotLinkRetrofitRequest().request(new Callback(ICallback.EMPTY));
	}
	
	public static void forceClear() {
		CACHE.clear();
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
		public void success(IRequest parmRequest) {
			HotLinkRetrofitRequest request = (HotLinkRetrofitRequest) parmRequest;
			List<HotLinkInfo> result = request.getHotLinkList();
			
			// The old list is dropped before the result is checked, so an empty reply, caching
			// switched off or offline mode leaves CACHE empty and the next load fetches again.
			CACHE.clear();
			if (result != null && !result.isEmpty()) {
				if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
					CACHE.addAll(result);
				}
				callback.success(result);
				
			}else{
				callback.success((HotLinkInfo)null);
			}
			callback.end();
			
		}
	}
	
	public static void load(ICallback callback){
		
		if(null == callback)
			callback = ICallback.EMPTY;
		
		callback.start();
		
		if(CACHE.isEmpty()){
			
			callback.loading();
			new HotLinkRetrofitRequest().request(new Callback(callback));
		
		} else {
			
			// Hands out the static list itself, so callers see later replacements and any change
			// they make alters the cache.
			callback.success(CACHE);
			callback.end();
		}
		
	}
	
}
