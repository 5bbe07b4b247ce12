/*
 * Fetches the catalog tree for one id from the "Catalog" path and turns the nested CatalogList
 * arrays into GroupInfo nodes. buildGroupList recurses into each item's own CatalogList and links
 * every child to its parent. onSuccess wraps the top level in a root GroupInfo whose id and name
 * are both the requested id. A nonzero ResultCode is reported to the callback as a PlayException
 * instead.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询分类清单
 */
public class GroupRetrofitRequest extends AbsEpgRetrofitRequest {

	public String id = null;
	public GroupInfo info = null;

	public GroupRetrofitRequest(String id) {
		// An empty id is rejected at construction, because throw null raises a
		// NullPointerException.
		if (StringUtils.isEmptySequence(id))
			throw null;
		this.id = id;
	}

	public GroupInfo getInfo() {
		return this.info;
	}

	private List<GroupInfo> buildGroupList(GroupInfo parent, JSONArray ja) {
		List<GroupInfo> list = new ArrayList<GroupInfo>();
		// A missing CatalogList yields an empty list, which is also what ends the recursion at
		// leaf entries.
		if (ja == null) {
			return list;
		}
		for (int i = 0; i < ja.size(); i++) {
			JSONObject item = ja.getJSONObject(i);
			GroupInfo info = new GroupInfo();
			info.setParent(parent);
			info.setId(StringUtils.nullIfLiteralNull(item.getString("CatalogID")));
			info.setName(StringUtils.nullIfLiteralNull(item.getString("Name")));
			info.setDesc(StringUtils.nullIfLiteralNull(item.getString("Desc")));
			info.setImageUrl(StringUtils.nullIfLiteralNull(item.getString("ImageURI")));
			info.setLinkUri(StringUtils.nullIfLiteralNull(item.getString("LinkURI")));
			// Any nonzero LeafFlag marks a leaf, and only CatalogType 2 marks channel on demand.
			info.setLeaf(item.getIntValue("LeafFlag") != 0);
			info.setChannelOnDemand(item.getIntValue("CatalogType") == 2);
			List<GroupInfo> subList = buildGroupList(info, item.getJSONArray("CatalogList"));
			info.setChildList(subList);
			list.add(info);
		}
		return list;
	}

	@Override
	public String setPath() {
		return "Catalog";
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		params.put("id", this.id);
		return params;
	}

	@Override
	public void onSuccess(JSONObject json) {
		int code = json.getIntValue("ResultCode");
		if (code != 0) {
			PlayException se = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, se);
			return;
		}
		JSONArray ja = json.getJSONArray("CatalogList");
		List<GroupInfo> list = buildGroupList(this.info, ja);
		// With no entries the root is not built and info keeps its previous value, yet success is
		// still reported.
		if ((list != null) && (!list.isEmpty())) {
			this.info = new GroupInfo();
			this.info.setId(this.id);
			this.info.setName(this.id);
			this.info.setChildList(list);
		}
		getCallback().success(this);
	}

}
