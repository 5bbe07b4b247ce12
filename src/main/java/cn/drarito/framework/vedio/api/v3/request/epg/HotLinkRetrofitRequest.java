/*
 * Loads the focus list from the "FocusList" path into HotLinkInfo entries, mapping Title to name,
 * LinkURI to value and LinkType to type. A nonzero ResultCode goes to the callback as a
 * PlayException, and otherwise success is reported.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HotLinkRetrofitRequest extends AbsEpgRetrofitRequest {
	public List<HotLinkInfo> list = null;

	public List<HotLinkInfo> getHotLinkList() {
		return this.list;
	}

	@Override 
	public String setPath() {
		return "FocusList";
	}

	@Override
	public void onSuccess(JSONObject json) {
		int code = json.getIntValue("ResultCode");
		if (code != 0) {
			PlayException se = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, se);
			return;
		}
		JSONArray linklist = json.getJSONArray("FocusList");
		// When FocusList is absent, list stays null rather than empty, so callers of
		// getHotLinkList must handle null.
		if (linklist != null) {
			this.list = new ArrayList<HotLinkInfo>();
			for (int i = 0; i < linklist.size(); i++) {
				JSONObject item = linklist.getJSONObject(i);
				HotLinkInfo info = new HotLinkInfo();
				info.setName(StringUtils.nullIfLiteralNull(item.getString("Title")));
				info.setImageUrl(StringUtils.nullIfLiteralNull(item.getString("ImageURI")));
				info.setValue(StringUtils.nullIfLiteralNull(item.getString("LinkURI")));
				info.setDes(StringUtils.nullIfLiteralNull(item.getString("Desc")));
				// getIntValue gives 0 when LinkType is missing.
				info.setType(item.getIntValue("LinkType"));
				this.list.add(info);
			}
		}
		getCallback().success(this);
	}
}
