package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;
import app.crypto.TripleDesCrypto;
import app.common.core.runtime.AppFramework;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import d.a.a.e_2;

import java.util.Map;

public class UserCenterRequest extends AbsAaaRequest
{
    public String data = null;
    public String systemVersion = null;
    public boolean isAnonymous = false;
    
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
        return AppFramework.getClientId();
    }
    
    @Override
    public String setPath() {
        return "HUserCenterController.ashx";
    }

    @Override
    public void onSuccess(e_2 jo)
    {    
        final e_2 eji = jo.O0("ErrorInfo");
        
        if ( eji != null && eji.L0("ErrorCode") != 0 ) {
            String errorCode = eji.V0("ErrorCode");
            if ( !isAnonymous || !"2039".equals(errorCode) ) {  // 匿名登陆时，不处理 2039 错误
                getCallback().failure(UserCenterRequest.this, new IllegalAccessException(errorCode));
                return ;
            }           
        }
        
        final e_2 si = jo.O0("ServerList");
        final e_2 pi = jo.O0("ParaList");
        final e_2 ui = jo.O0("UserAccount");
        
        ctx.put("cn.drarito.api.config.domain.AAA",      UrlUtils.normalizeUrl(si.V0("AAADomain")));
        ctx.put("cn.drarito.api.config.domain.EPG",       UrlUtils.normalizeUrl(si.V0("EpgDomain")));
        ctx.put("cn.drarito.api.config.domain.ADM",       UrlUtils.normalizeUrl(si.V0("AdmDomain")));
        ctx.put("cn.drarito.api.config.domain.APPSTORE",  UrlUtils.normalizeUrl(si.V0("AppStoreDomain")));
        ctx.put("cn.drarito.api.config.domain.NEWAPPSTORE",  UrlUtils.normalizeUrl(si.V0("NewAppStoreDomain")));

        ctx.put("cn.drarito.api.config.domain.REPORT",    UrlUtils.normalizeUrl(si.V0("LogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.REPORT_30", UrlUtils.normalizeUrl(si.V0("NewLogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.SELF",      UrlUtils.normalizeUrl(si.V0("SelfDomain")));
        ctx.put("cn.drarito.api.config.domain.REGISTER",  UrlUtils.normalizeUrl(si.V0("RegisterUrl")));
        ctx.put("cn.drarito.api.config.domain.LAUNCHER",  UrlUtils.normalizeUrl(si.V0("LauncherUrl")));
        
        ctx.put("cn.drarito.api.config.domain.NTP", 		si.V0("NtpDomain"));    		       
        ctx.put("cn.drarito.api.config.domain.UPGRADE",  	si.V0("UpdateUrl"));    			           
        ctx.put("cn.drarito.api.config.domain.NTPBACKUP", si.V0("NTPDomainBackup"));       
        
        ctx.put("cn.drarito.api.config.parm.TIMEZONE", StringUtils.nullIfLiteralNull(pi.V0("Timezone")));                          // 时区
        ctx.put("cn.drarito.api.config.parm.TIMEZONE_ID", StringUtils.nullIfLiteralNull(pi.V0("TimezoneId")));                     // 时区ID
       
        ctx.put("cn.drarito.api.config.parm.NODE_ID",      StringUtils.nullIfLiteralNull(pi.V0("NodeId")));
        ctx.put("cn.drarito.api.config.parm.LOGO_URL",     StringUtils.nullIfLiteralNull(si.V0("NodeLogo")));
        
        ctx.put("cn.drarito.api.config.parm.CLIENT_IP",    StringUtils.nullIfLiteralNull(jo.V0("ClientIp")));             // IP
        ctx.put("cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL",   StringUtils.nullIfLiteralNull(ui.V0("OpenMobileRemoteControl")));   // 是否支持手机遥控器
        
        ctx.put("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY",  StringUtils.nullIfLiteralNull(pi.V0("TimeSpan")));
        ctx.put("cn.drarito.api.config.auth.CHECK_KEY",        StringUtils.nullIfLiteralNull(jo.V0("CheckKey")));
        
        ctx.put("cn.drarito.api.config.auth.USER_LEVEL",       StringUtils.nullIfLiteralNull(ui.V0("UserLevel")));
        ctx.put("cn.drarito.api.config.auth.USER_TYPE",        StringUtils.nullIfLiteralNull(ui.V0("UserType")));
        
        ctx.put("cn.drarito.api.config.auth.CITY_ID",          StringUtils.nullIfLiteralNull(ui.V0("CityId"))); 
        
        ctx.put("cn.drarito.api.config.auth.OPEN_BUFFERREPORT",    String.valueOf(Boolean.parseBoolean(ui.V0("OpenBufferReport"))));
        
        if ( StringUtils.isBlank(ctx.get("cn.drarito.api.config.auth.USER_ID")) ) {
            String userPwd = ui.V0("Pwd");
            if ( !StringUtils.isBlank(userPwd) && StringUtils.isBlank(ctx.get("cn.drarito.api.config.auth.USER_PWD")) ) {
                String _tmpKey = AESCoder.create_AAA_Login_KEY();
                ctx.put("cn.drarito.api.config.auth.USER_PWD", TripleDesCrypto.decryptWithKey(_tmpKey, userPwd));              
            }
            
            if ( !StringUtils.isBlank(ui.V0("UserId")) )
                ctx.put("cn.drarito.api.config.auth.USER_ID",      StringUtils.nullIfLiteralNull(ui.V0("UserId")));
            
        } else {
            if ( !ctx.get("cn.drarito.api.config.auth.USER_ID").equals(ui.V0("UserId")) )        
                ctx.put("cn.drarito.api.config.auth.USER_ID",  StringUtils.nullIfLiteralNull(ui.V0("UserId")));           
        }
        
        getCallback().success(UserCenterRequest.this);
    }
    
    @Override
    public Map<String,String> setParm() { 
        Map<String, String> parm = super.setParm();
        String _tmpKey = AESCoder.create_AAA_Login_KEY();
        parm.put("token",   TripleDesCrypto.encryptWithKey(_tmpKey, data));
        parm.put("version", systemVersion);        
        parm.put("AppVersion",  AppFramework.resolveAppVersion());
        
        ctx.put("cn.drarito.api.config.auth.STBSELF_DATA", encodeUrl("", parm).replace("?", ""));
        
        if (isAnonymous)
            parm.put("Action", "GetAAAServerByAnonymous");
        else
            parm.put("Action", "GetAAAServer");
        
        return parm;
    }

}
