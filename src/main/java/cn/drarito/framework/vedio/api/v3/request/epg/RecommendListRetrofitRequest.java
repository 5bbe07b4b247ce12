/*
 * Fetches recommendations related to one content id from "RecommendList", paging with limit and
 * skip, and parses VideoList into VedioDetailInfo entries. onSuccess reports failure for a nonzero
 * ResultCode or an unrecognized VideoType, and success otherwise.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommendListRetrofitRequest extends AbsEpgRetrofitRequest {
	public List<VedioDetailInfo> list = null;
	public String _contentId = null;
	/**
	 * The defaults ask for the first four items: limit 4, skip 0.
	 */
	public String _limit = "4";
	public String _skip = "0";

	public RecommendListRetrofitRequest(String contentId) {
		this._contentId = contentId;
		this._limit = "4";
		this._skip = "0";
	}

	/**
	 * This is null when VideoList was absent or empty, since the list is created only once items
	 * exist.
	 */
	public List<VedioDetailInfo> getList() {
		return this.list;
	}

	@Override
	public void onSuccess(JSONObject json) {
		int code = json.getIntValue("ResultCode");
		if (code != 0) {
			PlayException se = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, se);
			return;
		}
		try {
			JSONArray ja = json.getJSONArray("VideoList");
			if (ja != null) {
				int size = ja.size();
				// An empty array reports success early and leaves list null.
				if (size <= 0) {
					getCallback().success(this);
					return;
				}

				this.list = new ArrayList<VedioDetailInfo>();

				for (int i = 0; i < size; i++) {
					JSONObject obj = ja.getJSONObject(i);
					VedioDetailInfo info = new VedioDetailInfo();
					info.setId(StringUtils.nullIfLiteralNull(obj.getString("ContentID")));
					info.setName(StringUtils.nullIfLiteralNull(obj.getString("Name")));
					info.setRating(obj.getIntValue("Rating"));
					info.setImageUrl(StringUtils.nullIfLiteralNull(obj.getString("ImageURI")));
					info.setDesc(StringUtils.nullIfLiteralNull(obj.getString("Desc")));
					// IsParentalControl 1 sets pass auth, and any other value clears it.
					info.setPassAuth(obj.getIntValue("IsParentalControl") == 1);

					info.setLength(obj.getIntValue("Length"));
					info.setPassAuth(obj.getIntValue("IsParentalControl") == 1);

					// VideoType 0 and 2 both map to VOD, and 1 maps to LINK_VOD. Any other value
					// throws JSONException, which the handler below reports as a failure.
					int videoType = obj.getIntValue("VideoType");
					switch (videoType) {
					case 0:
						info.setType(ProgramKind.VOD);
						break;
					case 1:
						info.setType(ProgramKind.LINK_VOD);
						break;
					case 2:
						info.setType(ProgramKind.VOD);
						break;
					default:
						throw new JSONException("IllegalAccess VideoType!!!");
					}

					this.list.add(info);
				}
			}
		} catch (JSONException e) {
			// When failure is reported, the list may already hold the entries parsed before the
			// bad one.
			getCallback().failure(this, e);
			return;
		}

		getCallback().success(this);
	}

	@Override
	public String setPath() {
		return "RecommendList";
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		// The values are read here, so set_limit and set_skip only take effect if called before
		// setParm runs.
		params.put("id", this._contentId);
		params.put("limit", this._limit);
		params.put("skip", this._skip);
		return params;
	}

	/**
	 * The limit and skip strings are sent as given, with no check.
	 */
	public void set_limit(String _limit) {
		this._limit = _limit;
	}

	public void set_skip(String _skip) {
		this._skip = _skip;
	}
}
