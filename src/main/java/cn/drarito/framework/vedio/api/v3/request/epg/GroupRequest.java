/*
 * Loads a catalog tree from the Catalog endpoint for one catalog id. onSuccess turns the
 * CatalogList array into GroupInfo nodes through the recursive buildGroupList and wraps them in a
 * root GroupInfo that carries the requested id. The root is built only when at least one child
 * came back, so getInfo stays null for an empty or missing list. When ResultCode is 0 the callback
 * gets success either way.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 栏目列表请求
 */
public class GroupRequest extends AbsEpgRequest {
	/**
	 * The constructor checks it is non-empty, so setParm always has an id to send.
	 */
	private String id = null;
	private GroupInfo info = null;

	/**
	 * 根据栏目ID返回该栏目或的子栏目列表
	 * 
	 * @param id
	 * @throws NullPointerException
	 */
	public GroupRequest(String id) {
		// Construction fails with NullPointerException when StringUtils.isEmptySequence(id) holds.
		if (StringUtils.isEmptySequence(id))
			throw new NullPointerException();
		this.id = id;
	}

	public GroupInfo getInfo() {
		return info;
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parmas = super.setParm();
		parmas.put("id", this.id);
		return parmas;
	}

	@Override
	public void onSuccess(JSONObject result) {
		int code = result.optInt("ResultCode");
		if (code != 0) {
			PlayException ex = PlayException
					.createException(651,
							getErrorHeader(), code);
			getCallback().failure(this, ex);
		} else {
			JSONArray array = result.optJSONArray("CatalogList");
			// The parent passed here is the info field as it stands before this response is
			// applied, which is null on a first response.
			List<GroupInfo> lists = buildGroupList(info, array);
			if (lists != null && !lists.isEmpty()) {
				info = new GroupInfo();
				info.setId(id);
				info.setName(id);
				info.setChildList(lists);
			}
			getCallback().success(this);
		}
	}

	/**
	 * Recurses into each entry's own CatalogList, so depth follows the JSON nesting. A null array
	 * returns an empty list rather than null, so every built node gets a non-null child list.
	 */
	private List<GroupInfo> buildGroupList(GroupInfo parent, JSONArray array) {
		List<GroupInfo> tmpList = new ArrayList<GroupInfo>();
		if (array == null) {
			return tmpList;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject tmpObj = array.optJSONObject(i);
			GroupInfo mInfo = new GroupInfo();
			mInfo.setParent(parent);
			mInfo.setId(StringUtils.nullIfLiteralNull(tmpObj.optString("CatalogID")));
			mInfo.setName(StringUtils.nullIfLiteralNull(tmpObj.optString("Name")));
			mInfo.setDesc(StringUtils.nullIfLiteralNull(tmpObj.optString("Desc")));
			mInfo.setImageUrl(StringUtils.nullIfLiteralNull(tmpObj.optString("ImageURI")));
			mInfo.setLinkUri(StringUtils.nullIfLiteralNull(tmpObj.optString("LinkURI")));
			// Any non-zero LeafFlag marks a leaf, and only CatalogType 2 marks channel-on-demand.
			mInfo.setLeaf(tmpObj.optInt("LeafFlag") != 0);
			mInfo.setChannelOnDemand((tmpObj.optInt("CatalogType") == 2));
			mInfo.setChildList(buildGroupList(mInfo,
					tmpObj.optJSONArray("CatalogList")));
			tmpList.add(mInfo);
		}
		return tmpList;
	}

	@Override
	public String setPath() {
		return "Catalog";
	}

}
