/*
 * Fetches recommended videos for one content id from the RecommendList endpoint, paged by limit
 * and skip, and maps each entry into a VedioDetailInfo. Limit and skip are strings sent unchanged,
 * defaulting to 4 and 0, and must be set before setParm runs. onSuccess calls the callback once
 * per response: failure for a non-zero ResultCode or a JSON problem, success otherwise.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.itv.core.types.ProgramKind;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendListRequest extends AbsEpgRequest{
	/**
	 * Null until a response with at least one entry; an empty VideoList leaves it null.
	 */
	private List<VedioDetailInfo> list = null ;
	private String _contentId = null ;
	private String _limit = "4" ;
	private String _skip = "0";
	/**
	 * 智能推荐列表查询
	 * @param contentId 条目ID
	 */
	public RecommendListRequest(String contentId) {
		_contentId = contentId ;
		_limit = "4";
		_skip = "0";
	}
	
	/**
	 *   单页所取数目
	 *   默认4
	 * @param _limit
	 */
	public void set_limit(String _limit) {
		// The value is sent as given, with no check that it is numeric.
		this._limit = _limit;
	}
	
	/**
	 * 
	 * @param _skip 分页页码
	 * 默认0
	 */
	public void set_skip(String _skip) {
		this._skip = _skip;
	}

	public List<VedioDetailInfo> getList() {
		return list;
	}
	
	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		params.put("id",_contentId);
		params.put("limit", _limit);
		params.put("skip", _skip);
		return params;
	}
 
	@Override
	public void onSuccess(JSONObject result) {
		int code = result.optInt("ResultCode");
		if (code != 0) {
			PlayException ex = PlayException.createException(651,getErrorHeader(), code);
			getCallback().failure(this, ex);
		}else {
			try {
				// getJSONArray throws JSONException when VideoList is missing or is not an array,
				// which lands in the catch and becomes a failure.
				JSONArray array = result.getJSONArray("VideoList");
				if (array != null ) {
					int len = array.length() ;
					// An empty array reports success at once and leaves list null.
					if (len <= 0) {
						getCallback().success(this);
						return ;
					}
					list = new ArrayList<VedioDetailInfo>();
					// Entries are appended as they are mapped, so a failure partway through leaves
					// the earlier entries in list.
					for (int i = 0; i < len ; i++) {
						JSONObject js = array.optJSONObject(i);
						VedioDetailInfo info = new VedioDetailInfo();
						info.setId(StringUtils.nullIfLiteralNull(js.optString("ContentID")));
						info.setName(StringUtils.nullIfLiteralNull(js.optString("Name")));
						info.setRating(js.optInt("Rating"));
						info.setImageUrl(StringUtils.nullIfLiteralNull(js.optString("ImageURI")));
						info.setDesc(StringUtils.nullIfLiteralNull(js.optString("Desc")));
						info.setPassAuth(js.optInt("IsParentalControl") == 1);
						info.setLength(js.optInt("Length"));
						info.setPassAuth(js.optInt("IsParentalControl") == 1);
						// VideoType 2 maps to VOD, the same as 0. Any other value throws
						// JSONException, which the JSONException handler reports as a
						// failure.
						switch (js.optInt("VideoType")) {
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
						list.add(info);
					}
				}
			} catch (JSONException e) {
				getCallback().failure(this, e);
				return;
			}
			getCallback().success(this);
		}
	}
	
	@Override
	public String setPath() {
		return "RecommendList";
	}
}
