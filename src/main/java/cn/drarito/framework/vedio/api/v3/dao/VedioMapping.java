/*
 * Holds the full channel list and the program authorization map in static state, filled by
 * refresh. refresh sends an all-channel request and, when the framework reports one thread, an
 * authentication request, each answered through a RefreshCallback. Lookups read CACHE, and
 * findByNumber, next and prev call checkCache first, so an empty list starts a refresh. next and
 * prev step through CACHE in list order with wrap-around; for an item whose id is not in CACHE
 * they fall back to nextInfo/preInfo, which place it among the channels by number. isRefresh keeps
 * a second refresh from starting until a callback of the current one clears it.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.util.Log;

import app.base.DebugMode;
import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.aaa.ProgramAuthenticate;
import cn.drarito.framework.vedio.api.v3.request.epg.AllChannelRetrofitRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 当前列表 DAO
 */
public class VedioMapping {

	/**
	 * All channels in server order; RefreshCallback refills this same list object rather than
	 * replacing it.
	 */
	public static List<VedioDetailInfo> CACHE = new ArrayList<VedioDetailInfo>();
	/**
	 * Set while a refresh is running; cleared by the first RefreshCallback to finish, on success
	 * or failure.
	 */
	public static volatile boolean isRefresh= false;
	/**
	 * Authorization data from ProgramAuthenticate; replaced as a whole on a non-empty response, so
	 * a map obtained earlier from getAuths keeps the old data.
	 */
	public static Map<String, Object> AUTHS = new HashMap<String, Object>();
	public static VedioBaseInfo sOfflineVedioBaseInfo = null;
	
	public static void checkCache() {
		if (CACHE.isEmpty()) {
			refresh(null);
		}
	}

	/** 重置数据 */
	public static void clear() {
		refresh(null);
	}
	
	/** 清除所选目录 */
	public static void clearOfflineVedioBaseInfo(){
		sOfflineVedioBaseInfo = null;
	}
	
	/** 返回指定 id 的节目，找不到时返回第一个*/
	public static VedioDetailInfo findById(String vedioDetailInfoId) {
		// Ids match exactly here, while forceClearFromId and nextInfo trim and ignore case.
		if (StringUtils.isBlank(vedioDetailInfoId)) return null;
		
		for (VedioDetailInfo vedioDetailInfo : CACHE) {
			if (vedioDetailInfoId.equals(vedioDetailInfo.getId())) return vedioDetailInfo;
		}
		// Returns null when the cache is empty.
		return CACHE.isEmpty() ? null : CACHE.get(0);
	}
	
	/** 按number查询channel*/
	public  static VedioDetailInfo findByNumber(String number){  
		if (StringUtils.isBlank(number)) return null;  
		
		checkCache();
		for (VedioDetailInfo vedioDetailInfo : CACHE) {
			if (StringUtils.isBlank(vedioDetailInfo.getNumber())) continue;
			// Numbers compare as ints, so "007" finds channel 7; blank channel numbers are
			// skipped, and a non-numeric channel number or argument throws NumberFormatException.
			int i=Integer.valueOf(vedioDetailInfo.getNumber());
			if (Integer.valueOf(number)==i) return vedioDetailInfo;
		}
		return null;
	}
	
