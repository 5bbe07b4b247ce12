/*
 * Fetches the subtitle list for one id. A nonzero ResultCode ends in a 651 PlayException failure;
 * otherwise SubtitleList is parsed with SubtitleInfo.createFromJson and success is reported.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubtitleRequest extends AbsEpgRequest {
	
	private String id = null;
	
	private List<SubtitleInfo> subtitleList = null;
	
	/**
	 * id is stored before the blank check, and a blank id throws NullPointerException.
	 */
	public SubtitleRequest(String id) {
		this.id = id;
		if (StringUtils.isBlank(id))
			throw new NullPointerException();
	}
	
	public List<SubtitleInfo> getList() {
		return subtitleList;
	}
	
	@Override
	public Map<String, String> setParm() {
		Map<String, String> parm = super.setParm();
		parm.put("id", id);
		return parm;
	}
	
	@Override
	public void onSuccess(JSONObject data) {
		int code = data.optInt("ResultCode");
		if (code == 0) { 
		} else {
			PlayException exception = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, exception);
			return;
		}
		try {
			// Any exception while reading or parsing, such as a missing SubtitleList, leaves
			// subtitleList null but still reports success.
			subtitleList = SubtitleInfo.createFromJson(data.getJSONArray("SubtitleList"));
		} catch (Exception e) {
			subtitleList = null;
		}
		getCallback().success(this);		
	}
	
	@Override
	public String setPath() {
		return "Subtitle";
	}
}
