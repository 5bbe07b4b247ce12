/*
 * Fetches localization data from the Globalization endpoint, optionally for a given version, and
 * keeps the whole response object. The response goes to the base onSuccess first. This class then
 * stores it and calls success only when ResultCode is 0; otherwise it returns without a callback
 * of its own.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;

import java.util.Map;

import org.json.JSONObject;

public class GlobalizationRequest extends AbsEpgRequest{
	private String ver;
	private JSONObject globalization;
	
	public JSONObject getGlobalization() {
		return globalization;
	}

	@Override
	public Map<String,String> setParm(){
		Map<String,String> parm = super.setParm();
		// ver is sent only when StringUtils.isEmptySequence(ver) is false, so callers may pass null.
		if(!StringUtils.isEmptySequence(ver)){
			parm.put("ver", ver);
		}
		return parm;
	}
	
	/**
	 *
	 * @param ver  国际化版本  没有可传null
	 */
	public GlobalizationRequest(String ver){
		this.ver = ver;
	}

	@Override
	public void onSuccess(JSONObject result) {
		super.onSuccess(result);
		// A null result or a non-zero ResultCode leaves globalization unchanged.
		if(result == null || result.optInt("ResultCode") != 0){
			return;
		}else{
			globalization = result;
			getCallback().success(this);
		}
	}

	@Override
	public void onFailure(Throwable e, String extra) {
		super.onFailure(e,extra);
	}

	@Override
	public String setPath() {
		return "Globalization";
	}

}
