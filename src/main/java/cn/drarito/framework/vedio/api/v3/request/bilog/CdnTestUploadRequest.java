/*
 * Carries a caller-supplied JSONObject as a bilog request body: getJson returns it as given, and
 * setPath names "CdnSpeed" as the path.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRequest;

import org.json.JSONObject;

public class CdnTestUploadRequest extends AbsBilogRequest{

	private JSONObject json=null;
	public CdnTestUploadRequest(Context context,JSONObject json) {
		super(context);
		this.json=json;
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	@Override
	public String setPath() {
		return "CdnSpeed";
	}

}
