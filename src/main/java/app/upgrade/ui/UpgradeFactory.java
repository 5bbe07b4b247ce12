/*
 * Builds the HTTP plumbing for the upgrade flow: makeExecutor picks one of two executor
 * implementations from a numeric type, and createClient returns an Apache DefaultHttpClient
 * configured by createHttpConfig. createHttpConfig calls buildUserAgent, which reads
 * UpdateManager.configuration, so that configuration must be populated before createClient runs.
 */
package app.upgrade.ui;

import android.os.Build;
import android.text.TextUtils;

import app.update.config.UpdateManager;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.http.client.HttpExecutor;
import app.upgrade.http.client.impl.HttpClientExecutor;
import app.upgrade.http.client.impl.SimpleHttpExecutor;

import app.device.DeviceInfo;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpVersion;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.conn.params.ConnPerRouteBean;

/**
 * HTTP Client 工厂类
 */
public class UpgradeFactory {
    public static final String TAG = "itvUpgrade";
    /**
     * The connect timeout is 60000 ms and the socket read timeout is 120000 ms; both are applied
     * in createHttpConfig.
     */
    public static final int CONNECT_TIMEOUT_MS = 60 * 1000;
    public static final int READ_TIMEOUT_MS = 2 * 60 * 1000;
    

    private HttpParams createHttpConfig() {
        final org.apache.http.params.BasicHttpParams httpConfig = new org.apache.http.params.BasicHttpParams();
        // The pool wait timeout is 30 s, and 30 connections are allowed per route and also in
        // total, so a single host can use the whole pool.
        org.apache.http.conn.params.ConnManagerParams.setTimeout(httpConfig, 30 * 1000L);
        org.apache.http.conn.params.ConnManagerParams.setMaxConnectionsPerRoute(httpConfig, new ConnPerRouteBean(30));
        org.apache.http.conn.params.ConnManagerParams.setMaxTotalConnections(httpConfig, 30);
        HttpProtocolParams.setVersion(httpConfig, HttpVersion.HTTP_1_1);
        // Expect: 100-continue is turned off, so request bodies are sent without waiting for an
        // interim response.
        HttpProtocolParams.setUseExpectContinue(httpConfig, false);
        String userAgent = buildUserAgent();
        HttpProtocolParams.setUserAgent(httpConfig, userAgent);
        HttpConnectionParams.setStaleCheckingEnabled(httpConfig, true);
        HttpConnectionParams.setSocketBufferSize(httpConfig, 20480);
        HttpConnectionParams.setConnectionTimeout(httpConfig, CONNECT_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpConfig, READ_TIMEOUT_MS);
        org.apache.http.client.params.HttpClientParams.setCookiePolicy(httpConfig, "compatibility");
        return httpConfig;
    }
    
    private String buildUserAgent() {
        StringBuffer userAgentSb = new StringBuffer();
        String deviceType = DeviceInfo.getFormattedDeviceModel();
        // Falls back to Build.MODEL when the formatted model is null or empty.
        if(TextUtils.isEmpty(deviceType)) deviceType = Build.MODEL;
        String channelCode = UpdateManager.configuration.channel;
        // Fields are pipe-joined in a fixed order; with model X, channel c and token t the result
        // is itv|android|X|c|t|stb_update|X.20. A null channel or token is appended as the text
        // null.
        userAgentSb.append("itv");
        userAgentSb.append("|").append("android");
        userAgentSb.append("|").append(deviceType);
        userAgentSb.append("|").append(channelCode);
        userAgentSb.append("|").append(UpdateManager.configuration.authToken);
        userAgentSb.append("|").append("stb_update");
        userAgentSb.append("|").append(deviceType+".20");
        String userAgent = userAgentSb.toString();
        UpgradeLogger.logDebug(TAG,"UserAgent : " + userAgent);
        return userAgent;
    }
    
    
    /**
     * 根据类型获取HttpExecutor
     */
    public HttpExecutor makeExecutor(int downloadType) {
        // Type 10 yields HttpClientExecutor; 20 and every other value yield SimpleHttpExecutor, so
        // an unknown type never fails.
        switch (downloadType) {
            case 10:
                return createDefaultStrategy();
            case 20:
                return createAltStrategy();
            default:
                return createAltStrategy();
        }
    }
    
    /**
     * 创建默认策略
     */
    public HttpExecutor createDefaultStrategy() {
        return new HttpClientExecutor();
    }
    
    /**
     * 创建备选策略
     */
    public HttpExecutor createAltStrategy() {
        return new SimpleHttpExecutor();
    }
    public org.apache.http.client.HttpClient createClient() {
        final HttpParams httpConfig = createHttpConfig();
        return new DefaultHttpClient(httpConfig);
    }
}
