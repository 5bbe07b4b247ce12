/*
 * Requests program authentication for a user token and collects the results in the auths map.
 * setParm sends the token together with a Triple-DES-encrypted copy made with a key from AESCoder.
 * onSuccess records whether all channels are authorized and, if not, adds one entry per program.
 * Callers read the map through getAuths after the success callback.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Log;

import app.crypto.TripleDesCrypto;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 节目鉴权请求
 */
public class ProgramAuthenticate extends AbsAaaRequest {

	
	public static final String ALL_CHANNEL_AUTH = "AllChannelAuthResult";
	
	public  String            userToken = null;
	/**
	 * Key ALL_CHANNEL_AUTH holds a Boolean; every other key is a programId mapped to the string
	 * "Result|PlayStatus|EndTimeStamp". Entries build up across replies because the map is cleared
	 * only for a null body.
	 */
	public  Map<String,Object>      auths = new HashMap<String,Object>();
	/**
	 * @Title: 构造函数
	 */
	public ProgramAuthenticate(String token) {
		userToken = token;
	}


	
	
	public Map<String, Object> getAuths() {
		return auths;
	}




	@Override
	public void onSuccess(JSONObject body) 
	{
		super.onSuccess(body);
		try 
		{
			
			if (body != null)
			{

				// A missing key reads as false, so the per-program list is then read.
				boolean allAuth = body.getBooleanValue(ALL_CHANNEL_AUTH);
				auths.put(ALL_CHANNEL_AUTH, allAuth);
				
				if(!allAuth){
					JSONArray list = body.getJSONArray("AuthResultList");
					int length = list.size();
					for (int i = 0; i < length; i++)
					{

						JSONObject jo = (JSONObject) list.get(i);
						// For example,
						// {"programId":"p1","Result":true,"PlayStatus":2,"EndTimeStamp":"t"}
						// stores "p1" mapped to "true|2|t".
						auths.put(jo.getString("programId"), jo.getBooleanValue("Result")+"|"+jo.getIntValue("PlayStatus")+"|"+jo.getString("EndTimeStamp"));
					}
				}
				
				getCallback().success(this);
			}
			else  if (!auths.isEmpty()) 
				{
					// A null body clears earlier results and calls no callback at all.
					auths.clear();
				}
			
		} 

		catch (JSONException e) 
		{

			e.printStackTrace();
		}

	}


	
	
	@Override
	public void request(IRequest.RequestCallback tCallback) {
		Log.i("itvapp", "ProgramAuthenticate request---");
		super.request(tCallback);
	}
	
	/* (non-Javadoc)
	 * @see cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest#setDomain()
	 */
	
	@Override
	public String setDomain() {
		return super.setDomain();
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> p = super.setParm();

		p.put("UserToken", userToken);

		// The same token is sent twice: in plain form and encrypted with the AAA login key.
		p.put("AuthToken", TripleDesCrypto.encryptWithKey(AESCoder.create_AAA_Login_KEY(), userToken));
		
		return p;
	}

	@Override
	public String setPath() {
		return "ProgramAuthenticate.ashx";
	}

}
