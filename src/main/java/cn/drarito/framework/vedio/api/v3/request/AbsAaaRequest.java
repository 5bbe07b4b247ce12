/*
 * Supplies the base for requests to the AAA domain: it builds the full URL from that domain, the
 * subclass path and the shared parameters plus two of its own. It relies on AbsRetrofitRequest for
 * the shared parameters, the encoding and sending.
 */
package cn.drarito.framework.vedio.api.v3.request;

import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Map;

public abstract class AbsAaaRequest extends AbsRetrofitRequest {

    @Override
    public String buildRequestUrl() {
        String domain = setDomain();
        Map<String, String> parm = setParm();
        if(null != parm && !parm.isEmpty() && !StringUtils.isBlank(domain)) {
            return encodeUrl(domain + setPath(), parm);
        }
        return null;
    }

    @Override
    public String setDomain() {
        return ItvContext.getAAADomain();
    }

    @Override
    public abstract String setPath();


    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        // "Devid" is added only when the device type equals "1"; "rpf" is always set.
        if("1".equals(ItvFramework.getDeviceType())) {
            parm.put("Devid", ItvFramework.getAppId());
        }
        parm.put("rpf", "json");
        return parm;
    }
}
