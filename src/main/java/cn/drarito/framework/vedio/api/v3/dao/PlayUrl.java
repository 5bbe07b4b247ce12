/*
 * Resolves a playable address for a live schedule, an on-demand item or a channel, and delivers it
 * to a PlayCallback. request() tries several sources in order: an authorized multi-play URL, the
 * static CACHE keyed "pk|id", a free-channel lookup and finally a PlayRetrofitRequest. If that
 * request reports a not-ordered code, control moves into an order flow through DetailCallback
 * (queryOrder, then orderBuy, then a fresh play request). CACHE and REFRESH are shared by all
 * instances, and CURRENT_REQUEST marks the newest instance that reached the network step. Callers
 * set pk and the order callback before request(). destroy() flags the instance so that late
 * callbacks do nothing.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.content.Context;
import android.util.Log;

import app.base.DebugMode;
import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;
import app.error.PlayException;
import app.player.callback2.ConfirmCallback;
import app.player.callback2.DetailCallback;
import app.itv.core.types.StreamType;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest.AbsCallback;
import cn.drarito.framework.vedio.api.v3.request.IRequest.RequestCallback;
import cn.drarito.framework.vedio.api.v3.request.aaa.OrderBuyRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.OrderInfoRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.PlayRetrofitRequest;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>功能描述：</b>加载播放URL<br>
 */

public class PlayUrl {

	/**
	 * Kind of stream to play; each value matches the integer the pk field holds (1, 2 or 3).
	 */
	public enum PlayKindType{
		DEFAULT("Default",1),
		/**
		 * 回看
		 */
		PLAYBACK("PlayBack",2),
		/**
		 * 时移
		 */
		TIMESHIFT("TimeShift",3);

		public final String name;
		public final int value;

		private PlayKindType(String name,int value){
			this.name = name;
			this.value = value;
		}

	}

	/** 是否缓存 */
	public static final boolean CACHE_ON_OFF = true;

	public static final String PARM_URL = "URL";
	public static final String PARM_ASPECT = "ASPECT";
	public static final String PARM_MAIN_DOMAIN = "MAIN_DOMAIN";
	public static final String PARM_SECOND_DOMAIN = "SECOND_DOMAIN";

	//CACHE
	public static Map<String, UrlInfo> CACHE = Collections.synchronizedMap(new HashMap<String, UrlInfo>());
	//需要刷新的缓存KEY
	public static Set<String> REFRESH = new HashSet<String>();
	//请求中
	public static volatile PlayUrl CURRENT_REQUEST = null;
	//epg返回的错误码
	public int epgErrorCode = 0;

	/** 上下文对象 */
	public Context ctx = null;

	/** 节目id */
	public String id = null;
	/** 私有ID */
	public String sid = null;
	/** 频道点播所属频道ID */
	public String codid = null;

	/** 回调 */
	public PlayCallback playCallback = null;
	/** 点播信息 */
	public VedioDetailInfo vedioInfo = null;

	public DetailCallback orderCallback = null;
	/** 所要播放码流的type:1-默认，2-回看，3-时移 */
	public int pk=1;


	/**
	 * <b>功能描述：</b>直播节目构造函数<br>
	 * @param schedule 时间表
	 * @param isTrailer 是否预告
	 */
	public PlayUrl(VedioScheduleInfo schedule, boolean isTrailer){
		// For a schedule the private id is the schedule id and the program is its parent. If
		// either is missing, onError runs while playCallback is still null, so nothing is
		// reported, and the instance is destroyed, so request() later returns at once.
		this.vedioInfo = schedule.getParent();
		this.sid = schedule.getId();
		this.isTrailer = isTrailer;
		Log.i("itvapp", "PlayUrl construct vedioInfo="+vedioInfo+",sid="+sid);
		if (this.vedioInfo == null || StringUtils.isBlank(this.sid)){
			onError(new PlayException(651, 200003));
		}
	}

