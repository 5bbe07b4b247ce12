package cn.drarito.framework.vedio.api.v3.request.epg;

import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.bean.LikeInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import d.a.a.e_2;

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
	public void onSuccess(e_2 jo) {
		
		int resultCode = jo.L0("ResultCode");
		
		if (resultCode != 0){
			PlayException exception = PlayException.createException(651, getErrorHeader(), resultCode);
			getCallback().failure(this, exception);
			return;
		}
		
		// likeInfo is replaced on each successful response. getLikeData returns null until the
		// first one.
		e_2 object = jo.O0("LikeStat");
		likeInfo = new LikeInfo();
		likeInfo.setLikeCount(object.L0("LikeCount"));
		likeInfo.setUnLikeCount(object.L0("UnLikeCount"));
		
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
