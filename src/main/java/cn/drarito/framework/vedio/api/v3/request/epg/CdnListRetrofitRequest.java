package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import d.a.a.b_2;
import d.a.a.e_2;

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
	public void onSuccess(e_2 json) {
		int code = json.L0("ResultCode");
		
		// A nonzero ResultCode fails with the code as the exception message.
		if (0 != code) {
			getCallback().failure(this, new IllegalAccessException(String.valueOf(code)));
			return ;
		}
		
		mainCdn = json.V0("MainCDN");
		// Cleared before refilling, so only this response's hosts remain.
		cdnList.clear();
		b_2 array = json.N0("CDNList");
		try {
		for (int i = 0; i < array.size(); i++) {
			String cdn = array.c1(i);
			// Blank entries are skipped. Others are reduced to host and port.
			if (!StringUtils.isBlank(cdn)) {
				cdnList.add(UrlUtils.getHostWithPort(cdn));
			}
		}
		} catch (Exception e) {
			getCallback().failure(this, e);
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
