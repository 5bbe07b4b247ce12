/*
 * Keeps per-group content lists and a ranked set of frequently watched channels in static maps,
 * answering load from memory when it can and otherwise from a VedioListRetrofitRequest whose
 * result comes back through the nested Callback. For the love-channel group, load answers from
 * LOVE_CHANNEL. Other groups are answered from CACHE, and a network request is sent when neither
 * has data. Callback then filters the response, caches it and merges it into the channel scores.
 * clear marks cached groups in REFRESH, so their next load still answers from memory but also
 * re-requests in the background.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.adverts.net.StringUtils;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioListRetrofitRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 内容列表DAO
 */
public class VedioListDAO {

	/**
	 * Group id to its last fetched list; written only when EPG caching is on and the app is
	 * online.
	 */
	public static Map<String, List<VedioDetailInfo>> CACHE = new HashMap<String, List<VedioDetailInfo>>();
	
	/**
	 * Channel to score; higher scores come first in getLoveChannelList.
	 */
	public static Map<VedioDetailInfo,Integer> LOVE_CHANNEL = new HashMap<VedioDetailInfo,Integer>();
	public static int LOVE_CHANNEL_NUMBER = 0;
	/**
	 * Group ids whose cached list is stale: load still returns the cached list but also sends a
	 * silent re-request, and a non-empty response removes the id.
	 */
	public static Set<String> REFRESH = new HashSet<String>();
	public static boolean isNeedLoveChannel = true; //是否需要重新查询我的常看
	
	//添加到我的常看列表
	public static void addToLoveChannel(VedioDetailInfo detailInfo){
		ProgramKind kind = detailInfo.getType();
		// Each call adds one to an existing channel's score; a channel not yet present starts at
		// LOVE_CHANNEL_NUMBER + 1, and other program kinds are ignored.
		if(kind == ProgramKind.LIVE || kind == ProgramKind.COD || kind == ProgramKind.VIRTUAL_LIVE ){
			if(LOVE_CHANNEL.containsKey(detailInfo)){
				LOVE_CHANNEL.put(detailInfo, LOVE_CHANNEL.get(detailInfo) + 1);
			}else{
				LOVE_CHANNEL.put(detailInfo, LOVE_CHANNEL_NUMBER + 1  );
			}
		}
	}

	/** 清除缓存 */
	public static void clear() {
		REFRESH.clear();
		// Cached lists are kept; marking every cached group lets load keep answering instantly
		// while it refreshes.
		REFRESH.addAll(CACHE.keySet());
		LOVE_CHANNEL.clear();
	}
	
