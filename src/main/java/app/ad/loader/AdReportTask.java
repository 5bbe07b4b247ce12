/*
 * Sends one ad event report as a GET request to the ad's logUrl, carrying Aid, Lid, a computed
 * check value, the event code and the manager's extra parameters. The constructor checks its
 * inputs and run does the blocking network call. The response is never read beyond its status, and
 * every failure is silently dropped.
 */
package app.ad.loader;

import android.content.Context;

import app.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AdReportTask implements Runnable {

    /**
     * 加载的广告
     */
    public AdInfo ad;

    /**
     * 广告事件类型，必须是{@link AdEventType}中定义的值
     */
    public AdEventType eventType;

    /**
     * A null event type throws at once; the ad is passed to AdvertsManager.validateAd before being
     * kept.
     */
    public AdReportTask(Context context, AdInfo ad, AdEventType eventType) {
        if (eventType == null) {
            throw new java.lang.NullPointerException();
        }
        AdvertsManager.getInstance().validateAd(ad);
        this.ad = ad;
        this.eventType = eventType;
    }

    /**
     * 根据Aid、Lid生成MD5参数的签名值
     * 
     * @param Aid
     * @param Lid
     * @return
     */
    private String computeSign(int Aid, int Lid) {
        // Plain int arithmetic, Aid squared plus Lid cubed plus Aid plus Lid, as decimal text: Aid
        // 2 and Lid 3 give 4 + 27 + 2 + 3 = 36.
        return "" + (Aid * Aid + Lid * Lid * Lid + Aid + Lid);
    }

    @Override
    public void run() {
        HttpURLConnection httpUrlConnection = null;
        try {
            int Aid = ad.getAid();
            int Lid = ad.getLid();
            // 构建参数信息
            String params = ad.getLogUrl();
            params = StringUtil.appendQueryParam(params, "Aid", String.valueOf(Aid));
            params = StringUtil.appendQueryParam(params, "Lid", String.valueOf(Lid));
            params = StringUtil.appendQueryParam(params, "MD5", computeSign(Aid, Lid));
            params = StringUtil.appendQueryParam(params, "Type", String.valueOf(eventType.value));
            Map<String, String> extraParams = AdvertsManager.getInstance().getExtraParams();
            if (extraParams != null) {
                for (String pKey : extraParams.keySet()) {
                    String pVal = extraParams.get(pKey);
                    if (StringUtil.isBlank(pKey) == false && StringUtil.isBlank(pVal) == false) {
                        params = StringUtil.appendQueryParam(params, pKey, pVal);
                    }
                }
            }
            // 建立http链接-获取流-释放信息
            URL url = new URL(params);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(5000);
            httpUrlConnection.setRequestMethod("GET");
            // setDefaultUseCaches changes the default for URLConnections made afterwards, while
            // setUseCaches covers this one.
            httpUrlConnection.setDefaultUseCaches(false); // 设置默认不使用缓存
            httpUrlConnection.setUseCaches(false);// 设置不使用缓存
            httpUrlConnection.connect();
            // Reading the status code forces the request to be sent and its reply headers read;
            // the code itself is ignored.
            httpUrlConnection.getResponseCode();
        } catch (Exception e) {
        } finally {
            if (httpUrlConnection != null) {
                try {
                    httpUrlConnection.disconnect();
                } catch (Exception e2) {
                }
            }
        }
    }

}
