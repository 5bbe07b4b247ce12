package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.crypto.Md5Util;
import app.crypto.TripleDesCrypto;

import e.a.a.a.b1.u.t;
import e.a.a.a.d1.n;
import e.a.a.a.i1.g_2;
import e.a.a.a.u0.f_2;
import e.a.a.a.u0.j_2;
import e.a.a.a.u0.w.i_2;
import e.a.a.a.u0.x.l;
import e.a.a.a.y;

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

	public j_2 httpClient;

	public static final String key = "YOUR_ENCRYPTION_KEY_HERE";

	public static final String KEY   = "YOUR_AUTH_SALT";
	
	public static final String URL = "http://register.example:86/RegisterV2.ashx";
	
	public RegisterV2Request(String userName,String password,String mobileNumber,String IdCard,String clientId) {
		
		this.userName = userName;
		this.password = TripleDesCrypto.encryptWithKey(key, password);
		this.mobileNumber = mobileNumber;
		this.IdCard = IdCard;
		this.clientId = clientId;
		this.start();
		
	}
	
	private String buildJson() {
		
		JSONObject json = new JSONObject();
		JSONObject pers = new JSONObject();
		
		try {
			pers.put("UserName", userName);
			pers.put("Email", userName);
			pers.put("PWD", password);
			pers.put("Telephone", mobileNumber);
			pers.put("DevId", IdCard);
			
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
			this.httpClient = new t();
			l equest = new l(URL);
			// 设置内容类型
			equest.S0("Content-Type", "application/x-www-form-urlencoded");
			equest.S0("ClientID", this.clientId);
			List<n> params = new ArrayList<n>();
			
			n authToken = new n("AuthToken", Md5Util.md5(this.URL + KEY));
			n clientIdA =new n("ClientID", clientId);
			n data = new n("Data",  buildJson().toString() );
			
			params.add(authToken);
			params.add(clientIdA);
			params.add(data);
			
			// 添加请求实体
			equest.v(new i_2(params, "UTF-8"));
			y response = this.httpClient.i(equest);
			if (response.e1().getStatusCode() == 200) 
			{
				g_2.f(response.q());
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (f_2 e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		
	}
	
	

}
