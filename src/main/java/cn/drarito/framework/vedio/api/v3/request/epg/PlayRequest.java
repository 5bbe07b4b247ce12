/*
 * Asks the Play endpoint where to stream an item and keeps the answer: the main and spare domains,
 * the path, an outside URI, the DRM flags and the aspect ratio. setParm sends only the identifiers
 * that are present, plus flags for wired networks, trailers and package parents. onSuccess reports
 * success only when a main domain with a path, or an outside URI, is available. Otherwise, and on
 * a non-zero ResultCode or a transport failure, the callback gets a failure and code holds the
 * reason. The getters read these fields after the callback runs.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import app.device.NetworkUtils;
import app.device.NetworkUtils.NetworkType;
import app.error.PlayException;
import app.itv.core.ItvFramework;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import java.util.Map;

import cz.msebera.android.httpclient.client.HttpResponseException;
import org.json.JSONObject;

/**
 * 播放核心接口
 */
public class PlayRequest extends AbsEpgRequest {
	/**
	 * 条目ID
	 */
	private String id = null;

	/**
	 * Sid
	 */
	private String sid = null;

	/**
	 * 主域名
	 */
	private String mainDomain = null;

	/**
	 * 备用域名
	 */
	private String sencondDomain = null;

	/**
	 * 播放地址
	 */
	private String url = null;

	/**
	 * 是否为预告片 IsTrailer = true 为预告片
	 */
	private boolean isTrailer = false;

	/**
	 * 栏目ID
	 */
	private String codid = null;

	/**
	 * 外部播放地址
	 */
	private String outsiteURI = null;

	/**
	 * 该视频宽高比
	 */
	private String aspect;

	/**
	 * 组合包父级id
	 */
	private int pk = 0;

	/**
	 * HLS 协议是否使用DRM
	 */
	private boolean hlsDrm = false;

	/**
	 * MULT 协议是否使用DRM 1 drm
	 */
	private boolean multDrm = false;

	/**
	 * 播放请求
	 * 
	 * @param id
	 *            可以为空
	 * @param sid
	 *            Sid
	 * @param isTrailer
	 *            是否为预告片
	 * @param codid
	 *            栏目ID
	 */
	public PlayRequest(String id, String sid, boolean isTrailer, String codid,
			int pk) {
		this.id = id;
		this.sid = sid;
		this.isTrailer = isTrailer;
		this.codid = codid;
		this.pk = pk;
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		// pt=1 is added only when the active network type is LINECONNECTED; other network types
		// send no pt.
		NetworkType netType = NetworkUtils.getActiveNetworkType(ItvFramework.getAppContext());
		if (netType==NetworkType.LINECONNECTED) {
			params.put("pt", "1");
		}
		// sid, id and codid are each sent only when StringUtils.isEmptySequence is false for them. pk is sent only when
		// positive.
		if (!StringUtils.isEmptySequence(sid))
			params.put("sid", sid);
		if (!StringUtils.isEmptySequence(id))
			params.put("id", id);
		if (!StringUtils.isEmptySequence(codid))
			params.put("codid", codid);
		if (isTrailer) {
			params.put("type", "1");
		}
		if (pk > 0) {
			params.put("pk", String.valueOf(pk));
		}
		return params;
	}

	@Override
	public void onSuccess(JSONObject result) {
		// code is inherited; storing the ResultCode here lets getCode report it after the
		// callback.
		code = result.optInt("ResultCode");
		if (code == 0) {
			mainDomain = UrlUtils.normalizeUrl(StringUtils.nullIfLiteralNull(result
					.optString("MainDomain")));
			sencondDomain = UrlUtils.normalizeUrl(StringUtils.nullIfLiteralNull(result
					.optString("SpareDomain")));
			url = StringUtils.nullIfLiteralNull(result.optString("Path"));
			outsiteURI = StringUtils.nullIfLiteralNull(result.optString("OutsiteURI"));
			hlsDrm = result.optInt("HlsPlayDrm") == 1;
			multDrm = result.optInt("MultPlayDrm") == 1;
			// When MainDomain is missing, both domains come from the host and port of PlayURI and
			// SparePlayURI. The path is then the part of PlayURI that follows the main domain
			// text.
			if (StringUtils.isEmptySequence(mainDomain)) {
				// 主服务器为空 兼容老版本播放地址
				mainDomain = UrlUtils.normalizeUrl(UrlUtils.getHostWithPort(StringUtils.nullIfLiteralNull(result
						.optString("PlayURI"))));
				sencondDomain = UrlUtils.normalizeUrl(UrlUtils.getHostWithPort(StringUtils.nullIfLiteralNull(result
						.optString("SparePlayURI"))));
				String tmpStr = StringUtils.nullIfLiteralNull(result
						.optString("PlayURI"));
				if (!StringUtils.isEmptySequence(tmpStr) && !StringUtils.isEmptySequence(mainDomain)) {
					url = tmpStr.substring(tmpStr.indexOf(mainDomain)
							+ mainDomain.length());
				}
			}
			// A playable answer needs either a domain plus a path or an outside URI; aspect is
			// stored only in that case.
			if ((!StringUtils.isEmptySequence(mainDomain) && !StringUtils.isEmptySequence(url)) || !StringUtils.isEmptySequence(outsiteURI)) {
				this.aspect = StringUtils.nullIfLiteralNull(result.optString("Aspect"));
				getCallback().success(this);
			} else {
				// An unusable answer is reported with code 651 and a NullPointerException rather
				// than a PlayException.
				code = 651;
				getCallback().failure(this, new NullPointerException("Url is null"));
			}
		} else {
			PlayException ex = PlayException.createException(651,
					getErrorHeader(), code);
			getCallback().failure(this, ex);
		}
	}

	@Override
	public void onFailure(Throwable e, String extra) {
		// Clears url so getUrl cannot return a path from an earlier response. An HTTP status
		// replaces code, and the base class receives a PlayException built from code rather than
		// e.
		url = null;
		if(e instanceof HttpResponseException){
			code = ((HttpResponseException) e).getStatusCode();
		}
		super.onFailure(
				PlayException.createException(651,
						getErrorHeader(), code), extra);
	}

	@Override
	public String setPath() {
		return "Play";
	}

	public String getId() {
		return id;
	}

	public String getSid() {
		return sid;
	}

	public String getAspect() {
		return aspect;
	}

	/**
	 * Holds the ResultCode, 651 for an unusable answer, or the HTTP status after an HTTP failure.
	 */
	public int getCode() {
		return code;
	}

	public String getMainDomain() {
		return mainDomain;
	}

	public String getSencondDomain() {
		return sencondDomain;
	}

	public String getUrl() {
		return url;
	}

	public String getOutsiteURI() {
		return outsiteURI;
	}

	public boolean isHlsDrm() {
		return hlsDrm;
	}

	public boolean isMultDrm() {
		return multDrm;
	}

	@Override
	public void request(IRequest.RequestCallback callback) {
		super.request(callback);
		Log.i("itvapp", "play request");
	}
}
