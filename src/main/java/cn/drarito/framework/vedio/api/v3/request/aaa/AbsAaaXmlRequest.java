package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * An AAA request that POSTs an XML body to {AAA}{path} and hands the reply on as text, unparsed.
 */
public abstract class AbsAaaXmlRequest extends AbsAaaRequest {

    public abstract RequestBody getRequestBody();

    /** The display code of an AAA error starts with 3. */
    public int getErrorHeader() {
        return 3;
    }

    @Override
    public String buildRequestUrl() {
        String domain = setDomain();
        return StringUtils.isBlank(domain) ? null : domain + setPath();
    }

    @Override
    public void request(RequestCallback callback) {
        this.callback = callback;
        if (http() == null) {
            onFailure(new NullPointerException("Http Client is null"));
        } else if (StringUtils.isBlank(buildRequestUrl())) {
            onFailure(new UnknownHostException("Url is null"));
        } else {
            doPOSTRequest(new HashMap<String, String>(), getRequestBody());
        }
    }

    @Override
    public void onSuccess(ResponseBody body) {
        String text;
        try {
            text = body.string();
        } catch (IOException e) {
            onFailure(e);
            return;
        }
        onSuccess(text);
    }

    public void onSuccess(String response) {
    }
}
