package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * <P>
 * 智能服务
 * </P>
 * One smart-service tile from the EPG config's SmartService array (ImageUrl, ServiceName,
 * ServiceUrl, IsLogin). Every value is kept as the text the server sent.
 */
public class SmartService implements Serializable {

    public static final long serialVersionUID = 1L;

    private String imageUrl = null;  //图标url
    private String serviceName = null;  //服务名称
    private String serviceUrl = null;  //服务地址
    /**
     * "1" means the service needs a logged-in user. It stays text, so callers parse it themselves
     * and must allow null or non-numeric values.
     */
    private String isLogin = null;  //是否需要登录

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIsLogin() {
        return isLogin;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsLogin(String isLogin) {
        this.isLogin = isLogin;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