	/** 强制清除缓存 */
	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
		LOVE_CHANNEL.clear();
	}
	
	//获取我的常看列表
	public static List<VedioDetailInfo> getLoveChannelList(){
		List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>(LOVE_CHANNEL.keySet());
		// Sorts by descending score; Collections.sort is stable, so equal scores keep the key
		// set's iteration order.
		Collections.sort(list, new Comparator<VedioDetailInfo>() {
			@Override
			public int compare(VedioDetailInfo lhs, VedioDetailInfo rhs) {
				if(LOVE_CHANNEL.get(lhs) > LOVE_CHANNEL.get(rhs)){
					return -1;
				}else if(LOVE_CHANNEL.get(lhs) < LOVE_CHANNEL.get(rhs)){
					return 1;
				}
				return 0;
			}
		});
		// Only the top 20 are returned; subList is a view of this fresh copy, not of LOVE_CHANNEL.
		if(list.size()>20){
			list = list.subList(0, 20);
		}
		return list;
	}

	/** 加载列表 */
	public static void load(final GroupInfo group, ICallback callback) {
		// 0.parmeter
		if (callback == null) {
			callback = ICallback.EMPTY;
		}
		callback.start();
		if (group == null || StringUtils.isBlank(group.getId())) {
			callback.failure(new NullPointerException("group is null"));
            callback.end();
            return;
		}
		

		// 1.load from cache
		if(group.getId().equals( ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID") )){
			List<VedioDetailInfo> list = getLoveChannelList();
			if(list!=null&&!list.isEmpty()&&!isNeedLoveChannel){
				callback.success(list);
				callback.end();
				return;
			}
		}
		List<VedioDetailInfo> list = CACHE.get(group.getId());
		if (list != null && !list.isEmpty()) {
			// Stale group: the caller gets the cached list now, and the background request uses an
			// empty callback, so no second success reaches it.
			if(REFRESH.contains(group.getId())){
				new VedioListRetrofitRequest(group).request(new Callback(group, ICallback.EMPTY));	
			}
			callback.success(list);
			callback.end();
			return;
		}

		// 2.notify for sending
		callback.loading();

		// 3.load from retrofit
		new VedioListRetrofitRequest(group).request(new Callback(group, callback));
	}

	/** 列表请求回调 */
    public static class Callback implements IRequest.RequestCallback {

        public ICallback callback = null;
        public GroupInfo group = null;

        public Callback(GroupInfo group, ICallback callback) {
			this.group = group;
            this.callback = callback;
        }

        @Override
        public void failure(IRequest request, Throwable throwable) {
            callback.failure(throwable);
            callback.end();
        }

        @Override
        public void success(IRequest request) {

            // 1.转型
            VedioListRetrofitRequest realRequest = (VedioListRetrofitRequest) request;
            // 2.缓存数据
            String groupId = realRequest.getGroup().getId();
            List<VedioDetailInfo> list = realRequest.getList();
            // An empty response is neither cached nor removed from REFRESH; the love-channel group
            // still gets its local ranking.
            if (list == null || list.isEmpty()) {
            	if(groupId.equals(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"))){
            		callback.success(getLoveChannelList());
            	}else{
            		callback.success(Collections.<VedioDetailInfo> emptyList());
            	}
            	callback.end();
                return;
            }
            // For channel-on-demand groups, LINK_VOD entries are dropped and every visited entry
            // is pointed at the group's on-demand parent.
            if(group.isChannelOnDemand()){
            	Iterator<VedioDetailInfo> iterator = list.iterator();
            	while (iterator.hasNext()) {
            		VedioDetailInfo vedioDetailInfo = iterator.next();
            		if(ProgramKind.LINK_VOD == vedioDetailInfo.getType()){
            			iterator.remove();
            		}
            		vedioDetailInfo.setParent(group.getChannelOnDemandInfo());
            	}
            }
            REFRESH.remove(groupId);
			// Offline or with EPG caching off, the list is returned but not stored, so the next
			// load requests again.
			if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE){ //在线才缓存 
				CACHE.put(groupId, list);
			}
			//有新的组才刷新常看列表
			if(groupId.equals(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"))  && isNeedLoveChannel){
				// Cleared so later loads of this group answer from LOVE_CHANNEL until the flag is
				// set again.
				isNeedLoveChannel = false;
				Map<VedioDetailInfo, Integer> CACHE1 = new HashMap<VedioDetailInfo, Integer>();
				CACHE1.putAll(LOVE_CHANNEL);
				int index = 0;
				LOVE_CHANNEL.clear();
				// Each listed channel scores its position plus one, added to any old score;
				// channels absent from the list keep their old score through putAll. Example: list
				// [A,B,C] with old A=2 gives C=3, B=2, A=3.
				for(index = list.size() -1 ; index >= 0 ; --index){
					if(CACHE1.get(list.get(index))!=null){
						LOVE_CHANNEL.put(list.get(index), CACHE1.get(list.get(index)) + index  + 1);
						CACHE1.remove(list.get(index));
					}else{
						LOVE_CHANNEL.put(list.get(index), index  + 1);
					}
				}
				LOVE_CHANNEL.putAll(CACHE1);
				callback.success(getLoveChannelList());
			}else{
				callback.success(list);
			}
            // 3.回调
            callback.end();
        }
    }
}
