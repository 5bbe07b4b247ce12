/*
 * Checks whether a program may be played and keeps the results in a static map. requestAuth
 * answers at once from CACHE, starting a background refresh when clear has marked the program
 * stale. Otherwise it sends an EpgAuthenticateRequest. Only the latest uncached request delivers
 * its answer: a newer one destroys the previous CURRENT_REQUEST, whose late response is then
 * ignored.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.EpgAuthenticateRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 点播权限认证缓存
 * 缓存官方接口返回的内容；
 */
public class EpgAuthDao {
	/**
	 * 缓存开关
	 */
	public static final boolean CACHE_ON_OFF = false;
	/**
	 * 权限缓存map
	 */
	public static Map<String, Boolean> CACHE = Collections.synchronizedMap(new HashMap<String, Boolean>());
	/**
	 * 刷新集合，如果当前点播key在此集合，提示开始请求连接
	 */
	public static Set<String> REFRESH = new HashSet<String>();

	/**
	 * 点播id
	 */
	public String programId;
	public EpgAuthCallback callback;

	/**
	 * 清空数据
	 */
	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	/**
	 * 强制清空数据
	 */
	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}

	public EpgAuthDao(String programId) {
		super();
		this.programId = programId;
	}

	/**
	 * Set by destroy; once it is true, responses from this instance's request are dropped.
	 */
	public boolean isDestroy = false;

	private void destroy(){
		callback = null;
		programId = null;
		isDestroy = true;
		
	}
	/**
	 * 刷新缓存
	 */
	private void refreshCache() {
		new EpgAuthenticateRequest(programId).request(new IRequest.RequestCallback() {

			@Override
			public void failure(IRequest request, Throwable e) {
				// A failed refresh records the program as not authorized instead of keeping the
				// earlier value.
				if (!StringUtils.isBlank(programId)) {
					CACHE.put(programId, Boolean.FALSE);
				}
			}

			@Override
			public void success(IRequest request) {
				EpgAuthenticateRequest epgAuthRequest = ((EpgAuthenticateRequest) request);
				boolean isAuth = epgAuthRequest.isAuthPlay();
				CACHE.put(programId, isAuth);
			}
		});

	}
	
	/**
	 * 最后一次请求的引用
	 */
	public static volatile EpgAuthDao CURRENT_REQUEST = null;
	
	/**
	 * 请求点播权限
	 */
	public void requestAuth(EpgAuthCallback callback){
		//看是否有缓存
		if(CACHE.containsKey(programId)){
			boolean isAuth = CACHE.get(programId);
			//看是否刷新
			if(REFRESH.contains(programId)){
				refreshCache();
			}
			
			if(null != callback) callback.onAuthSuccess(isAuth);
			
			// A cache hit still destroys this instance, clearing programId and callback.
			destroy();
			return;
		}
		//发起请求
		
		if(null != CURRENT_REQUEST){
			// Destroying the previous request clears its callback and sets its isDestroy, so its
			// reply never reaches the caller.
			CURRENT_REQUEST.destroy();
		}
		
		this.callback = callback;
		CURRENT_REQUEST = this;
		
		new EpgAuthenticateRequest(programId).request(new IRequest.RequestCallback() {
			@Override
			public void failure(IRequest request, Throwable e) {
				if(isDestroy)
					return;
				if(EpgAuthDao.this.callback != null) EpgAuthDao.this.callback.onAuthFail();
				destroy();
			}

			@Override
			public void success(IRequest request) {
				EpgAuthenticateRequest epgAuthRequest = ((EpgAuthenticateRequest) request);
				boolean isAuth = epgAuthRequest.isAuthPlay();
				//判断缓存的开关
				if (CacheManager.PLAY_ON_OFF) {
					// 结果暂不写入缓存
				}
				if(!isDestroy&&EpgAuthDao.this.callback != null) EpgAuthDao.this.callback.onAuthSuccess(isAuth);
				destroy();
			}
		});
	}
	/**
	 * 加入缓存
	 * @param authCode
	 */
	public static void setAuthPlay(String authCode) {
		// Marks the given code as authorized, so a later requestAuth with it as program id answers
		// from cache without a request.
		if (CACHE != null) {
			CACHE.put(authCode, Boolean.TRUE);
		}
	}

	public interface EpgAuthCallback {
		void onAuthSuccess(boolean isAuth);

		void onAuthFail();

	}
}
