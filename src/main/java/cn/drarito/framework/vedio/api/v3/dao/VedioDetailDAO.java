/*
 * Loads video detail records by id, serving them from CACHE and refreshing marked ids in the
 * background with VedioDetailRetrofitRequest. changeCache stores records, and both this Callback
 * and ScheduleDAO's schedule Callback call it. clear() marks cached ids for refresh, and
 * forceClear() drops them.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioDetailRetrofitRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 获取点播详情数据。
 * 
 */
public class VedioDetailDAO {

	public static Map<String, VedioDetailInfo> CACHE = new HashMap<>();
	public static Set<String> REFRESH = new HashSet<>();

	/**
	 * A record is handled only if it has a non-blank id and a non-null group; its mark is then
	 * cleared, and it is stored only when EPG_ON_OFF is set and the state is ONLINE.
	 */
	public static void changeCache(VedioDetailInfo src) {
		if(src != null
				&& !StringUtils.isBlank(src.getId())
				&& src.getGroup() != null) {
			REFRESH.remove(src.getId());
			if(CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
				CACHE.put(src.getId(), src);
			}
		}
	}

	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}

	public static void load(VedioDetailInfo src, ICallback cc) {
		if(cc == null) {
			cc = ICallback.EMPTY;
		}
		if(src == null) {
			cc.failure(new NullPointerException("info is null"));
			cc.end();
		} else {
			// Delegates with the record's group and id; a null record fails straight away.
			load(src.getGroup(), src.getId(), cc);
		}
	}

	public static void load(GroupInfo group, String id, ICallback cc) {
		if(cc == null) {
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
		VedioDetailInfo ss = CACHE.get(id);
		// A hit returns the cached record, and a marked id also fires a request with
		// ICallback.EMPTY whose success replaces the entry through changeCache.
		if(ss != null) {
			if(REFRESH.contains(id)) {
				VedioDetailRetrofitRequest request = new VedioDetailRetrofitRequest(group, id);
				request.request(new Callback(ICallback.EMPTY));
			}
			cc.success(ss);
			cc.end();
			return;
		}


		// 重新加载数据
		cc.loading();
		VedioDetailRetrofitRequest request = new VedioDetailRetrofitRequest(group, id);
		request.request(new Callback(cc));
	}


	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;

		public Callback(ICallback cc) {
			callback = cc;
		}


		@Override
		public void failure(IRequest request, Throwable throwable) {
			callback.failure(throwable);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			VedioDetailRetrofitRequest r = (VedioDetailRetrofitRequest)request;
			VedioDetailInfo e = r.getInfo();
			// A record without a group is still returned to the caller but is not cached; a null
			// record reports success with null.
			if(e != null) {
				changeCache(e);
				callback.success(e);
			} else {
				callback.success(null);
			}
			callback.end();
		}
	}


}
