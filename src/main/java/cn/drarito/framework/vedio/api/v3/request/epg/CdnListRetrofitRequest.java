/*
 * Reads the CDN list reply. A nonzero ResultCode fails with the code as the message. Otherwise it
 * stores MainCDN and reduces each non-blank CDNList entry to host and port through UrlUtils.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * CDN列表
 * 
 * 注：废弃
 */
@Deprecated
public class CdnListRetrofitRequest extends AbsEpgRetrofitRequest {


	public List<String> cdnList = new ArrayList<String>();
	public String mainCdn = null;
	
	@Override
	public String setPath() {
		return "CDNList";
	}

	@Override
	public void onSuccess(JSONObject json) {
		int code = json.getIntValue("ResultCode");
		
		if (0 != code) {
			getCallback().failure(this, new IllegalAccessException(String.valueOf(code)));
			return ;
		}
		
		mainCdn = json.getString("MainCDN");
		// Cleared so a repeated reply replaces the earlier hosts.
		cdnList.clear();
		JSONArray array = json.getJSONArray("CDNList");
		// A missing CDNList leaves array null; the resulting exception is caught here and reported
		// as failure, with mainCdn already set.
		try {
		for (int i = 0; i < array.size(); i++) {
			String cdn = array.getString(i);
			// Blank entries are skipped, so the list can be shorter than the array.
			if (!StringUtils.isBlank(cdn)) {
				cdnList.add(UrlUtils.getHostWithPort(cdn));
			}
		}
		} catch (Exception e) {
			getCallback().failure(this, e);
			return ;
		}
		getCallback().success(this);
	}

	public List<String> getCdnList() {
		return cdnList;
	}

	public String getMainCdn() {
		return mainCdn;
	}

}
