/*
 * Sends a push or pull action for one channel id to the "push" path on the report domain. A
 * nonzero ResultCode is reported as a PlayException failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class PushRetrofitRequest extends AbsEpgRetrofitRequest {

	/**
	 * 请求动作
	 */
	public enum PushAction {
		/**
		 * Each constant carries the exact action string that is sent as the action parameter.
		 */
		PUSH("Push"), PULL("Pull");

		public String sAction;

		private PushAction(String action) {
			this.sAction = action;

		}
	}

	public String cid;
	public String action;

	public PushRetrofitRequest(String channelId, PushAction action) {
		this.cid = channelId;
		// Only the string is kept, and a null action throws a NullPointerException here.
		this.action = action.sAction;
	}

	@Override
	public String setPath() {
		return "push";
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		// Both parameters are added unconditionally.
		params.put("cid", cid);
		params.put("action", action);
		return params;
	}

	@Override
	public void onSuccess(JSONObject json) {
		int code = json.getIntValue("ResultCode");
		if (code != 0) {
			PlayException se = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, se);
			return;
		}
		getCallback().success(this);
	}

	@Override
	public String setDomain() {
		return ItvContext.getReportDomain();
	}
}
