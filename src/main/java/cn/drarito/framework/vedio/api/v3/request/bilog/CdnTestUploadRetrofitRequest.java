/*
 * Uploads the CDN test JSON given to the constructor to the CdnSpeed path; the bilog base class
 * does the sending and takes body and path from getJson and setPath.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class CdnTestUploadRetrofitRequest extends AbsBilogRetrofitRequest {

	public JSONObject json = null;
	
	public CdnTestUploadRetrofitRequest(Context ctx, JSONObject jsonData) {
		super(ctx);
		this.json = jsonData;
	}

	@Override
	public String setPath() {
		return "CdnSpeed";
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

}
