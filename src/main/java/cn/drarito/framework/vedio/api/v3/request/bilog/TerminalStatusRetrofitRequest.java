/*
 * Sends terminal status JSON to ClientAction, the same path as the heartbeat request; onFailure
 * only delegates, so the base class handles failures.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class TerminalStatusRetrofitRequest extends AbsBilogRetrofitRequest {

	public JSONObject json = null;
	
	public TerminalStatusRetrofitRequest(Context ctx, JSONObject json) {
		super(ctx);
		this.json = json;
	}

	@Override
	public String setPath() {
		return "ClientAction";
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
	}

}
