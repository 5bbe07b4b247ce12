/*
 * Sends the caller's client log JSON through the bilog base class, which reads it from getJson;
 * setPath returns an empty string rather than a named path.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class ClientLogUploadRetrofitRequest extends AbsBilogRetrofitRequest{
	
	public JSONObject json = null;

	public ClientLogUploadRetrofitRequest(Context ctx, JSONObject json) {
		super(ctx);
		this.json = json;
	}

	@Override
	public String setPath() {
		return "";
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

}
