package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * <P>
 * 用户资料
 * </P>
 * The AAA GetUserInfo answer. A field stays null when its element is missing or blank.
 */
public class UserInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    private String userId = null;  //用户id
    private String userName = null;  //用户名
    private String stbNum = null;  //机顶盒号
    private String mobilePhone = null;  //手机
    private String homePhone = null;  //固定电话
    private String email = null;  //邮箱
    private String zipCode = null;  //邮编
    private String address = null;  //地址

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setStbNum(String stbNum) {
        this.stbNum = stbNum;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
