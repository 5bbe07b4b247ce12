/*
 * Loads and caches a series' episode list. load answers from CACHE, keyed by the parent's id, when
 * it can; otherwise it runs a SeriesRetrofitRequest whose Callback attaches the returned episodes
 * to the parent and stores the parent. clear() marks cached ids for a background refresh on the
 * next load, and forceClear() drops everything. The map and set are a plain HashMap and HashSet
 * with no locking.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.SeriesRetrofitRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 剧集数据管理。
 * 
 */
public class SeriesDAO {

	public static Map<String, VedioDetailInfo> CACHE = new HashMap<String, VedioDetailInfo>();
	public static Set<String> REFRESH = new HashSet<String>();

	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}


	/**
	 * Calls run start, then either a cached success or loading followed by the network result,
	 * then end; a null parent or a blank id fails at once.
	 */
	public static void load(VedioDetailInfo parent, ICallback cc) {
		if(cc == null) {
			cc = ICallback.EMPTY;
		}
		cc.start();

		if(parent == null || StringUtils.isBlank(parent.getId())) {
			cc.failure(new NullPointerException("parent is error"));
			cc.end();
			return;
		}

		// 刷新数据
		VedioDetailInfo v = CACHE.get(parent.getId());
		// Any cached parent counts as a hit; a marked id also starts a background request with
		// ICallback.EMPTY.
		if(v != null) {
				if(REFRESH.contains(parent.getId())) {
					SeriesRetrofitRequest request = new SeriesRetrofitRequest(parent.getId());
					request.request(new Callback(parent, ICallback.EMPTY));
				}
				cc.success(v);
				cc.end();
				return;
		}


		// 重新加载数据
		cc.loading();
		SeriesRetrofitRequest request = new SeriesRetrofitRequest(parent.getId());
		request.request(new Callback(parent, cc));
	}


	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;
		public VedioDetailInfo parent = null;

		public Callback(VedioDetailInfo parent, ICallback cc) {
			callback = cc;
			this.parent = parent;
		}


		@Override
		public void failure(IRequest request, Throwable throwable) {
			callback.failure(throwable);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			SeriesRetrofitRequest r = (SeriesRetrofitRequest)request;
			List<VedioDetailInfo> src = r.getList();

			if(src != null && !src.isEmpty()) {
				// Each episode is linked back to the parent and copies the parent's pass-auth and
				// forced-watermark flags as they are at this moment.
				parent.setChild(src);

				// 更新数据。
				for(VedioDetailInfo data : src) {
					data.setParent(parent);
					//传递专辑的鉴权信息
					data.setPassAuth(parent.isPassAuth());
					//传递专辑的强制水印信息
					data.setForcedWatermark(parent.isForcedWatermark());
				}

				REFRESH.remove(r.getId());
				// The entry is stored only when EPG_ON_OFF is set and the state is exactly ONLINE;
				// the mark is removed either way.
				if(CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
					CACHE.put(r.getId(), parent);
				}
				callback.success(parent);
			} else {
				// An empty result reports null and keeps any refresh mark, so the next load
				// requests again.
				callback.success(null);
			}
			callback.end();
		}
	}


}
