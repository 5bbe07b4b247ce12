package app.upgrade.ui;

import android.os.Build;
import android.text.TextUtils;

import app.update.config.UpdateManager;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.http.client.HttpExecutor;
import app.upgrade.http.client.impl.HttpClientExecutor;
import app.upgrade.http.client.impl.SimpleHttpExecutor;

import cn.drarito.update.tool.SystemUtil;

import e.a.a.a.b1.u.t;
import e.a.a.a.d0;
import e.a.a.a.e1.h_2;
import e.a.a.a.e1.j_2;
import e.a.a.a.e1.m;
import e.a.a.a.x0.a0.g_2;

/**
 * HTTP Client 工厂类
 */
public class UpgradeFactory {
    public static final String TAG = "itvUpgrade";
    public static final int CONNECT_TIMEOUT_MS = 60 * 1000;
    public static final int READ_TIMEOUT_MS = 2 * 60 * 1000;
    

    /**
     * Builds a new config on every call. The timeouts applied last come from CONNECT_TIMEOUT_MS
     * (60 000 ms, 60 s) and READ_TIMEOUT_MS (120 000 ms, 2 min).
     */
    private j_2 createHttpConfig() {
        final e.a.a.a.e1.b_2 httpConfig = new e.a.a.a.e1.b_2();
        e.a.a.a.x0.a0.e_2.f(httpConfig, 30 * 1000L);
        e.a.a.a.x0.a0.e_2.d(httpConfig, new g_2(30));
        e.a.a.a.x0.a0.e_2.e(httpConfig, 30);
        m.m(httpConfig, d0.G);
        m.k(httpConfig, false);
        String userAgent = buildUserAgent();
        m.l(httpConfig, userAgent);
        h_2.p(httpConfig, true);
        h_2.n(httpConfig, 20480);
        h_2.i(httpConfig, CONNECT_TIMEOUT_MS);
        h_2.m(httpConfig, READ_TIMEOUT_MS);
        e.a.a.a.u0.y.g_2.g(httpConfig, "compatibility");
        return httpConfig;
    }
    
    /**
     * Pipe-separated string in which device type falls back to Build.MODEL when the property is
     * empty. Example: model X1, channel c1, version 2.0 gives
     * itv|android|X1|c1|2.0|stb_update|X1.20. A null channel or version is appended as the text
     * null.
     */
    private String buildUserAgent() {
        StringBuffer userAgentSb = new StringBuffer();
        String deviceType = SystemUtil.getPropname();
        if(TextUtils.isEmpty(deviceType)) deviceType = Build.MODEL;
        String channelCode = UpdateManager.AppConfig.channelCode;
        userAgentSb.append("itv");
        userAgentSb.append("|").append("android");
        userAgentSb.append("|").append(deviceType);
        userAgentSb.append("|").append(channelCode);
        userAgentSb.append("|").append(UpdateManager.AppConfig.appVersion);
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
        // 10 selects the default executor. 20 and every other value fall back to the alternative.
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
    /**
     * Each call returns a new client with a freshly built config, so the user agent is logged
     * again each time.
     */
    public e.a.a.a.u0.j_2 createClient() {
        final j_2 httpConfig = createHttpConfig();
        return new t(httpConfig);
    }
}
