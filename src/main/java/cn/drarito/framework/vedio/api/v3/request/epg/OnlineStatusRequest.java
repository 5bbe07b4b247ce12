/*
 * Reports the client's online status metrics to the report domain under the onlineStatus path.
 * setParm copies fields of the given OnlineStatusBean into query parameters. onSuccess maps a
 * non-zero ResultCode to a PlayException for the callback and otherwise calls success.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Online 数据上报到EPG
 */
public class OnlineStatusRequest extends AbsEpgRequest {
	private OnlineStatusBean onlineStatusBean;

	/**
	 * Supplies a new random parameter on each setParm call, so repeated reports differ in their
	 * query string.
	 */
	private Random random = new Random();

	public OnlineStatusRequest(OnlineStatusBean onlineStatusBean) {
		this.onlineStatusBean = onlineStatusBean;
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> map = super.setParm();
		// With a null bean only the base parameters are sent.
		if (null != onlineStatusBean) {
			// ds is sent only when ps is 0; for any other ps value it is left out, while ps itself
			// is always sent.
			if (onlineStatusBean.getPs() == 0) {
				map.put("ds", String.valueOf(onlineStatusBean.getDs()));
			}
			map.put("us", String.valueOf(onlineStatusBean.getUs()));
			map.put("mins", String.valueOf(onlineStatusBean.getMinSpeed()));
			map.put("maxs", String.valueOf(onlineStatusBean.getMaxSpeed()));
			map.put("domain", onlineStatusBean.getDomain());
			map.put("st", onlineStatusBean.getSt());
			map.put("ps", String.valueOf(onlineStatusBean.getPs()));
			map.put("random", String.valueOf(random.nextInt()));
			map.put("pid", onlineStatusBean.getPid());
			map.put("rate", String.valueOf(onlineStatusBean.getRate()));
			map.put("lr", onlineStatusBean.getLr());
			map.put("maxlr", onlineStatusBean.getMaxlr());
			map.put("avglr", onlineStatusBean.getAvglr());
			map.put("dmult", "" + onlineStatusBean.getDmult());

			// scnid is sent only for a positive scene id.
			if (onlineStatusBean.getSceneId() > 0) {
				map.put("scnid", String.valueOf(onlineStatusBean.getSceneId()));
			}
			// C, F and D carry the connect, first-byte and DNS times from the bean.
			map.put("C", String.valueOf(onlineStatusBean.getConnectTime()));
			map.put("F", String.valueOf(onlineStatusBean.getFirstByteTime()));
			map.put("D", String.valueOf(onlineStatusBean.getDnsTime()));
		}
		return map;
	}

	@Override
	public void onSuccess(JSONObject result) {
		int code = result.optInt("ResultCode");
		if (code != 0) {
			PlayException ex = PlayException.createException(651,
					getErrorHeader(), code);
			getCallback().failure(this, ex);
		} else {
			getCallback().success(this);
		}

	}

	@Override
	public String setDomain() {
		return ItvContext.getReportDomain();
	}

	@Override
	public String setPath() {
		return "onlineStatus";
	}

}
