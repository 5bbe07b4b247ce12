/*
 * Asks the GetLike endpoint for the like and unlike counts of one asset id and keeps them as a
 * LikeInfo. onSuccess fills likeInfo only when ResultCode is 0 and then calls success, so
 * getLikeData returns null before that and after a failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.LikeInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.Map;

import org.json.JSONObject;

public class GetLikeRequest extends AbsEpgRequest {
	private String id;
	private LikeInfo likeInfo;

	/**
	 * @param id
	 *            资产id
	 */
	public GetLikeRequest(String id) {
		this.id = id;
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parme = super.setParm();
		parme.put("id", id);
		return parme;
	}
	
	/**
	 * 
	 * @return 喜欢等数据
	 */
	public LikeInfo getLikeData(){
		return likeInfo;
	}

	@Override
	public void onSuccess(JSONObject result) {
		int code = result.optInt("ResultCode");
		if (code != 0) {
			PlayException ex = PlayException.createException(651, getErrorHeader(),
					code);
			getCallback().failure(this, ex);
		} else {
			JSONObject jsObj = result.optJSONObject("LikeStat");
			likeInfo = new LikeInfo();
			// Counts missing from LikeStat default to 0 through optInt.
			likeInfo.setLikeCount(jsObj.optInt("LikeCount"));
			likeInfo.setUnLikeCount(jsObj.optInt("UnLikeCount"));
			getCallback().success(this);
		}
	}

	@Override
	public String setPath() {
		return "GetLike";
	}

}
