/*
 * Holds one login region: its id, name and type, a main and a backup login domain, and an
 * isCurrent flag. It has plain fields with matching getters and setters, and no validation or
 * defaults beyond Java's.
 */
package cn.drarito.framework.vedio.api.v3.bean;

// 登录节点Bean，包括区域信息，登录域名

public class LoginNode {
    public String regionID;
    public String regionName;
    public int regionType;
    public String loginDomainMain;
    public String loginDomainBackUp;

    /**
     * Starts false. Nothing in this class keeps just one node current, so callers that switch
     * nodes must clear the others themselves.
     */
    public boolean isCurrent;

    public String getLoginDomainBackUp() {
        return loginDomainBackUp;
    }

    public String getLoginDomainMain() {
        return loginDomainMain;
    }

    public String getRegionID() {
        return regionID;
    }

    public String getRegionName() {
        return regionName;
    }

    public int getRegionType() {
        return regionType;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public void setLoginDomainBackUp(String loginDomainBackUp) {
        this.loginDomainBackUp = loginDomainBackUp;
    }

    public void setLoginDomainMain(String loginDomainMain) {
        this.loginDomainMain = loginDomainMain;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }


}
