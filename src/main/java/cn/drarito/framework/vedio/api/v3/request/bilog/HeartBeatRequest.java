/*
 * Wraps a caller-supplied JSONObject as a bilog request: getJson returns it as given, and setPath
 * names "ClientAction", the same path TerminalStatusRequest uses.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRequest;

import org.json.JSONObject;

public class HeartBeatRequest extends AbsBilogRequest {

	private JSONObject json;
	public HeartBeatRequest(Context context,JSONObject json) {
		super(context);
		this.json = json;
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	@Override
	public String setPath() {
		return "ClientAction";
	}

}
