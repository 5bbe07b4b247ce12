/*
 * Wraps a caller-supplied JSONObject as a bilog request: getJson hands it back unchanged, and
 * setPath returns an empty string rather than a named path.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRequest;

import org.json.JSONObject;

/**
 * 错误日志上传
 */
public class ClientLogUploadRequest extends AbsBilogRequest {

	private JSONObject json;
	public ClientLogUploadRequest(Context context,JSONObject json) {
		super(context);
		this.json=json;
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	@Override
	public String setPath() {
		return "";
	}

}
