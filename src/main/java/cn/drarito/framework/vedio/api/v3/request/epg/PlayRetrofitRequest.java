/*
 * Asks the "Play" path to authorize playback of a content id and parses the reply into domains, a
 * path, an outside URI, DRM flags and an aspect. setParm sends only the non-empty identifiers,
 * plus flags for wired networks, trailers and a positive pk. onSuccess falls back to splitting
 * PlayURI when MainDomain is empty. It reports success only when it has both a domain and a path,
 * or else an outside URI. Each failure path reports code 651 to the callback.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.device.NetworkUtils;
import app.device.NetworkUtils.NetworkType;
import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import app.itv.core.ItvFramework;
import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.client.HttpResponseException;

import java.util.Map;

/**
 * 
 * 播放认证、计费鉴权接口 path="Play";
 */
public class PlayRetrofitRequest extends AbsEpgRetrofitRequest {

	public String id = null;
	public String sid = null;
	public String mainDomain = null;
	public String sencondDomain = null;
	public String url = null;
	public boolean isTrailer = false;
	public String codid = null;
	public String outsiteURI = null;
	public int pk = 0;

	public boolean hlsDrm  = false;
	public boolean multDrm = false;
	
	public String aspect;
	
	public PlayRetrofitRequest(String id, String sid, boolean isTrailer, String codid, int pk) {
		this.id = id;
		this.sid = sid;
		this.isTrailer = isTrailer;
		this.codid = codid;
		this.pk = pk;
	}
	
	public String getAspect() {
		return aspect;
	}

	/**
	 * code is the inherited field, holding ResultCode after onSuccess or the HTTP status after an
	 * HTTP error.
	 */
	public int getCode() {
		return this.code;
	}

	public String getId() {
		return this.id;
	}

	public String getMainDomain() {
		return this.mainDomain;
	}

	public String getOutsiteURI() {
		return this.outsiteURI;
	}

	public String getSencondDomain() {
		return this.sencondDomain;
	}

	public String getSid() {
		return this.sid;
	}

	public String getUrl() {
		return this.url;
	}

	public boolean isHlsDrm() {
		return hlsDrm;
	}
	
	public boolean isMultDrm() {
		return multDrm;
	}
	
	@Override
	public void onFailure(Throwable t, String errorReason) {
		// The old URL is cleared so a failed request leaves no playable path behind.
		this.url = null;
		if (t instanceof HttpResponseException) {
			HttpResponseException e = (HttpResponseException) t;

			// 服务器返回异常时，取出其中的错误码
			this.code = e.getStatusCode();
		}

		// For errors that are not HTTP errors, code keeps whatever value was last set.
		PlayException se = PlayException.createException(651, getErrorHeader(), this.code);
		super.onFailure(se);
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		NetworkType type = NetworkUtils.getActiveNetworkType(ItvFramework.getAppContext());
		// pt=1 is added only for a wired connection, and other network types send no pt.
		if (type == NetworkType.LINECONNECTED)
			params.put("pt", "1");

		if (!StringUtils.isEmptySequence(this.sid)) {
			params.put("sid", this.sid);
		}
		if (!StringUtils.isEmptySequence(this.id)) {
			params.put("id", this.id);
		}
		if (!StringUtils.isEmptySequence(this.codid)) {
			params.put("codid", this.codid);
		}
		if (this.isTrailer) {
			// Trailers are marked with type=1, while full content sends no type.
			params.put("type", "1");
		}
		if (this.pk > 0) {
			params.put("pk", String.valueOf(this.pk));
		}
		return params;
	}

	/**
	 * 解析服务器返回数据
	 */
	@Override
	public void onSuccess(JSONObject json) {
		code = json.getIntValue("ResultCode");
		if (code == 0) {
			// Domains are normalized before use. A missing field becomes null, which
			// triggers the PlayURI fallback below.
			this.mainDomain = UrlUtils.normalizeUrl(StringUtils.nullIfLiteralNull(json.getString("MainDomain")));
			this.sencondDomain = UrlUtils.normalizeUrl(StringUtils.nullIfLiteralNull(json.getString("SpareDomain")));
			this.url = StringUtils.nullIfLiteralNull(json.getString("Path"));

			this.outsiteURI = StringUtils.nullIfLiteralNull(json.getString("OutsiteURI"));

			// Only the value 1 enables either DRM flag, and a missing field reads as 0.
			this.hlsDrm = json.getIntValue("HlsPlayDrm") == 1 ;
			this.multDrm = json.getIntValue("MultPlayDrm") == 1 ;

			//如果主域名为空，则从PlayURI中取域名和播放路径
			if(StringUtils.isEmptySequence(this.mainDomain)) {
				this.mainDomain = UrlUtils.normalizeUrl(UrlUtils.getHostWithPort(StringUtils.nullIfLiteralNull(json.getString("PlayURI"))));
				this.sencondDomain = UrlUtils.normalizeUrl(UrlUtils.getHostWithPort(StringUtils.nullIfLiteralNull(json.getString("SparePlayURI"))));
				
				String playUrl = StringUtils.nullIfLiteralNull(json.getString("PlayURI"));
				if(!StringUtils.isEmptySequence(playUrl) && !StringUtils.isEmptySequence(this.mainDomain)) {
					int index = playUrl.indexOf(this.mainDomain)+this.mainDomain.length();
					this.url = playUrl.substring(index); 
				}
			}
			//如果没有域名和出站URI，则播放异常
			if (( StringUtils.isEmptySequence(this.mainDomain) || StringUtils.isEmptySequence(this.url) ) && StringUtils.isEmptySequence(this.outsiteURI)) {
				// The failure callback receives a NullPointerException with a message, while
				// getCode returns 651.
				this.code = 651;
				Throwable t = new NullPointerException("Url is null");
				getCallback().failure(this, t);
			}else{

				// 返回aspect字段，用于屏幕比例自适应
				this.aspect = StringUtils.nullIfLiteralNull(json.getString("Aspect"));

				getCallback().success(this);
			}

		} else {
			PlayException se = PlayException.createException(651, getErrorHeader(), this.code);
			getCallback().failure(this, se);
		}
	}

	@Override
	public String setPath() {
		return "Play";
	}

	@Override
	public void request(IRequest.RequestCallback callback) {
		super.request(callback);
		// The log line is written after super.request returns.
		Log.i("itvapp", "play request");
	}
}
