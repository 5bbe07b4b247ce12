/*
 * Loads subtitle lists for a video id through SubtitleRetrofitRequest and keeps each non-empty
 * result in CACHE until clear() empties it. There is no refresh marking, so a cached list is
 * returned as it is. Callbacks run start, then either a cached success or loading followed by the
 * request's result, then end.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.SubtitleRetrofitRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理字幕数据。
 * 
 */
public class SubtitleDAO {


	public static Map<String, List<SubtitleInfo>> CACHE = new HashMap<>();


	public static void clear() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}

	/**
	 * Synchronized on the class, so the cache lookup and the start of the request happen for one
	 * load at a time.
	 */
	public static synchronized void load(String id, ICallback cc) {
		if( cc == null) {
			cc = ICallback.EMPTY;
		}
		cc.start();

		// 参数检查
		if(StringUtils.isBlank(id)) {
			cc.failure(new IllegalAccessError());
			cc.end();
			return;
		}

		// 刷新数据
		List<SubtitleInfo> ss = CACHE.get(id);
		// An empty cached list is a miss, and empty results are never stored, so an id without
		// subtitles is requested again on every load.
		if(ss != null && !ss.isEmpty()) {
			cc.success(ss);
			cc.end();
			return;
		}


		// 重新加载数据
		cc.loading();
		SubtitleRetrofitRequest request = new SubtitleRetrofitRequest(id);
		request.request(new Callback(id, cc));
	}


	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;
		public String id = null;

		public Callback(String vedioId, ICallback cc) {
			callback = cc;
			id = vedioId;
		}


		@Override
		public void failure(IRequest request, Throwable throwable) {
			callback.failure(throwable);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			SubtitleRetrofitRequest r = (SubtitleRetrofitRequest)request;
			List<SubtitleInfo> src = r.getList();
			if(src != null && !src.isEmpty()) {
				// Stored under the id passed to the constructor, not an id read back from the
				// request.
				CACHE.put(id, src);
				callback.success(src);
			} else {
				callback.success(null);
			}
			callback.end();
		}

	}

}
