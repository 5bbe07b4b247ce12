/*
 * Supplies the base for EPG requests: URLs take the form EPG domain + "api/" + subclass path, and
 * the shared parameters gain the token and several framework settings. A failure sets the public
 * code field to 999, after the parent's failure handling has run.
 */
package cn.drarito.framework.vedio.api.v3.request;

import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Map;

public abstract class AbsEpgRetrofitRequest extends AbsRetrofitRequest {
    /**
     * Stays 0 until onFailure sets it to 999, and nothing in this class resets it.
     */
    public int code = 0;
    public AbsEpgRetrofitRequest() {
    }

    public String buildRequestUrl() {
        String domain = this.setDomain();
        Map<String, String> params = this.setParm();
        // Example: domain D and path "Detail" give the base D + "api/Detail", to which encodeUrl
        // adds the encoded query.
        return null != params && !params.isEmpty() && !StringUtils.isBlank(domain)?this.encodeUrl(domain + "api/" + this.setPath(), params):null;
    }

    public String setDomain() {
        return ItvContext.getEpgDomain();
    }

    public abstract String setPath();

    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        parm.put("mc", String.valueOf(ItvFramework.getThreadCount()));
        parm.put("u", ItvContext.getToken());
        // Boolean framework flags are sent as "1" or "0".
        parm.put("ec", ItvFramework.isStrictMode()?"1":"0");
        parm.put("hs", String.valueOf(ItvFramework.getRetryCount()));
        parm.put("cc", ItvFramework.isEnableLog()?"1":"0");
        return parm;
    }

    public void onFailure(Throwable throwable) {
        // The parent may call the callback's failure synchronously, so a listener that reads code
        // inside that call still sees the earlier value; 999 is set only afterwards.
        super.onFailure(throwable);
        code = 999;
    }

    public void onFailure(Throwable throwable, String s) {
    }

    public int getErrorHeader() {
        return 2;
    }
}
