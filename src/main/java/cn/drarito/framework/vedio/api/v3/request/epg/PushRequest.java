/*
 * Sends a push or pull action for a content id to the report domain under the push path. A
 * non-zero ResultCode is reported as a PlayException; otherwise the callback gets success.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.Map;

import org.json.JSONObject;

/**
 * 推送接口
 * 
 *
 */
public class PushRequest extends AbsEpgRequest{

	private String action;

	private String cid;

	/**
	 * tAction must be non-null, since its string is read here; PUSH sends Push and PULL sends
	 * Pull.
	 */
	public PushRequest(String cid, PushAction tAction) {
		this.cid = cid;
		this.action = tAction.sAction;
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parm = super.setParm();
		parm.put("cid", cid);
		parm.put("action", action);
		return parm;
	}

	@Override
	public String setDomain() {
		return ItvContext.getReportDomain();
	}


	@Override
	public void onSuccess(JSONObject result) {
		int code = result.optInt("ResultCode");
		if (code != 0) {
			PlayException ex = PlayException.createException(651,
					getErrorHeader(), code);
			getCallback().failure(this, ex);
		} else {
			getCallback().success(this);
		}
	}

	@Override
	public String setPath() {
		return "push";
	}

	/**
	 * Each constant carries the action string that setParm sends.
	 */
	public static enum  PushAction{
        PUSH("Push"),
		PULL("Pull")
		;
		private PushAction(String s) {
			sAction = s;
		}

		String sAction;
    }
}
