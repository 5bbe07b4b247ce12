/*
 * Holds one ad as parsed from the ad server: ids, URLs, text, material location, the parent slot
 * size and the cache settings. AdLoadTask fills it and sets cacheTime and timestamp after parsing,
 * and AdReportTask reads aid, lid and logUrl to build event reports. Fields are public and also
 * have getters and setters, and nothing here synchronizes access.
 */
package app.ad.loader;

import android.graphics.Bitmap;

public class AdInfo {

    /**
     * 广告类型
     */
    public int adType = -1;

    /**
     * 广告Lid
     */
    public int lid = -1;

    /**
     * 广告Aid
     */
    public int aid = -1;

    /**
     * 广告点击跳转链接
     */
    public String linkUrl;

    /**
     * 广告事件上报地址
     */
    public String logUrl;

    /**
     * 广告文字内容
     */
    public String content;

    /**
     * 广告素材路径
     */
    public String materialPath;

    /**
     * 广告图片
     */
    public Bitmap bitmap;

    /**
     * 父广告位对应的宽度
     */
    public int adTagWidth;

    /**
     * 父广告位对应的高度
     */
    public int adTagHeight;

    /**
     * 广告请求地址
     */
    public String url;

    /**
     * 广告素材时长
     */
    public int materialTime;

    /**
     * 广告素材集合
     */
    public String[] materialUrls;

    /**
     * 多少分钟后需要重新从服务器端加载这个广告
     */
    public int cacheTime;

    /**
     * 广告对象加载完成的时间戳
     */
    public long timestamp;

    /**
     * Copies the request and parsed fields from param but not bitmap, materialTime, materialUrls,
     * cacheTime or timestamp, so the copy has timestamp 0 and isExpired reports it expired; a null
     * param leaves every field at its default, such as -1 for adType, lid and aid.
     */
    public AdInfo(AdInfo param) {
        if (param != null) {
            this.url = param.getUrl();
            this.logUrl = param.getLogUrl();
            this.adType = param.getAdType();
            this.lid = param.getLid();
            this.aid = param.getAid();
            this.materialPath = param.getMaterialPath();
            this.content = param.getContent();
            this.linkUrl = param.getLinkUrl();
            this.adTagHeight = param.getAdTagHeight();
            this.adTagWidth = param.getAdTagWidth();
        }
    }

    public AdInfo() {
    }

    public String getLogUrl() {
        return logUrl;
    }

    public int getAid() {
        return aid;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getMaterialTime() {
        return materialTime;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public String[] getMaterialUrls() {
        return materialUrls;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLid() {
        return lid;
    }

    public String getMaterialPath() {
        return materialPath;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setAdTagHeight(int height) {
        adTagHeight = height;
    }

    public int getAdTagHeight() {
        return adTagHeight;
    }

    public void setAdTagWidth(int width) {
        this.adTagWidth = width;
    }

    public int getAdTagWidth() {
        return adTagWidth;
    }

    public void setContent(String head) {
        this.content = head;
    }

    public String getContent() {
        return content;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAdType() {
        return adType;
    }

    public void setUrl(String Url) {
        this.url = Url;
    }

    public String getUrl() {
        return url;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    /**
     * 验证缓存是否失效
     * 
     * @return
     */
    public boolean isExpired() {
        // A cacheTime of zero or less is rewritten to 60 in the field itself, so this check also
        // changes the object, and a loader that never set a cache time gets one hour.
        if (cacheTime <= 0) {
            cacheTime = 60;
        }
        // Minutes become milliseconds: with cacheTime 60 the limit is 3,600,000 ms, so an ad
        // stamped at time t reads as expired from t plus one hour plus one millisecond.
        return System.currentTimeMillis() - timestamp > cacheTime * 60 * 1000;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setMaterialTime(int materialTime) {
        this.materialTime = materialTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setMaterialUrls(String[] materialUrls) {
        this.materialUrls = materialUrls;
    }

    public void setMaterialPath(String materialPath) {
        this.materialPath = materialPath;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
