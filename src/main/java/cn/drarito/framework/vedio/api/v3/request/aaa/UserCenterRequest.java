/*
 * Calls the user-center endpoint on the client-id domain. On a good answer it writes server
 * domains, node parameters, the token key and the user's credentials into the caller's context
 * map. setParm builds the encrypted request and records the encoded query in the map, and
 * onSuccess parses the JSON reply and reports through the callback from AbsAaaRequest. The map is
 * the same object that StbLogin later authenticates with and syncs from.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import app.crypto.TripleDesCrypto;
import app.itv.core.ItvFramework;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class UserCenterRequest extends AbsAaaRequest
{
    /**
     * The plain "$"-separated string from StbLogin.getUserCenterData, encrypted in setParm.
     */
    public String data = null;
    public String systemVersion = null;
    public boolean isAnonymous = false;
    
    /**
     * Written in place and not copied, so the caller sees every change.
     */
    public Map<String,String> ctx = null;

    public UserCenterRequest(Map<String,String> mapCtx, String msg, String version, boolean isAnonymous)
    {
        this.ctx = mapCtx;
        this.data = msg;
        this.systemVersion = version;
        this.isAnonymous   = isAnonymous;
    }

    @Override
    public String setDomain() {
        return ItvFramework.getClientId();
    }
    
    @Override
    public String setPath() {
        return "HUserCenterController.ashx";
    }

    @Override
    public void onSuccess(JSONObject jo)
    {    
        final JSONObject eji = jo.getJSONObject("ErrorInfo");
        
        // Any non-zero ErrorCode fails the request with the code as the exception message, which
        // StbLogin then parses into a display code.
        if ( eji != null && eji.getIntValue("ErrorCode") != 0 ) {
            String errorCode = eji.getString("ErrorCode");
            if ( !isAnonymous || !"2039".equals(errorCode) ) {  // 匿名登陆时，不处理 2039 错误
                getCallback().failure(UserCenterRequest.this, new IllegalAccessException(errorCode));
                return ;
            }           
        }
        
        // All three sections are expected in every non-error reply, since the getString calls
        // below are made on them directly.
        final JSONObject si = jo.getJSONObject("ServerList");
        final JSONObject pi = jo.getJSONObject("ParaList");
        final JSONObject ui = jo.getJSONObject("UserAccount");
        
        // Service URLs pass through normalizeUrl; the NTP, upgrade and backup NTP entries below
        // are stored as received.
        ctx.put("cn.drarito.api.config.domain.AAA",      UrlUtils.normalizeUrl(si.getString("AAADomain")));
        ctx.put("cn.drarito.api.config.domain.EPG",       UrlUtils.normalizeUrl(si.getString("EpgDomain")));
        ctx.put("cn.drarito.api.config.domain.ADM",       UrlUtils.normalizeUrl(si.getString("AdmDomain")));
        ctx.put("cn.drarito.api.config.domain.APPSTORE",  UrlUtils.normalizeUrl(si.getString("AppStoreDomain")));
        ctx.put("cn.drarito.api.config.domain.NEWAPPSTORE",  UrlUtils.normalizeUrl(si.getString("NewAppStoreDomain")));

        ctx.put("cn.drarito.api.config.domain.REPORT",    UrlUtils.normalizeUrl(si.getString("LogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.REPORT_30", UrlUtils.normalizeUrl(si.getString("NewLogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.SELF",      UrlUtils.normalizeUrl(si.getString("SelfDomain")));
        ctx.put("cn.drarito.api.config.domain.REGISTER",  UrlUtils.normalizeUrl(si.getString("RegisterUrl")));
        ctx.put("cn.drarito.api.config.domain.LAUNCHER",  UrlUtils.normalizeUrl(si.getString("LauncherUrl")));
        
        ctx.put("cn.drarito.api.config.domain.NTP", 		si.getString("NtpDomain"));    		       
        ctx.put("cn.drarito.api.config.domain.UPGRADE",  	si.getString("UpdateUrl"));    			           
        ctx.put("cn.drarito.api.config.domain.NTPBACKUP", si.getString("NTPDomainBackup"));       
        
        ctx.put("cn.drarito.api.config.parm.TIMEZONE", StringUtils.nullIfLiteralNull(pi.getString("Timezone")));                          // 时区
        ctx.put("cn.drarito.api.config.parm.TIMEZONE_ID", StringUtils.nullIfLiteralNull(pi.getString("TimezoneId")));                     // 时区ID
       
        ctx.put("cn.drarito.api.config.parm.NODE_ID",      StringUtils.nullIfLiteralNull(pi.getString("NodeId")));
        ctx.put("cn.drarito.api.config.parm.LOGO_URL",     StringUtils.nullIfLiteralNull(si.getString("NodeLogo")));
        
        ctx.put("cn.drarito.api.config.parm.CLIENT_IP",    StringUtils.nullIfLiteralNull(jo.getString("ClientIp")));             // IP
        ctx.put("cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL",   StringUtils.nullIfLiteralNull(ui.getString("OpenMobileRemoteControl")));   // 是否支持手机遥控器
        
        // The ParaList TimeSpan value is stored as the token key that StbLogin passes to
        // AuthenticateRequest.
        ctx.put("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY",  StringUtils.nullIfLiteralNull(pi.getString("TimeSpan")));
        ctx.put("cn.drarito.api.config.auth.CHECK_KEY",        StringUtils.nullIfLiteralNull(jo.getString("CheckKey")));
        
        ctx.put("cn.drarito.api.config.auth.USER_LEVEL",       StringUtils.nullIfLiteralNull(ui.getString("UserLevel")));
        ctx.put("cn.drarito.api.config.auth.USER_TYPE",        StringUtils.nullIfLiteralNull(ui.getString("UserType")));
        
        ctx.put("cn.drarito.api.config.auth.CITY_ID",          StringUtils.nullIfLiteralNull(ui.getString("CityId"))); 
        
        // parseBoolean gives "true" only for a case-insensitive "true"; any other value, including
        // a missing one, is stored as "false".
        ctx.put("cn.drarito.api.config.auth.OPEN_BUFFERREPORT",    String.valueOf(Boolean.parseBoolean(ui.getString("OpenBufferReport"))));
        
        // With no local user id the server account is adopted. The server password is decrypted
        // only if none is stored, and the id is taken only if the server sent a non-blank one.
        if ( StringUtils.isBlank(ctx.get("cn.drarito.api.config.auth.USER_ID")) ) {
            String userPwd = ui.getString("Pwd");
            if ( !StringUtils.isBlank(userPwd) && StringUtils.isBlank(ctx.get("cn.drarito.api.config.auth.USER_PWD")) ) {
                String _tmpKey = AESCoder.create_AAA_Login_KEY();
                ctx.put("cn.drarito.api.config.auth.USER_PWD", TripleDesCrypto.decryptWithKey(_tmpKey, userPwd));              
            }
            
            if ( !StringUtils.isBlank(ui.getString("UserId")) )
                ctx.put("cn.drarito.api.config.auth.USER_ID",      StringUtils.nullIfLiteralNull(ui.getString("UserId")));
            
        } else {
            // A stored id that differs from the server's, compared case-sensitively, is replaced
            // by the server's.
            if ( !ctx.get("cn.drarito.api.config.auth.USER_ID").equals(ui.getString("UserId")) )        
                ctx.put("cn.drarito.api.config.auth.USER_ID",  StringUtils.nullIfLiteralNull(ui.getString("UserId")));           
        }
        
        // Success is reported only after every field is in the map.
        getCallback().success(UserCenterRequest.this);
    }
    
    @Override
    public Map<String,String> setParm() { 
        // Starts from the base parameters of AbsAaaRequest.
        Map<String, String> parm = super.setParm();
        String _tmpKey = AESCoder.create_AAA_Login_KEY();
        // The same login key decrypts the Pwd field in onSuccess.
        parm.put("token",   TripleDesCrypto.encryptWithKey(_tmpKey, data));
        parm.put("version", systemVersion);        
        parm.put("AppVersion",  ItvFramework.resolveAppVersion());
        
        // Recorded before Action is added, so the saved string holds every parameter except
        // Action; the "?" that encodeUrl puts in front is removed.
        ctx.put("cn.drarito.api.config.auth.STBSELF_DATA", encodeUrl("", parm).replace("?", ""));
        
        if (isAnonymous)
            parm.put("Action", "GetAAAServerByAnonymous");
        else
            parm.put("Action", "GetAAAServer");
        
        return parm;
    }

}
