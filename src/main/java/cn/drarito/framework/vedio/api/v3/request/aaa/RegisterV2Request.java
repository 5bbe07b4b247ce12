/*
 * Registers a user account on a background thread. The constructor encrypts the password with
 * Triple DES, stores the other fields and starts the thread at once. run posts a URL-encoded form
 * with an MD5 AuthToken, the client id and a JSON Data field built by buildJson. The response body
 * is read on HTTP 200 but not kept, and errors are only printed, so callers get no result back.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.crypto.Md5Util;
import app.crypto.TripleDesCrypto;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterV2Request extends Thread {
	
	public String userName;

	public String password;

	public String mobileNumber;

	public String IdCard;

	public String clientId;

	public HttpClient httpClient;

	/**
	 * Triple-DES key applied to the password in the constructor.
	 */
	public static final String key = "YOUR_ENCRYPTION_KEY_HERE";

	/**
	 * Appended to URL before MD5 hashing to form AuthToken.
	 */
	public static final String KEY   = "YOUR_AUTH_SALT";
	
	public static final String URL = "http://register.example:86/RegisterV2.ashx";
	
	public RegisterV2Request(String userName,String password,String mobileNumber,String IdCard,String clientId) {
		
		this.userName = userName;
		this.password = TripleDesCrypto.encryptWithKey(key, password);
		this.mobileNumber = mobileNumber;
		this.IdCard = IdCard;
		this.clientId = clientId;
		// run can begin as soon as this returns, so every field is assigned first; calling start
		// again on the same object throws IllegalThreadStateException.
		this.start();
		
	}
	
	private String buildJson() {
		
		JSONObject json = new JSONObject();
		JSONObject pers = new JSONObject();
		
		try {
			pers.put("UserName", userName);
			// The user name is sent both as UserName and as Email.
			pers.put("Email", userName);
			pers.put("PWD", password);
			pers.put("Telephone", mobileNumber);
			pers.put("DevId", IdCard);
			
			// The registration source is always sent as 1.
			json.put("RegisterSource", 1);
			json.put("PerSonalInfo", pers);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return  json.toString();
	}

	@Override
	public void run() {
		
		try {
			this.httpClient = new DefaultHttpClient();
			HttpPost equest = new HttpPost(URL);
			// 设置内容类型
			equest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			equest.setHeader("ClientID", this.clientId);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			
			// Depends only on the constant URL and KEY, so every request carries the same token.
			BasicNameValuePair authToken = new BasicNameValuePair("AuthToken", Md5Util.md5(this.URL + KEY));
			BasicNameValuePair clientIdA = new BasicNameValuePair("ClientID", clientId);
			BasicNameValuePair data = new BasicNameValuePair("Data",  buildJson().toString() );
			
			params.add(authToken);
			params.add(clientIdA);
			params.add(data);
			
			// 添加请求实体
			equest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = this.httpClient.execute(equest);
			if (response.getStatusLine().getStatusCode() == 200) 
			{
				// The body is consumed and discarded, so a server-side refusal that still returns
				// 200 goes unnoticed.
				EntityUtils.toString(response.getEntity());
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		
	}
	
	

}
