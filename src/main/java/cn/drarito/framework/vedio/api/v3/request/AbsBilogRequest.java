/*
 * Posts a JSON body from the subclass's getJson to the report domain, with the shared query
 * parameters encoded into the URL by the base encodeUrl. It replaces the base request flow, so
 * these calls skip the offline-state checks and URL merging. The reply still passes through the
 * base status and JSON checks and the base onFailure cache fallback, and onSuccess(JSONObject)
 * reports success.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.Context;

import app.adverts.net.StringUtils;
import app.device.NetworkUtils;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.net.UnknownHostException;
import java.util.Map;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * <p>Title: AbsBilogRequest.java</p>
 * <p>Description: 日志上报服务基类</p>
 *
 */
public abstract class AbsBilogRequest extends AbsRequest {
	protected Context ctx = null;
	private String ip = null ;
	public AbsBilogRequest(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public String setDomain() {
		return ItvContext.getReportDomain30();
	}

	
	@Override
	public abstract String setPath();

	@Override
	public Map<String, String> setParm() {
		Map<String, String> map = super.setParm();
		map.put("u", ItvContext.getToken());
		map.put("net_type", String.valueOf(NetworkUtils.getDetailedNetworkType(ctx)));
		// The local IP is looked up once per instance and then reused; if the lookup gives null,
		// String.valueOf sends the text "null".
		if(ip == null){
			ip = NetworkUtils.getLocalIp();
		}
		map.put("local_ip", String.valueOf(ip));
		return map;
	}
	
	@Override
	public String buildRequestUrl() {
		String domain = setDomain();
		Map<String, String> parm = setParm();
		if (parm != null && !parm.isEmpty() && !StringUtils.isBlank(domain)) {
			// The path follows the domain directly, with no "api/" segment as in the EPG family.
			String url = domain
					+ setPath();
			url = encodeUrl(url, parm);
			return url;
		}
		return null;
	}
	
	@Override
	public void request(RequestCallback callback) {
		if( this.ctx == null ){
			throw new NullPointerException("context is null");
		}
		this.callback = callback;
		JSONObject json = getJson();
		// A null or empty body counts as success with no network call.
		if (json == null || json.length() == 0) {
			getCallback().success(this);
			return ;
		}
		final String url = buildRequestUrl();
		
		if (StringUtils.isBlank(url)) {
			getCallback().failure(this, new UnknownHostException());
			return ;
		}
			
		try {
			byte[] data = json.toString().getBytes("UTF-8");
			ByteArrayEntity entity = new ByteArrayEntity(data);
			
			// This instance is the response handler, so the reply goes into
			// AbsRequest.onSuccess(int, Header[], String) and not through MergeResponse, and it is
			// never Base64-decoded.
			asyncHttp().post(this.ctx, url, null, entity, "application/json", this);
		} catch (Exception e) {
			getCallback().failure(this, e);
		}
	}
	public abstract JSONObject getJson();
	
	
	@Override
	public void onSuccess(JSONObject json) {
		getCallback().success(this);
	}
}
