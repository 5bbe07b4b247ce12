/*
 * Runs a set-top-box login as a chain of asynchronous requests that all read and fill one shared
 * map, mCtx. request checks the client id and starts the user-center call. On success that call
 * may log out oldToken, then authenticates or builds a local anonymous token, then loads the EPG
 * configuration. Only EPG success reaches loginSuccess, which copies mCtx into ItvContext and
 * notifies both the per-request and the static callback. Any failure along the way is mapped to a
 * display code and sent to loginFailure, and each stage appends a start and an end entry to mLog.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;
import android.util.Log;

import app.base.DebugMode;
import app.adverts.net.StringUtils;
import app.device.DeviceInfo;
import app.device.NetworkUtils;
import app.error.PlayException;
import app.itv.core.ItvFramework;
import app.storage.FileUtils;
import app.time.DateFormats;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.EpgConfigRetrofitRequest;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StbLogin implements IRequest
{
    /**
     * Task names written into the "task" field of mLog entries.
     */
    public static final String TASK_AUTH        = "Auth";
    public static final String TASK_EPG         = "EPG";
    public static final String TASK_USERCENTER  = "UserCenter";
    public static final String ANONYMOUS        = "ANONYMOUS";
    
    /**
     * Log of login stages, one JSON object per start or end of a task, in call order; getLog
     * returns this same array.
     */
    public JSONArray mLog = new JSONArray();
    /**
     * Shared by reference with every sub-request, which write server domains, parameters and
     * credentials into it; it is copied into ItvContext only on success.
     */
    public Map<String, String> mCtx = new HashMap<String, String>();   
    /**
     * When false, set by noSyncContext, neither success nor failure touches ItvContext or
     * CacheManager, but the callbacks still run.
     */
    public boolean isSyncContext = true;
    
    /**
     * Static, so a listener set here hears about every StbLogin instance, after that instance's
     * own callback.
     */
    public static IRequest.RequestCallback staticCallback;
    public static final void setStaticCallback(RequestCallback c) {
        staticCallback = c;
    }
    
    /**
     * When non-blank at the end of the user-center step, a logout for this token is sent before
     * authenticating.
     */
    public String oldToken;
     
    /**
     * Step 0 is logged as "start" and any other value as "end"; e adds its class name and message.
     * A JSONException drops the entry silently, so mLog can lack a step.
     */
    private void addLog(boolean ok, int step, String task, Throwable e)
    {
        try {
            JSONObject jo = new JSONObject();
            jo.put("ok", ok ? 1 : 0);
            jo.put("step", step == 0 ? "start" : "end");
            jo.put("time", DateFormats.dashDateTimeFormat().format(ServerTime.getDate()));
            jo.put("task", task);
            
            if ( e != null ) {
                jo.put("exception", e.getClass().getName());
                jo.put("exception.message", e.getMessage());
            }
            
            if ( DebugMode.isDebug() ) {
                Log.i(StbLogin.class.getSimpleName(), "Login " + jo);
            }
            
            mLog.put(jo);
        } catch (JSONException e1) {
        }
    }
    
    public Map<String,String> getCtx() {
        return mCtx;
    }
    
    public JSONArray getLog() {
        return mLog;
    }
    
    /**
     * Read once in requestUserCenter; it picks the anonymous Action in UserCenterRequest and lets
     * that request accept error 2039.
     */
    public boolean isAnonymous() {
        return false; // false: 普通用户登陆，true: 匿名用户登陆
    }    
    
    /**
     * Sent as the "version" parameter of the user-center call.
     */
    public String getSystemVersion()
    {
        String version;
        
        Properties p = FileUtils.loadStbConfig();
        // The config-file model is used only when the config loads and the app is not in
        // set-top-box mode; otherwise the formatted device model is used, with Build fields as the
        // fallback.
        if ( p != null && !ItvFramework.isStbMode() ) {
            version = (String)p.get("device_model") + "@" + android.os.Build.BRAND;
        }else {        
            version = DeviceInfo.getFormattedDeviceModel();
            if ( StringUtils.isBlank(version) ) {
                version = Build.MODEL + "_" + Build.PRODUCT + "(" + Build.VERSION.RELEASE + ")@" + android.os.Build.BRAND;
            } else {
                // For example model "X1", release "9" and brand "B" give "X1(9)@B".
                version += "(" + Build.VERSION.RELEASE + ")@" +  android.os.Build.BRAND;
            }
        }
        
        return version;
    }
    
    /**
     * Builds six "$"-separated fields that UserCenterRequest encrypts into its "token" parameter.
     */
    public String getUserCenterData()
    {
        StringBuffer body = new StringBuffer();
        // The cast truncates, so the leading number lies in the range 0 to 99,999,998.
        body.append((int) (Math.random() * 9.9999999E07));
        body.append("$");
        body.append( ItvFramework.getAppId());
        body.append("$");
        body.append(NetworkUtils.getLocalIp());
        body.append("$");
        body.append("1");
        body.append("$");
        body.append("00");
        body.append("$");
        body.append("CTC");        
        return body.toString();
    }
        
    /**
     * Reached only from the EPG success handler.
     */
    private void loginSuccess()
    {
        if ( isSyncContext ) {
            Log.i("itvapp", "StbLogin loginSuccess");
            // Done before the callbacks so that they see the new ItvContext.
            syncContext(true);
        }
        
        RequestCallback c = callback;
        if ( c != null ) {
            c.success(this);
        }
        
        c = staticCallback;
        if ( c != null ) {
            c.success(this);
        }
        
        // The context is persisted only after both listeners have run.
        if(LocalCache.getInstance() != null) {
        	LocalCache.getInstance().saveItvContextToLocal();
        }
    }
    
    /**
     * Called from each failure handler with an exception whose message is a display code.
     */
    public void loginFailure(Throwable e)
    {
        if ( isSyncContext ) {
            Log.i("itvapp", "StbLogin loginFailure");
            
            // The context is left as it was only when the device type is "2" and the vendor id is
            // "3"; every other device clears ItvContext.
            if (!"2".equals(ItvFramework.getDeviceType()) || !"3".equals(ItvFramework.getVendorId())) {
	            syncContext(false);
            }
        }
        
        RequestCallback c = callback;
        if ( c != null ) {
            c.failure(this, e);
        }
        
        c = staticCallback;
        if ( c != null ) {
            c.failure(this, e);
        }
    }
 
    /**
     * ItvContext is always cleared first. With save true it is refilled from mCtx and CacheManager
     * is re-initialised, so no key from an earlier login survives.
     */
    public void syncContext(boolean save) 
    {
        ItvContext.clear();
        if ( save )  {
            ItvContext.putAllData(mCtx);
            CacheManager.init();
            Log.i("itvapp", "StbLogin syncContext");
        }
    }
    
    /**
     * Returns this so the call can be chained before request.
     */
    public StbLogin noSyncContext() {
    	isSyncContext = false;
    	return this;
    }
        
    private void requestUserCenter()
    {
        // Computed on the calling thread before the request is sent.
        final String userCenterData = getUserCenterData();
        final String systemVersion = getSystemVersion();
        final boolean isAnonymous = isAnonymous();
            
        addLog(true, 0, TASK_USERCENTER, null);            
        UserCenterRequest uc = new UserCenterRequest(mCtx, userCenterData, systemVersion, isAnonymous);
        uc.request(new RequestCallback()
        {
            @Override
            public void success(IRequest request)
            {
                addLog(true, 1, TASK_USERCENTER, null);                
                
                // Moves on to the optional logout and then authentication; nothing is synced at
                // this point.
                clearOldToken();
            }
            
            @Override
            public void failure(IRequest request, Throwable e)
            {
                if ( DebugMode.isDebug() ) {
                    Log.e(StbLogin.class.getSimpleName(), e.getMessage(), e);
                }
                
                Exception retE = null;
                
                // Network-level failures get the last code 1 and are rethrown as
                // SocketTimeoutException, so callers can tell them apart by type.
                if ( e instanceof ConnectTimeoutException || e instanceof UnknownHostException || e instanceof SocketTimeoutException ) {
                    PlayException pe = PlayException.createException(651, 3, 1);
                    retE =  new SocketTimeoutException(String.valueOf(pe.getDisplayCode()));
                }
                else if ( e instanceof HttpResponseException)
                {
                    HttpResponseException ae = (HttpResponseException)e;
                    // The HTTP status becomes the last code; for example a 404 gives
                    // createException(651, 3, 404).
                    PlayException pe = PlayException.createException(651, 3, ae.getStatusCode());
                    retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                }
                else
                {
                    try {
                        // UserCenterRequest reports server errors as an IllegalAccessException
                        // whose message is the ErrorCode, so "2039" yields the last code 2039; a
                        // non-numeric message falls back to 2.
                        int errorCode = Integer.valueOf(e.getMessage());
                        PlayException pe = PlayException.createException(651, 3, errorCode);
                        retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                    } catch (NumberFormatException e2) {
                        PlayException pe = PlayException.createException(651, 3, 2);
                        retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                    }
                }
                
                addLog(false, 1, TASK_USERCENTER, retE);            
                loginFailure(retE);
            }
        });        
    }
    
    /**
     * Called only after the user-center step and any logout; subclasses may override it.
     */
    protected void requestAuthenticate()
    {
        String userId = mCtx.get("cn.drarito.api.config.auth.USER_ID");
        String userPwd = mCtx.get("cn.drarito.api.config.auth.USER_PWD");
        String encryToken = mCtx.get("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY");
        
        // The anonymous path is taken when there is no user id, or when the password is blank and
        // the id equals "ANONYMOUS" in any case. For example, id "anonymous" with an empty
        // password skips authentication, but the same id with a password authenticates.
        if (StringUtils.isBlank(userId) || (StringUtils.isBlank(userPwd) && ANONYMOUS.equals(userId.toUpperCase(Locale.getDefault()))))   {
            // A token made locally with no server call from the node id, device type, user id, a
            // random UUID and a compact server time; a missing node or user id appears as "null"
            // in the string.
            String token = "n_" + mCtx.get("cn.drarito.api.config.parm.NODE_ID") + "_p_" + ItvFramework.getDeviceType() 
                    + "_" + mCtx.get("cn.drarito.api.config.auth.USER_ID") + "_" + UUID.randomUUID() + "_" 
                    + DateFormats.compactDateFormat().format(ServerTime.getDate());
            mCtx.put("cn.drarito.api.config.auth.USER_TOKEN", token);
            // Zero seconds is recorded for the locally made token.
            mCtx.put("cn.drarito.api.config.auth.USER_TOKEN_SECONDS", String.valueOf(0));
            
            ItvFramework.updateUserAgentWithUser(ANONYMOUS);
            requestEpg();
            
            return ;
        }
        
        // Anonymous logins never log an Auth entry, only EPG.
        addLog(true, 0, TASK_AUTH, null);
        
        ItvFramework.updateUserAgentWithUser(userId);
        // encryToken is the ParaList TimeSpan value stored by UserCenterRequest.
        AuthenticateRequest ar = new AuthenticateRequest(mCtx, encryToken, userId, userPwd);
        ar.request(new RequestCallback()
        {
            @Override
            public void success(IRequest request)
            {
                addLog(true, 1, TASK_AUTH, null);
                requestEpg();
            }
            
            @Override
            public void failure(IRequest request, Throwable e)
            {
                if ( DebugMode.isDebug() ) {
                    Log.e(StbLogin.class.getSimpleName(), e.getMessage(), e);
                }
                
                Exception retE = null;
                // Same mapping as the user-center step, also with middle code 3.
                if ( e instanceof ConnectTimeoutException || e instanceof UnknownHostException || e instanceof SocketTimeoutException ) {
                    PlayException pe = PlayException.createException(651, 3, 1);
                    retE = new SocketTimeoutException(String.valueOf(pe.getDisplayCode()));
                } else if (e instanceof HttpResponseException) {
                    HttpResponseException ae = (HttpResponseException)e;
                    PlayException pe = PlayException.createException(651, 3, ae.getStatusCode());
                    retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                } else {
                    try {
                        int errorCode = Integer.valueOf(e.getMessage());
                        PlayException pe = PlayException.createException(651, 3, errorCode);
                        retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                    } catch (NumberFormatException e2) {
                        PlayException pe = PlayException.createException(651, 3, 2);
                        retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                    }
                }
                
                addLog(false, 1, TASK_AUTH, retE);            
                
                // Drops everything the user-center step gathered. With syncing on, loginFailure
                // then also clears ItvContext, except on the device and vendor pair it skips.
                mCtx.clear();
                
                loginFailure(retE);
            }
        });        
    }
    
    /**
     * Uses the credentials the user-center step may just have written into mCtx.
     */
    private void clearOldToken() {
        if (!StringUtils.isBlank(oldToken)) {
            String userId = mCtx.get("cn.drarito.api.config.auth.USER_ID");
            String userPwd = mCtx.get("cn.drarito.api.config.auth.USER_PWD");
            String encryToken = mCtx.get("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY");
            
            AuthenticateRequest ar = new AuthenticateRequest(mCtx, encryToken, userId, userPwd);
            ar.setLogout(oldToken);
            ar.request(new RequestCallback() {
                @Override
                public void success(IRequest request) {
                    // 不管注销旧token成功失败，都继续进行认证操作
                    requestAuthenticate();
                }
                
                @Override
                public void failure(IRequest request, Throwable e) {
                    // 不管注销旧token成功失败，都继续进行认证操作
                    requestAuthenticate();
                }
            });
        } else {
            requestAuthenticate();
        }
    }
    
    private void requestEpg()
    {
        addLog(true, 0, TASK_EPG, null);
        
        EpgConfigRetrofitRequest er = new EpgConfigRetrofitRequest(mCtx);
        er.request(new RequestCallback()
        {
            @Override
            public void success(IRequest request)
            {
                // Set in both outcomes from whatever ItvContext holds here, before loginSuccess
                // copies mCtx into it.
                ItvFramework.setChannelCode(ItvContext.getEpgDomain());
                addLog(true, 1, TASK_EPG, null);
                loginSuccess();
                // Runs after the callbacks have been told.
                ItvFramework.updateUserAgent();
            }
            
            @Override
            public void failure(IRequest request, Throwable e)
            {
                ItvFramework.setChannelCode(ItvContext.getEpgDomain());
                if ( DebugMode.isDebug() ) {
                    Log.e(StbLogin.class.getSimpleName(), e.getMessage(), e);
                }
                
                Exception retE = null;
                if ( e instanceof ConnectTimeoutException || e instanceof UnknownHostException || e instanceof SocketTimeoutException ) {
                    // EPG failures use middle code 2 instead of 3, and unlike the earlier steps
                    // they do not parse the exception message.
                    PlayException pe = PlayException.createException(651, 2, 1);
                    retE = new SocketTimeoutException(String.valueOf(pe.getDisplayCode()));
                }
                else if (e instanceof HttpResponseException)
                {
                    HttpResponseException ae = (HttpResponseException)e;
                    PlayException pe = PlayException.createException(651, 2, ae.getStatusCode());
                    retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                }
                else
                {
                    PlayException pe = PlayException.createException(651, 2, 2);
                    retE = new IllegalAccessException(String.valueOf(pe.getDisplayCode()));
                }
                
                addLog(false, 1, TASK_EPG, retE);
                loginFailure(retE);
                
                ItvFramework.updateUserAgent();
            }
        });        
    }                         
        
    /**
     * Set by request and read on both the success and failure paths; a second request call on the
     * same object replaces it.
     */
    public RequestCallback callback = null;
    @Override
    public void request(RequestCallback c)
    {
        // UserCenterRequest uses the client id as its domain, so the chain cannot start without
        // it. The exception is thrown before callback is stored, so no callback runs.
        if ( StringUtils.isBlank(ItvFramework.getClientId()) )
            throw new NullPointerException("Root Domain Is Null");
        
	    callback = c;
        requestUserCenter();       
    }

    /**
     * StbLogin sends no HTTP of its own; these members exist only for the IRequest interface and
     * return null or do nothing.
     */
    @Override
    @Deprecated
    public String setDomain() {
        return null;
    }
    
    @Override
    @Deprecated
    public String setPath() {
        return null;
    }

    @Override
    @Deprecated
    public Map<String,String> setParm() {
        return null;
    }

    @Override
    @Deprecated
    public OkHttpClient http() {
        return null;
    }   
    
    @Override
    public void onSuccess(ResponseBody response){
    }
    
    @Override
    public void onFailure(Throwable e) {        
    }
}
