/*
 * A variant of EpgConfigRetrofitRequest that takes its host from the given domain and sends the
 * caller's ctx map as its whole parameter set. The remaining overrides only delegate to the
 * superclass.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import java.util.Map;

public class MPTEpgConfigRetrofitRequest extends EpgConfigRetrofitRequest {

	public Map<String, String> ctx = null;
	public String domain = null;
	
	public MPTEpgConfigRetrofitRequest(Map<String, String> ctx, String domain) {
		super(ctx);
		this.ctx = ctx;
		this.domain = domain;
	}
	
	@Override
	public String setPath() {
		return super.setPath();
	}

	@Override
	public Map<String, String> setParm() {
		// ctx is returned in place of the base parameters, and nothing else is added to it.
		return this.ctx;
	}

	@Override
	public String setDomain() {
		return this.domain;
	}
	
	@Override
	public int getErrorHeader() {
		return super.getErrorHeader();
	}
	
	@Override
	public String buildRequestUrl() {
		return super.buildRequestUrl();
	}	
	
	@Override
	public void onFailure(Throwable t) {
		super.onFailure(t);
	}
	
}
