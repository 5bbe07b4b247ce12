/*
 * Requests the "Globalization" path, adding a ver parameter only when a non-empty version was
 * given. On a zero ResultCode it keeps the whole response object for getGlobalization and then
 * reports success through the callback.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class GlobalizationRetrofitRequest extends AbsEpgRetrofitRequest{
	
	public String ver;
	public JSONObject globalization;
	
	public GlobalizationRetrofitRequest(String ver) {
		this.ver = ver;
	}
	
	public JSONObject getGlobalization() {
		return globalization;
	}

	@Override
	public String setPath() {
		return "Globalization";
	}

	@Override
	public void onSuccess(JSONObject json) {
		super.onSuccess(json);
		// A null body stops here, after the superclass has already handled it.
		if(json == null) {
			return;
		}
		
		int resultCode = json.getIntValue("ResultCode");
		if(resultCode==0){
			// The full response, ResultCode included, is stored rather than a sub-object of it.
			this.globalization = json;
			getCallback().success(this);
		}
	}

	@Override
	public void onFailure(Throwable t, String error) {
		
	}
	
	@Override
	public void onFailure(Throwable t) {
		super.onFailure(t);
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		if(!StringUtils.isEmptySequence(ver)) {
			params.put("ver", ver);
		}
		return params;
	}
}
