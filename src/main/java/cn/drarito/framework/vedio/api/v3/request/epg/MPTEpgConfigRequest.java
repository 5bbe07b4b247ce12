/*
 * Variant of EpgConfigRequest whose parameters and domain come wholly from the caller. setParm
 * returns the given map as-is instead of extending the base parameters, and setDomain returns the
 * given domain. The other overrides only delegate to the superclass.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import java.util.Map;

public class MPTEpgConfigRequest extends EpgConfigRequest {
	private Map<String, String> ctx = null;
	private String domain = null;

	public MPTEpgConfigRequest(Map<String, String> ctx, String domain) {
		super(ctx);
		this.ctx = ctx;
		this.domain = domain;
	}

	@Override
	public String buildRequestUrl() {
		return super.buildRequestUrl();
	}

	@Override
	public String setPath() {
		return super.setPath();
	}

	@Override
	protected int getErrorHeader() {
		return super.getErrorHeader();
	}

	@Override
	public void onFailure(Throwable e, String extra) {
		super.onFailure(e, extra);
	}

	@Override
	public Map<String, String> setParm() {
		return ctx;
	}

	@Override
	public String setDomain() {
		return domain;
	}
}