	/**
	 * <b>功能描述：</b>点播/频道节目构造函数<br>
	 * @param detail 点播/频道
	 * @param isTrailer 是否预告
	 */
	public PlayUrl(VedioDetailInfo detail, boolean isTrailer){
		// For channel on-demand, codid takes the parent channel's id and is passed to every play
		// request; a blank id throws NullPointerException.
		this.vedioInfo = detail;
		this.id = detail.getId();
		this.isTrailer = isTrailer;
		if (vedioInfo.isChannelOnDemand()){
			codid = vedioInfo.getParent().getId();
		}
		if (this.vedioInfo == null || StringUtils.isBlank(this.id)){
			throw new NullPointerException();
		}
	}

	/** 清空缓存会提前强制刷新 */
	public static void clear(){
		// Marks every cached key stale without evicting anything, so each later hit still plays at
		// once but also starts a background refresh.
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	/** 强制清空CACHE和REFRESH缓存 */
	public static void forceClear(){
		// Drops every cached address and stale mark, so the next request() for any program misses
		// the cache.
		CACHE.clear();
		REFRESH.clear();
	}

	private VedioBaseInfo getFreeVedioInfoFromAllChannel() {
		// Scans the authorization program list for a case-insensitive id match that is free and
		// has a non-blank multi-play URL; returns null when id is null, the list is null or
		// nothing matches.
		if( id ==null ) return null;
		List<VedioDetailInfo> auths =VedioMapping.getCACHE();
		if(auths!=null){
			for(VedioDetailInfo VedioDetailInfo :auths){
				if(VedioDetailInfo.getId().equalsIgnoreCase(id)&&VedioDetailInfo.isFree()
						&&!StringUtils.isBlank(VedioDetailInfo.getMutiPlayUrl())){
					return VedioDetailInfo;
				}
			}
		}
		return null;
	}
	/**
	 * 从通过id从鉴权返回缓存的频道信息里面取
	 */
	private VedioBaseInfo getVedioInfoFromId() {
		// Returns the first case-insensitive id match from the authorization program list, free or
		// not.
		if( id ==null ) return null;
		List<VedioDetailInfo> auths =VedioMapping.getCACHE();
		if(auths!=null){
			for(VedioDetailInfo VedioDetailInfo :auths){
				if(VedioDetailInfo.getId().equalsIgnoreCase(id)){
					return VedioDetailInfo;
				}
			}
		}
		return null;
	}

	/** 错误回调 */
	private void onError(PlayException ex) {
		// Display codes 210102 and 210301 clear every CacheManager entry for this program, and
		// 210202 clears its schedule data. The failure is then reported at most once, because
		// destroy() nulls playCallback and sets isDestroy.
		switch (ex.getDisplayCode()){
		case 210102:
		case 210301:
			Log.i("itvapp", "PlayUrl request onFail errorCode="+ex.getDisplayCode());
			if(vedioInfo!=null){
				CacheManager.forceClearAll(vedioInfo);
			}
			break;
		case 210202:
			ScheduleDAO.forceClear(vedioInfo);
			break;
		}

		if (!this.isDestroy && this.playCallback != null) {
			this.playCallback.playUrlFailure(ex);
		}
		this.destroy();
	}

	/** 成功回调 */
	private void onSuccess(PlayRetrofitRequest request) {
		// A result is usable when the url and main domain are both non-blank, or when the outsite
		// URI is non-blank, since && binds tighter than ||.
		if (this.isDestroy){
			return;
		}
		if (!StringUtils.isBlank(request.getUrl())  && !StringUtils.isBlank(request.getMainDomain())
				||!StringUtils.isBlank(request.getOutsiteURI())){
			// 预告
			if(this.isTrailer ){
				if (!this.isDestroy && this.playCallback != null) {
					UrlInfo info = new UrlInfo(request);
					this.playCallback.playUrlSuccess(info);
				}
			}else{
				UrlInfo info   = new UrlInfo(request);
				if(CacheManager.PLAY_ON_OFF){//playurl缓存
					// Key choice: with pk 2 and sid "s1" the entry lands under "2|s1"; otherwise
					// it goes under "pk|id", and nothing is stored when both are blank.
					if (!StringUtils.isBlank(request.getSid()) && this.pk == 2){
						setCache(request.getSid(), info);
					}else if (!StringUtils.isBlank(request.getId())){
						setCache(request.getId(), info);
					}
				}
				if (!isDestroy && this.playCallback != null) {
					this.playCallback.playUrlSuccess(info);
				}
			}
	
		}else{

			if (DebugMode.isDebug()) {
				Log.e(PlayUrl.class.getSimpleName(), "play url is null");
			}
			// An empty answer becomes failure 651/2/3. onError already destroys the instance, so
			// the destroy() below has nothing left to clear.
			onError(PlayException.createException(651, 2, 3));
		}
		this.destroy();
	}

	/** 向adapter订购 */
	private void orderBuy(final OrderInfo info){
		// Buys the product chosen in queryOrder(). Only purchase code 0 goes on, to
		// orderCallback.loadDetail. Its yes() asks for the play URL again and passes the answer to
		// onSuccess(), while no() does nothing.
		if (this.isDestroy){
			return;
		}
		final OrderBuyRequest orderBuyRequest = new OrderBuyRequest(this.ctx, info,this.pk);
		orderBuyRequest.request(new AbsCallback(){
			@Override
			public int getErrorHeader() {
				// Middle argument given to PlayException.createException for failures raised
				// inside this callback.
				return 3;
			}

			@Override
			public void failure(IRequest request, Throwable t) {
				if (PlayUrl.this.isDestroy){
					return;
				}

				if (DebugMode.isDebug()) {
					Log.e(PlayUrl.class.getSimpleName(), t.getMessage(), t);
				}

				// A PlayException raised by the purchase is reported as it is; any other throwable
				// becomes 655/3 with the purchase request's own code.
				if ( t instanceof PlayException){
					onError((PlayException) t);
				}else{
					OrderBuyRequest req = (OrderBuyRequest) request;
					PlayException ex = PlayException.createException(655,
							getErrorHeader(), req.getCode());
					onError(ex);
				}
			}

			@Override
			public void success(IRequest request) {
				if (PlayUrl.this.isDestroy){
					return;
				}
				OrderBuyRequest req = (OrderBuyRequest) request;
				if (0 == req.getCode()){
					if (PlayUrl.this.isDestroy){
						return;
					}
					orderCallback.loadDetail(vedioInfo, new ConfirmCallback(){
						public static final long serialVersionUID = 1L;

						@Override
						public void no() {
						}

						@Override
						public void yes() {
							PlayRetrofitRequest playReq = new PlayRetrofitRequest(
									PlayUrl.this.id, PlayUrl.this.sid, PlayUrl.this.isTrailer, PlayUrl.this.codid,pk);
							playReq.request(new AbsCallback(){
								@Override
								public void failure(IRequest request, Throwable t) {
									if (PlayUrl.this.isDestroy){
										return;
									}

									if (DebugMode.isDebug()) {
										Log.e(PlayUrl.class.getSimpleName(), t.getMessage(), t);
									}

									PlayRetrofitRequest req = (PlayRetrofitRequest) request;
									PlayException ex = PlayException.createException(
											651, getErrorHeader(), req.getCode());
									onError(ex);
								}

								@Override
								public void success(IRequest request) {
									if (PlayUrl.this.isDestroy){
										return;
									}
									onSuccess((PlayRetrofitRequest) request);
								}
							});
						}});
				}
			}});
	}

	/** 向adapter请求订购 */
	private void queryOrder(){
		// Runs only while alive and with an order callback. It fetches OrderInfo for the program
		// and hands it to orderCallback.orderVideo, where yes() buys through orderBuy() and no()
		// fails with 655/2/2036.
		if (this.isDestroy || this.orderCallback == null){
			return;
		}
		OrderInfoRequest request = new OrderInfoRequest(this.ctx, this.vedioInfo,pk);
		request.request(new AbsCallback(){

			// Held on the callback object so the inner ConfirmCallback can pass the fetched
			// OrderInfo to orderBuy().
			public OrderInfo orderInfo = null;

			@Override
			public int getErrorHeader() {
				return 3;
			}

			@Override
			public void failure(IRequest request, Throwable t) {
				if (PlayUrl.this.isDestroy){
					return;
				}

				if (DebugMode.isDebug()) {
					Log.e(PlayUrl.class.getSimpleName(), t.getMessage(), t);
				}

                //订购信息获取失败  提示文案一样
                PlayException ex = null;
                if (epgErrorCode != 0){
                    ex = PlayException.createException(655,
                            2, epgErrorCode);

                }else{
                    ex = PlayException.createException(655,
                            2, 2036);
                }
				onError(ex);
			}

			@Override
			public void success(IRequest request) {
				if (PlayUrl.this.isDestroy){
					return;
				}
				this.orderInfo = ((OrderInfoRequest) request).getInfo();
				if (PlayUrl.this.isDestroy){
					return;
				}
				orderCallback.orderVideo(PlayUrl.this.vedioInfo, this.orderInfo, new ConfirmCallback(){
					public static final long serialVersionUID = 1L;

					@Override
					public void no() {
						PlayException ex = PlayException.createException(655,
								2, 2036);
						onError(ex);
					}

					@Override
					public void yes() {
						orderBuy(orderInfo);
					}}, pk);
			}

		});
	}

	/** 强制刷新播放地址缓存 */
	private void refreshCache(){
		// Background refresh that only rewrites CACHE and never calls playCallback. It still works
		// after request() destroys this instance, because the request object receives id, sid and
		// codid before destroy() nulls them.
		PlayRetrofitRequest request = new PlayRetrofitRequest(this.id, this.sid, this.isTrailer, this.codid,pk);
		request.request(new RequestCallback(){

			@Override
			public void success(IRequest request) {
				PlayRetrofitRequest req = (PlayRetrofitRequest) request;

				// An outsite URI is keyed by sid when pk is 2 and sid is non-blank, otherwise by
				// id. A plain URL is cached only when its main domain is non-blank too, keyed by
				// id first and sid second.
				if (!StringUtils.isBlank(req.getOutsiteURI())){
					UrlInfo info = new UrlInfo(req);
					if (!StringUtils.isBlank(req.getSid()) && pk == 2 ){
						setCache(req.getSid(), info);
					}else if (!StringUtils.isBlank(req.getId() )){
						setCache(req.getId(), info);
					}
				}else if (!StringUtils.isBlank(req.getUrl())){
					UrlInfo info = new UrlInfo(req);
					if (!StringUtils.isBlank(info.getUrl())  && !StringUtils.isBlank(info.getMainDomain())){
						if (!StringUtils.isBlank(req.getId() )){
							setCache(req.getId(), info);
						}else if (!StringUtils.isBlank(req.getSid())){
							setCache(req.getSid(), info);
						}
					}
				}
			}

			@Override
			public void failure(IRequest request, Throwable t) {
				PlayRetrofitRequest req = (PlayRetrofitRequest) request;
				// Any failure code other than 651 evicts both the id and sid entries; a 651
				// failure leaves the old cached address in place.
				if (req.getCode() != 651){
					setCache(req.getId(), null);
					setCache(req.getSid(), null);
				}
			}

		});
	}

	/** 销毁 */
	public void destroy(){
		// Nulls everything a late network callback could use and sets isDestroy; each async
		// callback in this class checks that flag first.
		this.orderCallback = null;
		this.ctx = null;
		this.id = null;
		this.sid = null;
		this.playCallback = null;
		this.vedioInfo = null;

		this.isDestroy = true;
	}

	public volatile boolean isDestroy = false;

	public boolean isTrailer = false;
	/**
	 * <b>功能描述：</b>获取播放地址<br>
	 * @param ctx Context
	 * @param callback 回调
	 */
	public void request(Context ctx, PlayCallback callback){
		// Same as request(ctx, callback, false): authorization data and the free-channel fallback
		// are allowed.
		request(ctx, callback, false);
	}

	/**
	 * <b>功能描述：</b>获取播放地址<br>
	 * @param ctx 上下文
	 * @param callback 播放回调
	 * @param force 是否忽略鉴权信息
	 */

	public void request(Context ctx, PlayCallback callback, boolean force){
		if (this.isDestroy){
			return;
		}

		// Trailers skip authorization, cache and free-channel lookup and always go to the network.
		if (!this.isTrailer){// 非预告，尝试使用鉴权信息
			Map<String,Object> auths= VedioMapping.getAuths();
			if(auths!=null && auths.size()>0){
				Log.i("itvapp", "auths="+auths.toString());
			}else{
				Log.i("itvapp", "auths=null=");
			}
			// The authorization shortcut applies only when force is false, the map is non-empty,
			// and either the all-channel flag is true or the map has an entry for this id.
			if(force != true &&auths!=null && !auths.isEmpty() &&( (Boolean) auths.get("AllChannelAuthResult")|| auths.containsKey(id))){
				boolean authResult=(boolean) auths.get("AllChannelAuthResult");
				String resultAndPs=null;
				int epgCode = 0 ;
				String ps = null;
				if(authResult==true){
					authResult=true;
				}else{
					resultAndPs=(String) auths.get(id);
					Log.i("itvapp", "auths=resultAndPs="+resultAndPs);
					if(!StringUtils.isBlank(resultAndPs)){
						// A per-id entry has the form "result|epgCode|ps": for example "true|0|x"
						// gives authResult true, epgCode 0 and ps "x".
						String[] arrayStr=resultAndPs.split("\\|");
						authResult= Boolean.valueOf(arrayStr[0]);
						epgCode= Integer.valueOf(arrayStr[1]);
						ps = arrayStr[2];
					}
					// Code 2033 from authorization fails at once with 655/3/2033, without any
					// network request.
					if(epgCode ==2033){
						PlayException ex = PlayException.createException(655,
								3, epgCode);
						onError(ex);
						return;
					}
				}
				if(epgCode ==0 && authResult){
					VedioBaseInfo VedioInfo=getVedioInfoFromId();
					// A multi-play URL is delivered directly when pk is 1 and the URL is
					// non-blank, and either keep-alive is on or the program is not multi-DRM. This
					// path returns without destroy().
					if(VedioInfo !=null&&(ItvFramework.isKeepAlive()||!VedioInfo.isMultPlayDrm())&&!StringUtils.isBlank(VedioInfo.getMutiPlayUrl())&&pk == 1){
						UrlInfo info = new UrlInfo();
						info.setMultDrm(VedioInfo.isMultPlayDrm());
						info.setOutsiteURI(VedioInfo.getMutiPlayUrl());
						Log.i("itvapp", "auths=hasAuths="+VedioInfo.getMutiPlayUrl());
						info.setChannelType(VedioInfo.getLiveChannelType());
						callback.playUrlSuccess(info);//设置直播地址
						return;
					}else{
						Log.i("itvapp", "auths=no multi url");
					}
					// For pk 1 and id "c9" the keys are "1|c9" and, for the sid, "1|" plus sid.
					// The id key is tried first, and when neither hits, control falls through to
					// the network request.
					String cacheKey= pk+"|"+id;
					String sidCacheKey= pk+"|"+sid;
					UrlInfo info = CACHE.get(cacheKey);
					if (info == null){//缓存中没查到，取&缓存key是id或者私有id
						info = CACHE.get(sidCacheKey);
					}
					if (info != null){//缓存中有播放地址
						// A stale entry is still returned now, while refreshCache() replaces it in
						// the background for the next call.
						if (REFRESH.contains(cacheKey) || REFRESH.contains(sidCacheKey)){
							refreshCache();
						}
						if (callback != null){
							Log.d("itvapp", "cached, read cache");
							callback.playUrlSuccess(info);
						}
						this.destroy();
						return;
					}

				}


			}else{
				String cacheKey= pk+"|"+id;
				String sidCacheKey= pk+"|"+sid;
				UrlInfo info ;
				// Without authorization, pk 2 reads only the sid key and every other pk reads only
				// the id key.
				if (pk == 2){
					info  = CACHE.get(sidCacheKey);
				}else{
					info  = CACHE.get(cacheKey);
				}
				if (info != null){//缓存中有播放地址
					if (REFRESH.contains(cacheKey) || REFRESH.contains(sidCacheKey)){
						refreshCache();
					}
					if (callback != null){
						Log.d("itvapp", "cached, read cache");
						Log.i("itvapp", "auths=cached, read cache,info="+info.toString());
						callback.playUrlSuccess(info);
					}
					this.destroy();
					return;
				}
				// Only when force is false and pk is 1 can a free program's multi-play URL be
				// played without a network request; this path also returns without destroy().
				if(!force){//非强制查询，查询所有的看是否是有免费频道
					Log.i("itvapp", "auths=free channle");
					VedioBaseInfo free=getFreeVedioInfoFromAllChannel();
					if(callback != null &&free !=null&& pk == 1){
						UrlInfo info2 = new UrlInfo();
						Log.i("itvapp", "auths=free channle getMutiPlayUrl="+free.getMutiPlayUrl());
						info2.setOutsiteURI(free.getMutiPlayUrl());
						info2.setChannelType(free.getLiveChannelType());
						callback.playUrlSuccess(info2);//设置直播地址
						return;
					}
				}
			}
		}
		// Any older instance still waiting on the network is destroyed, so its responses are
		// dropped.
		if (CURRENT_REQUEST != null){
			CURRENT_REQUEST.destroy();
		}

		// Context and callback are stored before being checked, so a null one throws
		// NullPointerException here.
		this.ctx = ctx;
		this.playCallback = callback;
		if (ctx == null){
			throw new NullPointerException("Context is null");
		}
		if (callback == null){
			throw new NullPointerException("PlayCallback is null");
		}
		CURRENT_REQUEST = this;
		//没有播放地址缓存，向epg请求
		Log.d("itvapp", "no cache,request play url");
		requestStartTime = System.currentTimeMillis();
		PlayRetrofitRequest playReq = new PlayRetrofitRequest(this.id, this.sid, this.isTrailer, this.codid,pk);
		playReq.request(new AbsCallback(){
			@Override
			public void failure(IRequest request, Throwable t) {
				Log.d("itvapp", "request play url fail!!!! cost time ="+(System.currentTimeMillis() - requestStartTime) +"ms");
				if (PlayUrl.this.isDestroy){
					return;
				}

				if (DebugMode.isDebug()) {
					Log.d(PlayUrl.class.getSimpleName(), t.getMessage(), t);
				}

				PlayRetrofitRequest req = (PlayRetrofitRequest) request;
				//没有订购
				if (req.getCode() == 2036
						|| req.getCode() == 2034 || req.getCode() == 2035){
					epgErrorCode = req.getCode();
					String orderUrl = ItvContext.getParm("cn.drarito.api.config.domain.ORDER");
					// With an order URL configured, the order callback only receives that URL
					// through onMessage; without an order callback the not-ordered code is
					// reported as 655.
					if (!StringUtils.isBlank(orderUrl)){
						if (PlayUrl.this.orderCallback != null){
							PlayUrl.this.orderCallback.onMessage(orderUrl);
						}else{
							PlayException ex = PlayException.createException(655,
									getErrorHeader(), req.getCode());
							onError(ex);
						}
					}else{
						if (PlayUrl.this.orderCallback != null){
							// Type code 1 with a package order URL opens ordering with
							// urlOrderType 3 and no confirm callback. Other types go through
							// queryOrder().
							if(PlayUrl.this.vedioInfo!=null&&PlayUrl.this.vedioInfo.getType().code==1 ){
								OrderInfo p_orderInfo=new OrderInfo();
								String parm = ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL");
								if(!StringUtils.isBlank(parm)){
									p_orderInfo.setUrlOrderType(3);
									PlayUrl.this.orderCallback.orderVideo(PlayUrl.this.vedioInfo,
											p_orderInfo, null,pk);
								}else{
									PlayException ex = PlayException.createException(655,
											getErrorHeader(), req.getCode());
									onError(ex);
								}
							}else{
								queryOrder();
							}
						}else{
							PlayException ex = PlayException.createException(655,
									getErrorHeader(), req.getCode());
							onError(ex);
						}
					}
				}else{
					// Any other failure becomes 651 with the request's own code, or 651/2/0 when
					// the request carries code 0.
					PlayException ex = req.getCode() != 0 ?
							PlayException.createException(651, getErrorHeader(), req.getCode()) :
								PlayException.createException(651,
										2, 0);
					onError(ex);//调用失败
				}
			}

			@Override
			public void success(IRequest request) {
				super.success(request);
				Log.d("itvapp", "request play url success cost time ="+(System.currentTimeMillis() - requestStartTime) +"ms");
				if (PlayUrl.this.isDestroy){
					return;
				}
				onSuccess((PlayRetrofitRequest) request);//调用成功
			}
		});
	}

	/**
	 * Set just before the network request and used only to log how long it took.
	 */
	public long requestStartTime = 0;
	/** 点播、直播地址、Bean */
	public static class UrlInfo implements Serializable{

		public static final long serialVersionUID = 1L;

		/**
		 * Address fields filled from a PlayRetrofitRequest or set by request(); setCache() stores
		 * an instance only when it has url and main domain, or an outsite URI.
		 */
		public String mainDomain = null;
		public String secondDomain = null;
		public String url = null;
		public String aspect = null;
		public String outsiteURI=null;
		public boolean hlsDrm=false;
		public boolean multDrm=false;

		public String getAspect() {
			return this.aspect;
		}

		public StreamType getChannelType() {
			return channelType;
		}

		public String getMainDomain() {
			return this.mainDomain;
		}

		public String getOutsiteURI() {
			return outsiteURI;
		}

		public String getSecondDomain() {
			return this.secondDomain;
		}

		public String getUrl() {
			return this.url;
		}

		public boolean isHlsDrm() {
			return hlsDrm;
		}

		public boolean isMultDrm() {
			return multDrm;
		}

		public void setAspect(String aspect) {
			this.aspect = aspect;
		}

		public StreamType channelType;

		public void setChannelType(StreamType channelType) {
			this.channelType = channelType;
		}

		public void setMainDomain(String mainDomain) {
			this.mainDomain = mainDomain;
		}

		public void setMultDrm(boolean multDrm) {
			this.multDrm = multDrm;
		}

		public void setOutsiteURI(String outsiteURI) {
			this.outsiteURI = outsiteURI;
		}

		public void setSecondDomain(String secondDomain) {
			this.secondDomain = secondDomain;
		}

		public void setUrl(String url) {
			this.url = url;
		}


		public UrlInfo(){

		}

		/**
		 * A null request leaves every field at its default. channelType is never copied here and
		 * is set only by the authorization and free-channel paths of request().
		 */
		public UrlInfo(PlayRetrofitRequest req){
			if (req != null){
				this.mainDomain = req.getMainDomain();
				this.secondDomain = req.getSencondDomain();
				this.url = req.getUrl();
				this.aspect = req.getAspect();
				this.outsiteURI = req.getOutsiteURI();
				this.hlsDrm = req.isHlsDrm();
				this.multDrm = req.isMultDrm();
			}
		}
	}

	/** 设置缓存 */
	public void setCache(Map<String, UrlInfo> map){
		// Each key goes through setCache(String, UrlInfo), which adds the pk prefix: with pk 1,
		// key "c9" is stored as "1|c9".
		if (map != null && !map.isEmpty()){
			Set<String> keys = map.keySet();
			for (String key : keys){
				this.setCache(key, map.get(key));
			}
		}
	}

	/** 订制回调 */
	public void setOrderCallback(DetailCallback orderCallback) {
		this.orderCallback = orderCallback;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	/** 设置缓存，缓存key为 pk|id */
	public synchronized void setCache(String id, UrlInfo info){
		// Uses this instance's pk, so a null id becomes the key pk + "|null".
		String cacheKey = pk+"|"+id;
		if (StringUtils.isBlank(cacheKey)){
			return;
		}

		REFRESH.remove(cacheKey);
		// Evicts when info is null, or when url or main domain is blank and the outsite URI is
		// null. An outsite URI that is blank but not null still keeps the entry.
		if (info == null || ((StringUtils.isBlank(info.getUrl()) || StringUtils.isBlank(info.getMainDomain()))&&info.getOutsiteURI()==null)){
			CACHE.remove(cacheKey);
		}else{
			CACHE.put(cacheKey, info);
		}
	}

	/** 获取播放地址回调 */
	public static  interface PlayCallback {
		/**
		 * Success may come from the authorization shortcut, the cache, the free-channel fallback
		 * or the network; failure is reported through onError().
		 */
		public void playUrlSuccess(UrlInfo info);
		public void playUrlFailure(PlayException ex);
	}
}
