/*
 * Supplies the base for report requests that carry a JSON payload, aimed at the report domain. A
 * subclass gives the path and the payload through getJson(). request checks the context, the
 * payload and the URL, and reports through the stored callback. setParm adds the token, network
 * type and local IP to the shared parameters.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.Context;

import app.device.NetworkUtils;
import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import com.alibaba.fastjson.JSONObject;

import java.net.UnknownHostException;
import java.util.Map;


public abstract class AbsBilogRetrofitRequest extends AbsRetrofitRequest {
    /**
     * Must be set before request(), which throws NullPointerException when it is null; setParm
     * also reads it for the network type.
     */
    public Context ctx = null;
    /**
     * Filled by the first setParm call and reused after that, so the local IP is looked up once
     * per instance.
     */
    public String ip = null;

    public AbsBilogRetrofitRequest(Context ctx) {
        this.ctx = ctx;
    }

    public String buildRequestUrl() {
        String domain = this.setDomain();
        Map<String, String> parm = this.setParm();
        return null != parm && !parm.isEmpty() && !StringUtils.isBlank(domain) ? this.encodeUrl(domain + this.setPath(), parm) : null;
    }

    public String setDomain() {
        return ItvContext.getReportDomain30();
    }

    public abstract String setPath();

    public abstract org.json.JSONObject getJson();

    /**
     * Overrides the parent's empty hook, so a parsed response is reported to the callback as
     * success without reading it.
     */
    public void onSuccess(JSONObject json) {
        this.getCallback().success(this);
    }

    /**
     * Stores the callback before any check, so each later outcome goes to this caller.
     */
    public void request(RequestCallback callback) {
        if(this.ctx == null) {
            throw new NullPointerException("context is null");
        } else {
            this.callback = callback;
            org.json.JSONObject jsonObject = this.getJson();
            // A null or empty payload counts as nothing to report, and the request succeeds at
            // once without building a URL.
            if(jsonObject != null && jsonObject.length() != 0) {
                if(StringUtils.isBlank(this.buildRequestUrl())) {
                    this.getCallback().failure(this, new UnknownHostException());
                } else {
                    // Serialises the payload to UTF-8 bytes; an encoding exception is passed to
                    // the callback's failure.
                    try {
                        String postBody = jsonObject.toString();
                        byte[] bodyBytes = postBody.getBytes("UTF-8");
                    } catch (Exception e) {
                        this.getCallback().failure(this, e);
                    }
                }
            } else {
                this.getCallback().success(this);
            }

        }
    }

    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        parm.put("u", ItvContext.getToken());
        parm.put("net_type", String.valueOf(NetworkUtils.getDetailedNetworkType(this.ctx)));
        if(this.ip == null) {
            this.ip = NetworkUtils.getLocalIp();
        }

        parm.put("local_ip", String.valueOf(this.ip));
        return parm;
    }
}
