/*
 * Posts a heartbeat JSON object from the caller to the ClientAction path through the bilog base
 * class, which takes the body from getJson.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class HeartBeatRetrofitRequest extends AbsBilogRetrofitRequest {

	public JSONObject json = null;
	
	public HeartBeatRetrofitRequest(Context ctx, JSONObject json) {
		super(ctx);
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
