package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * <P>
 * 用户订购的套餐信息
 * </P>
 * One Item of the AAA user-package list. Not related to android.content.pm.PackageInfo.
 */
public class PackageInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    private int num = 0;  //序号
    private String logoUrl = null;  //logo url
    private String iconUrl = null;  //图片url
    private String name = null;  //套餐名称
    /**
     * The dates stay null when the response has no (or an unparsable) CreatTime/ExpirationTime.
     */
    private Date createTime = null;  //订购时间
    private Date expirationTime = null;  //过期时间
    private String money = null;  //价格, 原样保存服务器返回的文本
    private String status = null;  //状态, 原样保存服务器返回的文本
    /**
     * Set by the parser when the expiry falls inside the configured countdown window.
     */
    private boolean fastExpired = false;  //是否即将过期

    public Date getCreateTime() {
        return createTime;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMoney() {
        return money;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isFastExpired() {
        return fastExpired;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setFastExpired(boolean fastExpired) {
        this.fastExpired = fastExpired;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
