/*
 * Fetches like and unlike counts for one content id from GetLike. On ResultCode 0, onSuccess
 * stores them in a new LikeInfo that is read later through getLikeData. Any other code fails with
 * a PlayException built from 651, so likeInfo keeps its previous value, which is null for a fresh
 * request.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.bean.LikeInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class GetLikeRetrofitRequest extends AbsEpgRetrofitRequest {
	
	public GetLikeRetrofitRequest(String contentId) {
		this.id = contentId;
	}
	
	public String id;
	public LikeInfo likeInfo;
	
	public LikeInfo getLikeData() {
		return likeInfo;
	}
	@Override
	public void onSuccess(JSONObject jo) {
		
		int resultCode = jo.getIntValue("ResultCode");
		
		if (resultCode != 0){
			PlayException exception = PlayException.createException(651, getErrorHeader(), resultCode);
			getCallback().failure(this, exception);
			return;
		}
		
		JSONObject object = jo.getJSONObject("LikeStat");
		likeInfo = new LikeInfo();
		// Missing counts read as 0 through getIntValue.
		likeInfo.setLikeCount(object.getIntValue("LikeCount"));
		likeInfo.setUnLikeCount(object.getIntValue("UnLikeCount"));
		
		getCallback().success(this);
	}

	@Override
	public String setPath() {
		return "GetLike";
	}
	
	@Override
	public Map<String, String> setParm() {
		final Map<String, String> parm = super.setParm();
		parm.put("id", id);
		return parm;
	}
}
