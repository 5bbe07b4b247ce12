/*
 * Sends a like or unlike for one content id to the likeOn path and reports the outcome: ResultCode
 * 0 means success, and any other code becomes a PlayException built from 651, the error header and
 * the server code.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class EvaluationRetrofitRequest extends AbsEpgRetrofitRequest {
	
	public EvaluationRetrofitRequest(String contentId, EvaluationAction action) {
		this.contentId = contentId;
		this.action = action;
	}
	
	public String contentId;
	public EvaluationAction action;
	
	@Override
	public void onSuccess(JSONObject jo) {
		
		int resultCode = jo.getIntValue("ResultCode");
		
		if (resultCode == 0){
			getCallback().success(this);
			return;
		}
		
		PlayException exception = PlayException.createException(651, getErrorHeader(), resultCode);
		getCallback().failure(this, exception);
	}

	@Override
	public String setPath() {
		return "likeOn";
	}
	
	@Override
	public Map<String, String> setParm() {
		final Map<String, String> parm = super.setParm();
		parm.put("id", contentId);
		// toString yields the lowercase wire value, so LIKE is sent as action=like.
		parm.put("action", action.toString());
		return parm;
	}
	
	public enum EvaluationAction {
		LIKE("like"),
		UNLIKE("unlike");

		public String action;
		
		private EvaluationAction(String action) {
			this.action = action;
		}
		
		@Override
		public String toString() {
			return action;
		}
	}
}
