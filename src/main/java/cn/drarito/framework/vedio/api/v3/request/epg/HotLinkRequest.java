/*
 * Fetches the focus list from the FocusList endpoint and turns each entry into a HotLinkInfo with
 * title, image, link and description. Results are read through getHotLinkList once the callback
 * reports success; a non-zero ResultCode is reported as a PlayException.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;
import app.adverts.net.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热播连接查询
 * 
 * 
 */
public class HotLinkRequest extends AbsEpgRequest {
	/**
	 * Null until a successful response that contains FocusList; a response without that array
	 * keeps the earlier value and still reports success.
	 */
	private List<HotLinkInfo> list = null;

	/**
	 * 
	 * @return 返回热播列表 {@linkplain HotLinkInfo}
	 */
	public List<HotLinkInfo> getHotLinkList() {
		return list;
	}

	@Override
	public void onSuccess(JSONObject result) {
		int code = result.optInt("ResultCode");
		if (code != 0) {
			PlayException ex = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, ex);
		} else {
			JSONArray array = result.optJSONArray("FocusList");
			if (array != null) {
				list = new ArrayList<HotLinkInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.optJSONObject(i);
					HotLinkInfo info = new HotLinkInfo();
					info.setName(StringUtils.nullIfLiteralNull(json.optString("Title")));
					info.setImageUrl(StringUtils.nullIfLiteralNull(json.optString("ImageURI")));
					// LinkURI is stored as the value, Title as the name and Desc as the
					// description.
					info.setValue(StringUtils.nullIfLiteralNull(json.optString("LinkURI")));
					info.setDes(StringUtils.nullIfLiteralNull(json.optString("Desc")));
					list.add(info);
				}
			}
			getCallback().success(this);
		}
	}

	@Override
	public String setPath() {
		return "FocusList";
	}
}
