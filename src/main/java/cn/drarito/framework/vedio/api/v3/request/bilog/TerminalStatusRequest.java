/*
 * Wraps a caller-supplied JSONObject as a bilog request on the "ClientAction" path and returns it
 * as given from getJson. Its onFailure override only delegates to the base class, so failure
 * handling is inherited unchanged.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRequest;

import org.json.JSONObject;

public class TerminalStatusRequest extends AbsBilogRequest {

	private JSONObject json=null;
	public TerminalStatusRequest(Context context,JSONObject json) {
		super(context);
		this.json=json;
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	@Override
	public void onFailure(Throwable error, String message) {
		super.onFailure(error, message);
	}

	@Override
	public String setPath() {
		return "ClientAction";
	}

}
