/*
 * Caches on-demand (COD) group trees by COD id and finds the video that follows a given one. load
 * serves a cached tree at once and refetches it in the background when clear has marked the id
 * stale. Otherwise it fetches through GroupRetrofitRequest, whose Callback tags the tree and
 * caches it only while EPG caching is on and the app is online. FindNextInfo walks a group's video
 * list through VedioListDAO. At the end of a list it moves to the next leaf group under the same
 * root, wrapping around to the first.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.util.Log;

import app.base.DebugMode;
import app.adverts.net.StringUtils;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.GroupRetrofitRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodDAO {
	
	/**
	 * Keys are COD ids; entries stay until forceClear.
	 */
	public static Map<String, GroupInfo> CACHE = new HashMap<String, GroupInfo>();
	
	/**
	 * Ids whose cached tree is stale: the tree is still served, but it is refetched on the next
	 * load.
	 */
	public static Set<String> REFRESH = new HashSet<String>();
	
	/**
	 * Returns the direct children of vod as a flat list of leaves; any child that has its own
	 * children is changed in place into a leaf with an empty child list, so deeper levels are
	 * dropped from the shared tree. Example: children A (leaf) and B (with child C) give [A, B],
	 * with B now a leaf and C detached.
	 */
	public static List<GroupInfo> buildLeafListCheckLevel(GroupInfo vod) {

		if (vod == null || vod.isLeaf()) {
			return Collections.emptyList();
		}

		List<GroupInfo> groups = vod.getChildList();
		if (groups == null || groups.isEmpty()) {
			return Collections.emptyList();
		}
		List<GroupInfo> leafs = new ArrayList<GroupInfo>();
		for (GroupInfo item : groups) {
			if (!item.isLeaf()) {
				item.setChildList(new ArrayList<GroupInfo>());
				item.setLeaf(true);
			}
			leafs.add(item);
		}
		return leafs;
	}
	
	/**
	 * 按照根节点，找到下一栏目
	 * */
	public static GroupInfo findNextLeaf(GroupInfo leaf){
		List<GroupInfo> leafs = buildLeafListCheckLevel(leaf.getRootGroup());
		
		if (leafs == null || leafs.isEmpty()) {
			return null;
		}
		int index = -1;
		if (leaf != null) {
			index = leafs.indexOf(leaf);
		}
		// Moving past the last leaf, or not finding the leaf, wraps to the first: for leaves [A,
		// B, C], C gives A and an absent leaf gives A.
		if (index >= 0 && index + 1 < leafs.size()) {
			return leafs.get(index + 1);
		}
		return leafs.get(0);
	}

	public static void forceClear() {
		
		CACHE.clear();
		REFRESH.clear();
	}

	public static void clear(){
		// Marks every cached id stale instead of dropping it, so readers still get data until the
		// refetch arrives.
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}
	
	public static class Callback implements IRequest.RequestCallback{
		
		public ICallback callback = null;
		public VedioDetailInfo vedio = null;

		public Callback(VedioDetailInfo vedio, ICallback callback) {
			this.callback = callback;
			this.vedio = vedio;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			callback.failure(e);
			callback.end();

		}

		@Override
		public void success(IRequest request) {
			GroupInfo info = ((GroupRetrofitRequest)request).getInfo();

			if (info != null) {
				// The response tree takes the requested COD id, and each direct child gets it as
				// parent plus the COD video info.
				info.setId(vedio.getCodID());
				info.setChannelOnDemand(true);
				if (info.getChildList() != null && info.getChildList().size() > 0) {
					for (GroupInfo group : info.getChildList()) {
						group.setParent(info);
						group.setChannelOnDemandInfo(vedio);
						group.setChannelOnDemand(true);
					}
				}
				// The id is no longer stale even when caching is off and the tree is not stored.
				REFRESH.remove(vedio.getCodID());
				if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
					CACHE.put(vedio.getCodID(), info);
				}
				callback.success(info);
			}else{
				callback.success((GroupInfo)null);
			}
			callback.end();
		}
	}
	
	public static void load(VedioDetailInfo vedio, ICallback callback){
		
		if(null == callback) 
			callback = ICallback.EMPTY;
		
		callback.start();
		if(null == vedio || StringUtils.isBlank(vedio.getCodID())){
			callback.failure(new NullPointerException("vedio is error"));
			callback.end();
			
		} else if(ProgramKind.COD != vedio.getType()){
			callback.failure(new NullPointerException("vedio type error"));
			callback.end();
			
		} else {
			
			String codID = vedio.getCodID();
			
			GroupInfo info = CACHE.get(codID);
			if(null != info){ //读缓存
				if(REFRESH.contains(codID)){ //刷新缓存
					// The background refresh reports to EMPTY, so only the cache is updated; this
					// caller still gets the old tree.
					new GroupRetrofitRequest(codID).request(new Callback(vedio, ICallback.EMPTY));
				}
				
				callback.success(info);
				callback.end();
				
			} else {

				// loading is reported only on a cache miss.
				callback.loading();
				new GroupRetrofitRequest(codID).request(new Callback(vedio, callback));
				
			}
		}
	}

	public static class FindNextInfo extends ICallback.AbsCallback {
		
		public VedioDetailInfo vedioInfo = null;
		public GroupInfo group = null;
		public ICallback callback = null;
		
		public FindNextInfo(GroupInfo group, ICallback callback) {
			super();
			this.group = group;
			this.vedioInfo = null;
			this.callback = callback;
		}

		public FindNextInfo(VedioDetailInfo vedioInfo, ICallback callback) {
			super();
			// Forcing the video's group to a leaf makes execute load that group's list rather than
			// jump to another group.
			this.group = vedioInfo.getGroup();
			if (this.group != null) {
				this.group.setLeaf(true);
			}
			this.vedioInfo = vedioInfo;
			this.callback = callback;
		}
		
		public void execute(){
			
			this.callback.start();
			this.callback.loading();
			
			// start and loading have already been sent, so a null group ends with failure and end.
			if(null == this.group){
				failure(new NullPointerException("group is null"));
				return;
			}
			if(this.group.isLeaf()){
				VedioListDAO.load(this.group, this);
			}else{
				// A non-leaf group is replaced by the leaf after it under the root; the nested
				// FindNextInfo sends start and loading to the same callback again.
				loadNextVod(CodDAO.findNextLeaf(this.group), this.callback);
			}
		}
		
		@Override
		public void success(Object item) {
			@SuppressWarnings("unchecked")
			List<VedioDetailInfo> videos = (List<VedioDetailInfo>) item;
			// Without a current video, the answer is the first video of the list; with one, it is
			// the next entry. Example: list [v1, v2, v3] with current v3 gives index 2, and 3 is
			// not below 3, so the search moves to the next leaf group; a video not in the list
			// does the same.
			if(null == this.vedioInfo){
				if(videos.isEmpty()){
					failure(new IndexOutOfBoundsException("vedio list is empty"));
					return;
				}
				this.callback.success(videos.get(0));
				this.callback.end();
			} else {
				int index = videos.indexOf(vedioInfo);
				
				if (index >= 0 && index + 1 < videos.size()) {
					this.callback.success(videos.get(index + 1));
					this.callback.end();
				} else{
					loadNextVod(CodDAO.findNextLeaf(this.group), this.callback);
				}
			}
		}
		
		@Override
		public void failure(Throwable e) {
			if (DebugMode.isDebug())
				Log.e(CodDAO.class.getSimpleName(), e.getMessage(), e);
			
			this.callback.failure(e);
			this.callback.end();
		}
		
	}

	public static void loadNextVod(GroupInfo group, ICallback callback){
		new FindNextInfo(group, callback).execute();
	}
	
	public static void loadNextVodByVedio(VedioDetailInfo vedio, ICallback callback){
		new FindNextInfo(vedio, callback).execute();
	}
	
}
