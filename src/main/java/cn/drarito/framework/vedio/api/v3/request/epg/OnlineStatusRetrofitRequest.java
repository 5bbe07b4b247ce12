/*
 * Reports playback network statistics from an OnlineStatusBean to the "onlineStatus" path on the
 * report domain. setParm copies the bean's speeds, timings and loss figures into parameters.
 * onSuccess only checks ResultCode and turns a nonzero code into a PlayException failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Random;

public class OnlineStatusRetrofitRequest extends AbsEpgRetrofitRequest {

	public OnlineStatusBean onlineStatusBean;
	/**
	 * There is one generator per request object, and its next value goes out as the random
	 * parameter, so each report carries a different value.
	 */
	public Random random = new Random();

	public OnlineStatusRetrofitRequest(OnlineStatusBean bean) {
		onlineStatusBean = bean;
	}

	@Override
	public String setPath() {
		return "onlineStatus";
	}

	@Override
	public String setDomain() {
		return ItvContext.getReportDomain();
	}

	@Override
	public void onSuccess(JSONObject json) {
		int code = json.getIntValue("ResultCode");
		if (code != 0) {
			PlayException se = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, se);
			return;
		}
		getCallback().success(this);
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		// With no bean, only the base parameters are sent.
		if (null != onlineStatusBean) {

			//下载流量仅在ps为0时上报
			if(onlineStatusBean.getPs() == 0){
				params.put("ds", String.valueOf(onlineStatusBean.getDs()));
			}

			params.put("us", String.valueOf(onlineStatusBean.getUs()));
			params.put("mins", String.valueOf(onlineStatusBean.getMinSpeed()));
			params.put("maxs", String.valueOf(onlineStatusBean.getMaxSpeed()));
			params.put("domain", onlineStatusBean.getDomain());
			params.put("st", onlineStatusBean.getSt());
			params.put("ps", String.valueOf(onlineStatusBean.getPs()));
			params.put("random", String.valueOf(random.nextInt()));
			params.put("pid", onlineStatusBean.getPid());
			params.put("rate", String.valueOf(onlineStatusBean.getRate()));
			params.put("lr", onlineStatusBean.getLr());
			params.put("maxlr", onlineStatusBean.getMaxlr());
			params.put("avglr", onlineStatusBean.getAvglr());
			// getDmult is turned into text by string concatenation rather than String.valueOf.
			params.put("dmult", "" + onlineStatusBean.getDmult());

			// scnid is sent only for positive scene ids, so 0 or a negative value leaves it out.
			if(onlineStatusBean.getSceneId() > 0) {
				params.put("scnid", String.valueOf(onlineStatusBean.getSceneId()));
			}
			
			// Connect, first-byte and DNS times go under the single-letter keys C, F and D.
			params.put("C", String.valueOf(onlineStatusBean.getConnectTime()));
			params.put("F", String.valueOf(onlineStatusBean.getFirstByteTime()));
			params.put("D", String.valueOf(onlineStatusBean.getDnsTime()));
		}

		return params;
	}
}