	/** 强制清除缓存 */
	public static void forceClear() {
		Log.i("itvapp", "VedioMapping forceClear");
		// 不处于在线状态时不清除当前目录
		if(LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE){
			Log.i("itvapp", "VedioMapping do not forceClear : LocalCache isOffline");
			return;
		}
		CACHE.clear();
		AUTHS.clear();
	}
	// 记录所选目录，并从缓存中移除与其 id 相同的第一个节目
	public static void forceClearFromId(VedioBaseInfo vedioBaseInfo){
		// The directory is recorded even when the cache is empty; only the first entry whose id
		// matches (trimmed, case-insensitive) is removed.
		sOfflineVedioBaseInfo = vedioBaseInfo;
		if(CACHE.isEmpty()) return;
		String id  = vedioBaseInfo.getId();
		Iterator<VedioDetailInfo> iterator = CACHE.iterator();
		while (iterator.hasNext())
		{
			VedioDetailInfo temp = iterator.next();
			if(StringUtils.equalsTrimmedIgnoreCase(id, temp.getId())){
				Log.i("itvapp", "Cache forceClear : " + vedioBaseInfo.getName());
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public static Map<String, Object> getAuths() {
		return AUTHS;
	}

	public static List<VedioDetailInfo> getCACHE() {
		return CACHE;
	}
	//返回所选目录
	public static VedioBaseInfo getOfflineVedioBaseInfo() {
		return sOfflineVedioBaseInfo;
	}
	
	/** 返回指定数据的下一个节目（或子目录） */
	public static VedioDetailInfo next(VedioBaseInfo vedioDetailInfo) {
		if (vedioDetailInfo == null || StringUtils.isBlank(vedioDetailInfo.getId())) return null;
		
		// 0.获取当前列表ID
		String vedioDetailInfoId = vedioDetailInfo.getId();
		
		// 1.从列表查找节目
		int vedioDetailInfoIndex = -1;
		checkCache();
		for (int i = 0; i < CACHE.size(); i++) {
			if (vedioDetailInfoId.equals(CACHE.get(i).getId())) {
				vedioDetailInfoIndex = i;
				break;
			}	
		}
		if (vedioDetailInfoIndex < 0){
			// Id not in CACHE: the item is placed by channel number instead, or null is returned
			// for an empty cache.
			return CACHE.isEmpty()?null:nextInfo(vedioDetailInfo);
		}
		
		// 2.查找下一个
		++vedioDetailInfoIndex;
		if (vedioDetailInfoIndex < 0) {
			vedioDetailInfoIndex = CACHE.size() - 1;
		}
		// Wraps past the end: with three channels, index 2 becomes 3 and then 0.
		if (vedioDetailInfoIndex == CACHE.size()) {
			vedioDetailInfoIndex = 0;
		}
		
		return CACHE.get(vedioDetailInfoIndex);
	}
	
	public static List<VedioBaseInfo> getTempList(VedioBaseInfo vedioDetailInfo){
		List<VedioBaseInfo> cloudeCache = new ArrayList<VedioBaseInfo>();
		// A sorted copy of CACHE with the given item added, so its neighbours by channel number
		// can be found even when its id is not in CACHE.
		cloudeCache.addAll(CACHE);
		cloudeCache.add(vedioDetailInfo);
		Collections.sort(cloudeCache,comparator);
		return cloudeCache;
	}
	
	public static Comparator<VedioBaseInfo> comparator = new Comparator<VedioBaseInfo>(){  
        @Override
		public int compare(VedioBaseInfo vedioDetailInfo1, VedioBaseInfo vedioDetailInfo2) {  
        	String num1 = vedioDetailInfo1.getNumber();
        	String num2 = vedioDetailInfo2.getNumber();
            // Blank numbers sort last; any other number must parse as an int, or sorting throws NumberFormatException.
            boolean blank1 = StringUtils.isBlank(num1);
            boolean blank2 = StringUtils.isBlank(num2);
            if (blank1 || blank2) return blank1 == blank2 ? 0 : (blank1 ? 1 : -1);
            return Integer.parseInt(num1) - Integer.parseInt(num2);  
        }
    } ;   
    
    public static VedioDetailInfo nextInfo(VedioBaseInfo vedioDetailInfo){
		if(vedioDetailInfo==null){
			return null;
		}
		List<VedioBaseInfo> cloudeCache = getTempList(vedioDetailInfo);
		// Example: channels numbered 1, 3, 5 and an item numbered 4 sort to [1,3,4,5]; the item
		// sits at 2, so index 3 picks channel 5. An item numbered 6 gives index 4, which wraps to
		// 0 and channel 1.
		int index = cloudeCache.indexOf(vedioDetailInfo) + 1;
		index = index >= cloudeCache.size()?0:index;
		VedioBaseInfo tempVedioDetailInfo = cloudeCache.get(index);
		if(tempVedioDetailInfo!=null){
			String tempID = tempVedioDetailInfo.getId();
			// The neighbour is mapped back to the CACHE entry with the same id, compared trimmed
			// and case-insensitively.
			for (VedioDetailInfo vedioDetailInfo1 : CACHE) {
				if(StringUtils.equalsTrimmedIgnoreCase(tempID, vedioDetailInfo1.getId())){
					return vedioDetailInfo1;
				}
			}
		}
		return null;
	}
    
    public static VedioDetailInfo preInfo(VedioBaseInfo vedioDetailInfo){
		if(vedioDetailInfo==null){
			return null;
		}
		List<VedioBaseInfo> cloudeCache = getTempList(vedioDetailInfo);
		int index = cloudeCache.indexOf(vedioDetailInfo) - 1;
		// Before the first position it wraps to the last: with channels 1, 3, 5 and an item
		// numbered 0, index -1 becomes 3 and channel 5 is returned.
		index = index < 0? cloudeCache.size() - 1:index ;
		VedioBaseInfo tempVedioDetailInfo = cloudeCache.get(index);
		if(tempVedioDetailInfo!=null){
			String tempID = tempVedioDetailInfo.getId();
			for (VedioDetailInfo vedioDetailInfo1 : CACHE) {
				if(StringUtils.equalsTrimmedIgnoreCase(tempID, vedioDetailInfo1.getId())){
					return vedioDetailInfo1;
				}
			}
		}
		return null;
	}
	
	/** 返回指定数据的上一个节目（或子目录） */
	public static VedioDetailInfo prev(VedioBaseInfo vedioDetailInfo) {
		if (vedioDetailInfo == null || StringUtils.isBlank(vedioDetailInfo.getId())) return null;
		
		// 0.获取当前列表ID
		String vedioDetailInfoId = vedioDetailInfo.getId();
		
		// 1.从列表查找节目
		int vedioDetailInfoIndex = -1;
		checkCache();
		for (int i = 0; i < CACHE.size(); i++) {
			if (vedioDetailInfoId.equals(CACHE.get(i).getId())) {
				vedioDetailInfoIndex = i;
				break;
			}	
		}
		if (vedioDetailInfoIndex < 0){
			return CACHE.isEmpty()?null:preInfo(vedioDetailInfo);
		}
		
		// 2.查找上一个
		--vedioDetailInfoIndex;
		if (vedioDetailInfoIndex < 0) {
			// Wraps before the start: index 0 becomes -1 and then the last channel.
			vedioDetailInfoIndex = CACHE.size() - 1;
		}
		if (vedioDetailInfoIndex == CACHE.size()) {
			vedioDetailInfoIndex = 0;
		}
		
		return CACHE.get(vedioDetailInfoIndex);
	}

	/** 刷新频道列表及鉴权数据 */
	public synchronized static void refresh(ICallback callback) {
		// 0.parmeter
		if (callback == null) {
			callback =  ICallback.EMPTY;
		}
		// A call made while a refresh runs returns at once, without calling start, success or end
		// on its callback.
		if(isRefresh==true){
			return;
		}else{
			isRefresh = true;
		}
		
		if (DebugMode.isDebug()) {
			Log.d(VedioMapping.class.getSimpleName(), "===VedioMappingRefresh===");
		}
		callback.start();
		
		// 1.load
		callback.loading();
		Log.i("itvapp", "AllChannel request start******************");
        // Both requests share the caller's callback, so when both are sent it receives start once
        // but success or failure and end once per request.
        new AllChannelRetrofitRequest().request(new RefreshCallback(callback, RefreshCallback.TAG_ALLCHANNEL));            
        // The authentication request is sent only when ItvFramework reports a thread count of one;
        // otherwise AUTHS keeps its current contents.
        if(ItvFramework.getThreadCount() == 1){
            ProgramAuthenticate programAuthenticate = new ProgramAuthenticate(ItvContext.getParm("cn.drarito.api.config.auth.USER_TOKEN"));
            programAuthenticate.request(new RefreshCallback(callback, RefreshCallback.TAG_PROGRAM_AUTHENTICATE));	
        }
    }

	/** 刷新请求回调 */
    public static class RefreshCallback implements IRequest.RequestCallback {
        
        public ICallback callback = null;
        public int tag;
        
        public static final int TAG_ALLCHANNEL = 1;
        public static final int TAG_PROGRAM_AUTHENTICATE = 2;

        public RefreshCallback(ICallback callback,int tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
		public void failure(IRequest request, Throwable throwable) {
			// Clearing the flag on either request's failure lets a new refresh start while the
			// other request may still be pending.
			isRefresh = false;
            callback.failure(throwable);
            callback.end();
        }

        @Override
		public void success(IRequest request) {
        	if(tag == TAG_ALLCHANNEL){
        		// 1.转型
        		AllChannelRetrofitRequest realRequest = (AllChannelRetrofitRequest) request;
        		// 2.缓存频道列表
        		List<VedioDetailInfo> list = realRequest.getList();
        		// A null or empty channel list keeps the previous CACHE rather than wiping it.
        		if(list != null && !list.isEmpty()){
        			Log.i("itvapp","AllChannel not empty，update AllChannel");
	        		// clear and addAll keep the same list object, so callers holding getCACHE see
	        		// the new channels.
	        		CACHE.clear();
	        		CACHE.addAll(list);
	        		Log.i("itvapp","AllChannel add cache success" );
        		}
        	}else if(tag == TAG_PROGRAM_AUTHENTICATE){
        		ProgramAuthenticate programAuthenticate = (ProgramAuthenticate)request;
        		 // 鉴权数据
        		Map<String, Object> realMap =  programAuthenticate.getAuths();
        		if(!realMap.isEmpty()){
        			Log.i("itvapp","ProgramAuthenticate request not empty，update AUTHS");
            		AUTHS = realMap;
        		}else{
        			Log.i("itvapp","ProgramAuthenticate request empty,not update AUTHS");
        		}
        	}
			isRefresh = false;
            // Passes this RefreshCallback, with its tag, rather than the request.
            callback.success(this);
            callback.end();
        }
    }
}
