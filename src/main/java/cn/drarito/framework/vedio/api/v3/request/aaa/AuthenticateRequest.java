package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.adverts.net.StringUtils;
import app.crypto.TripleDesCrypto;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 用户认证: logs the user in at the AAA and puts the user token into the login context, or, with
 * setLogout, logs an old token out. The AAA domain is read from the login context, since
 * ItvContext is filled only after the whole login.
 */
public class AuthenticateRequest extends AbsAaaRequest
{
    public Map<String,String> ctx = null;
    public String encryToken = null;
    public String userId = null;
    public String userPwd = null;
    public String logoutToken = null;

    public AuthenticateRequest(Map<String,String> ctx, String encryToken, String userId, String userPwd)
    {
        this.ctx = ctx;
        this.encryToken = encryToken;
        this.userId = userId;
        this.userPwd = userPwd;
    }

    public void setLogout(String token) {
        this.logoutToken = token;
    }

    @Override
    public String setDomain() {
        return ctx.get("cn.drarito.api.config.domain.AAA");
    }

    @Override
    public String setPath() {
        return "HAuthenticate.ashx";
    }

    @Override
    public void onSuccess(JSONObject jo)
    {
        JSONObject eji = jo.getJSONObject("ErrorInfo");
        if ( eji != null && eji.getIntValue("ErrorCode") != 0 ) {
            getCallback().failure(this, new IllegalAccessException(eji.getString("ErrorCode")));
            return ;
        }
        if ( logoutToken == null ) {
            ctx.put("cn.drarito.api.config.auth.USER_TOKEN", StringUtils.nullIfLiteralNull(jo.getString("UserToken")));
            ctx.put("cn.drarito.api.config.auth.USER_TOKEN_SECONDS", String.valueOf(jo.getIntValue("TokenExpiredSeconds")));
        }
        getCallback().success(this);
    }

    @Override
    public Map<String,String> setParm()
    {
        Map<String, String> parm = super.setParm();
        String _tmpKey = AESCoder.create_AAA_Login_KEY();
        parm.put("UserID", userId);
        parm.put("EncryToken", encryToken);
        if ( logoutToken == null ) {
            parm.put("Action", "Login");
            parm.put("Pwd", TripleDesCrypto.encryptWithKey(_tmpKey, userPwd));
        } else {
            parm.put("Action", "Logout");
            parm.put("UserToken", logoutToken);
        }
        return parm;
    }
}
