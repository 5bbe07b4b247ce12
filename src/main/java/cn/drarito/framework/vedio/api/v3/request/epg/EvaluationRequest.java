/*
 * Sends a like or unlike for one content item to the "likeOn" EPG path. setParm adds the content
 * id as "id" and the action's wire string as "action", and onSuccess turns a nonzero ResultCode
 * into a PlayException failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.Map;

import org.json.JSONObject;

public class EvaluationRequest extends AbsEpgRequest {
	
	private String contentId;
	private EvaluationAction action;
	
	public EvaluationRequest(String contentId,EvaluationAction action) {
		this.contentId=contentId;
		this.action=action;
	}
	
	@Override
	public Map<String, String> setParm() {
		Map<String, String> map=super.setParm();
		map.put("id", contentId);
		map.put("action", action.toString());
		return map;
	}
	
	@Override
	public void onSuccess(JSONObject response) {
		int resultCode = response.optInt("ResultCode");
		if(resultCode!=0){
			PlayException exception=PlayException.createException(651,getErrorHeader(), resultCode);
			getCallback().failure(this,exception);
			return ;
		}
		getCallback().success(this);
	}

	@Override
	public String setPath() {
		return "likeOn";
	}
	
	/**
	 * toString returns the lowercase wire value, "like" or "unlike", which setParm sends directly.
	 */
	public enum EvaluationAction{
		LIKE("like"),UNLIKE("unlike");
		private String action;
		EvaluationAction(String action){
			this.action=action;
		}
		@Override
		public String toString() {
			return action;
		}
		
	}

}
