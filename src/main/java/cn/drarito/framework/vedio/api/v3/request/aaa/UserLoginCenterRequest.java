/*
 * Asks the AAA server for the list of login domains and turns the reply into LoginNode objects.
 * setParm builds a "$"-joined plain string, encrypts it with TripleDesCrypto under the key from
 * AESCoder, and sends it as token along with device and app version fields. The Action depends on
 * whether the name is the anonymous marker. onSuccess fills the nodes field, which
 * getAllLoginNodes exposes, and then reports to the callback; building the parameters also
 * overwrites ip.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;

import app.device.DeviceInfo;
import app.device.NetworkUtils;
import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;
import app.crypto.TripleDesCrypto;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserLoginCenterRequest extends AbsAaaRequest {
	
	/**
	 * One generator shared by every instance; it supplies the random first field of the token
	 * text, so two tokens for the same user differ.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Null until getUserCenterData runs, and refreshed from NetworkUtils on each setParm call.
	 */
	public  String ip  = null;
	
	public  String name;
	
	/**
	 * Stands in for a null or empty name; isAnonymous compares against it, so a caller passing the
	 * literal "ANONYMOUS" is treated as anonymous too.
	 */
	public  String ANONYMOUS = "ANONYMOUS";
	
	/**
	 * Null until the first reply with a DomainList, then reused and cleared on each later reply.
	 */
	public  List<LoginNode> nodes = null;
	
	/**
	 * For example, both "" and null give name ANONYMOUS and so the GetAAAServerByAnonymous action.
	 */
	public UserLoginCenterRequest(String name) {
		if (name != null && !"".equals(name)) {
			this.name = name;
		} else {
			this.name = ANONYMOUS;
		}
	}


	private String getSystemVersion() {
		String modelName =  DeviceInfo.getFormattedDeviceModel();
		if (StringUtils.isBlank(modelName)) {
			return Build.MODEL + "_" + Build.PRODUCT + "(" + Build.VERSION.RELEASE + ")@" + Build.BRAND;
		} else {
			return modelName + "(" + Build.VERSION.RELEASE + ")@" + Build.BRAND;
		}
	}
	
	private String getUserCenterData() {
		int radom = RANDOM.nextInt(99999999);
		ip = NetworkUtils.getLocalIp();
		String data = new StringBuffer()
			.append(radom).append("$")
			.append(ip).append("$")
			.append(name).append("$")
			.append(ItvFramework.getDeviceType()).append("$")
			.append("00").append("$")
			.append("CTC").toString();
		return data;
	}
	
	
	private boolean isAnonymous() {
		return ANONYMOUS.equals(name);
	}
	
	/**
	 * Returns the live list, not a copy; it is null if no reply has been parsed.
	 */
	public List<LoginNode> getAllLoginNodes() {
		return nodes;
	}
	
	@Override
	public void onFailure(Throwable error) {
		getCallback().failure(this, error);
	}

	@Override
	public void onSuccess(JSONObject json) {
		// A missing ErrorInfo or ErrorCode 0 means no error; a nonzero code fails unless the
		// request is anonymous and the code is "2039", the one case where parsing goes on.
		JSONObject errorInfo = json.getJSONObject("ErrorInfo");
		if (errorInfo != null && 0 != errorInfo.getIntValue("ErrorCode")) {
			String errorCode = errorInfo.getString("ErrorCode");
			if (!isAnonymous() || !"2039".equals(errorCode)) {
				getCallback().failure(this, new IllegalAccessException(errorCode));
				return ;
			}
		}
		
		// 解析返回结果
		JSONArray array = json.getJSONArray("DomainList");
		// A missing DomainList is a failure even when the error code above was tolerated.
		if (array == null) {
			getCallback().failure(this, new NullPointerException("DomainList is null"));
			return;
		} else {
			// Cleared first so a repeated reply replaces, rather than appends to, the earlier
			// nodes.
			if (nodes == null) nodes = new ArrayList<LoginNode>();
			nodes.clear();
			try {
			for (int i = 0; i < array.size(); i++) {
				LoginNode node = new LoginNode();
				node.setCurrent(((JSONObject) array.get(i)).getBooleanValue("IsCurrent"));
				node.setLoginDomainBackUp(((JSONObject) array.get(i)).getString("LoginDomainBackup"));
				node.setLoginDomainMain(((JSONObject) array.get(i)).getString("LoginDomainMain"));
				node.setRegionID(((JSONObject) array.get(i)).getString("RegionID"));
				node.setRegionName(((JSONObject) array.get(i)).getString("RegionName"));
				node.setRegionType(((JSONObject) array.get(i)).getIntValue("RegionType"));
				nodes.add(node);
			}
			} catch (JSONException e) {
				getCallback().failure(this, e);
				e.printStackTrace();
				return;
			}
		}
		// Reached only after every DomainList entry became a node.
		getCallback().success(this);
	}

	@Override
	public String setDomain() {
		// 取得域名
		return ItvFramework.getServerKey();
	}


	/**
	 * Each call draws a new random number and reads the local IP again, so the token differs per
	 * call.
	 */
	@Override
	public Map<String, String> setParm() {
		HashMap<String, String> map = new HashMap<String, String>();
		// 取得加密串
		String token = TripleDesCrypto.encryptWithKey(AESCoder.create_AAA_Login_KEY(), getUserCenterData());
		map.put("token", token);
		if (isAnonymous()) {
			map.put("Action", "GetAAAServerByAnonymous");
		} else {
			map.put("Action", "GetAAAServer");
		}
		map.put("Version", getSystemVersion());
		map.put("Appversion", ItvFramework.resolveAppVersion());
		map.put("CertVersion", ItvFramework.getAppKey());
		map.put("dt", ItvFramework.getVendorId());
		map.put("rpf", "json");
		map.put("rpef", "base64");
		return map;
	}


	/**
	 * Relative path; the host comes from setDomain.
	 */
	@Override
	public String setPath() {
		return  "GetDomain.ashx";
	}
}
