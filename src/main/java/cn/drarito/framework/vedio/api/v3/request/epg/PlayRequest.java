package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.base.b.g;
import cn.drarito.framework.base.f.a;
import cn.drarito.framework.base.f.b;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.b_2;

import java.util.Map;

import org.apache.http.client.HttpResponseException;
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
		g.a netType = g.h(b_2.w());
		// pt=1 is added only when the network type is LINECONNECTED.
		if (netType==g.a.LINECONNECTED) {
			params.put("pt", "1");
		}
		// sid, id and codid are each sent only when a.a is false for them. pk is sent only when
		// positive.
		if (!a.a(sid))
			params.put("sid", sid);
		if (!a.a(id))
			params.put("id", id);
		if (!a.a(codid))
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
		code = result.optInt("ResultCode");
		if (code == 0) {
			mainDomain = b.a(a.d(result
					.optString("MainDomain")));
			sencondDomain = b.a(a.d(result
					.optString("SpareDomain")));
			url = a.d(result.optString("Path"));
			outsiteURI = a.d(result.optString("OutsiteURI"));
			hlsDrm = result.optInt("HlsPlayDrm") == 1;
			multDrm = result.optInt("MultPlayDrm") == 1;
			if (a.a(mainDomain)) {
				// 主服务器为空 兼容老版本播放地址
				mainDomain = b.a(b.d(a.d(result
						.optString("PlayURI"))));
				sencondDomain = b.a(b.d(a.d(result
						.optString("SparePlayURI"))));
				String tmpStr = a.d(result
						.optString("PlayURI"));
				if (!a.a(tmpStr) && !a.a(mainDomain)) {
					url = tmpStr.substring(tmpStr.indexOf(mainDomain)
							+ mainDomain.length());
				}
			}
			// Success needs either a domain plus a path or an OutsiteURI. Otherwise code becomes
			// 651 and the failure carries a NullPointerException. Aspect is read only on success.
			if ((!a.a(mainDomain) && !a.a(url)) || !a.a(outsiteURI)) {
				this.aspect = a.d(result.optString("Aspect"));
				getCallback().success(this);
			} else {
				code = 651;
				getCallback().failure(this, new NullPointerException("Url is null"));
			}
		} else {
			cn.drarito.framework.vedio.b.a ex = cn.drarito.framework.vedio.b.a.createException(651,
					getErrorHeader(), code);
			getCallback().failure(this, ex);
		}
	}

	@Override
	public void onFailure(Throwable e, String extra) {
		// url is cleared. code takes the HTTP status when one is available, else keeps its last
		// value, and is wrapped in a 651 exception.
		url = null;
		if(e instanceof HttpResponseException){
			code = ((HttpResponseException) e).getStatusCode();
		}
		super.onFailure(
				cn.drarito.framework.vedio.b.a.createException(651,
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
		// The log line runs after the request has been handed to the base class.
		Log.i("itvapp", "play request");
	}
}
