/*
 * Base for EPG calls: URLs are the EPG domain, then "api/", then the subclass path, with the token
 * and four ItvFramework-derived values added to the base parameters. Failures get the base offline
 * and cache handling first, and then code is set to 999.
 */
package cn.drarito.framework.vedio.api.v3.request;

import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Map;

public abstract class AbsEpgRequest extends AbsRequest {
	protected int code = 0;
	@Override
	public String setDomain() {
		return ItvContext.getEpgDomain();
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> map = super.setParm();
		
		//media class
		map.put("mc", String.valueOf(ItvFramework.getThreadCount()));
		map.put("u", ItvContext.getToken());
		
		//epg compute
		map.put("ec", ItvFramework.isStrictMode() ? "1" : "0");
		map.put("hs", String.valueOf(ItvFramework.getRetryCount()));
		
		//classification compute
		map.put("cc", ItvFramework.isEnableLog() ? "1" : "0");
		
		return map;
	}
	
	@Override
	public String buildRequestUrl() {
		String domain = setDomain();
		Map<String, String> parm = setParm();
		if (parm != null && !parm.isEmpty() && !StringUtils.isBlank(domain)) {
			String url = domain
					+ "api/"
					+ setPath();
			url = encodeUrl(url, parm);
			return url;
		}
		return null;
	}
	
	@Override
	public abstract String setPath();
	
	public void onFailure(Throwable error, String message) {
		super.onFailure(error, message);
		// This runs after super.onFailure has already called the callback, so a callback that
		// reads code still sees the earlier value.
		code = 999;
	}
	
	protected int getErrorHeader(){
		return 2;
	}
}
