/*
 * Reads the CDN list from the "CDNList" EPG path. onSuccess stores MainCDN, then rebuilds cdnList
 * from the CDNList array, skipping blank entries and reducing each one to host and port with
 * UrlUtils.getHostWithPort.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class CdnListRequest extends AbsEpgRequest {

	private List<String> cdnList= new ArrayList<String>();
	private String mainCdn=null;
	
	public CdnListRequest() {
		super();
	}

	@Override
	public void onSuccess(JSONObject response) {
		
		int resultCode = response.optInt("ResultCode");
		if(resultCode!=0){
			getCallback().failure(this,new IllegalAccessException(String.valueOf(resultCode)));
			return ;
		}
		// MainCDN is stored and cdnList cleared before the array is parsed. If CDNList is missing
		// (the null entity throws on length) or anything in the loop throws, the failure leaves
		// mainCdn updated and cdnList partial or empty.
		this.mainCdn=response.optString("MainCDN");
		cdnList.clear();
		JSONArray entity = response.optJSONArray("CDNList");
				try{
					for (int i = 0; i < entity.length(); ++i) {
						String host = entity.getString(i);
						if(!StringUtils.isBlank(host)){
							host = UrlUtils.getHostWithPort(host);
							cdnList.add(host);
						}
					}
				}catch(Exception ex){
					getCallback().failure(this,ex);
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

	@Override
	public String setPath() {
		return "CDNList";
	}

}
