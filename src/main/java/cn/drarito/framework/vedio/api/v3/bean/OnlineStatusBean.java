/*
 * Carries one quality-probe report: the status code ds, the stage ps, the scene st, the pid and
 * domain played, loss rates, switch time, network timings and speed figures. Fields are public and
 * can also be reached through getters and setters. The three loss-rate getters return "0" for a
 * blank value, while the other getters return fields as set. Being Serializable, the report can be
 * stored or passed as a whole.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import app.adverts.net.StringUtils;

import java.io.Serializable;

/**
 * 质量探测结果bean
 */
public class OnlineStatusBean implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    public static final long serialVersionUID = 1L;

    /**
     * 取值说明：</br>
     * 1：播放成功</br>
     * 3：发现404播放失败,处理完成</br>
     * 6：发现额外扣费点，周期扣费播放中会发生，处理方式：换台</br>
     * 7：播放器错误，请同时返回pid，成功状态与错误码值成对出现
     */
    public int ds;

    /**
     * 取值说明：</br>
     * 1：调用ITVPLAYER.playPID，准备播放pid节目之前</br>
     * 2：调用ITVPLAYER.playPID，准备播放pid节目之后</br>
     * 11：预缓冲返回推进单之前</br>
     * 12：预缓冲返回推进单之后，缓冲之前</br>
     * 13：预缓冲成功的时候</br>
     */
    public int ps = 2;

    /**
     * 取值说明：</br>
     * changesource：表示当前场景为换源可能导致的质量详情</br>
     * switchchannel：表示当前场景为换台</br>
     * stop：表示当前场景为停止播放</br>
     */
    public String st;

    /**
     * ps=1或2的时候，PID值
     */
    public String pid;

    /**
     * 当前播放域名
     */
    public String domain;

    /**
     * 接受速率
     */
    public String lr;
    /**
     * 平均丢包率
     */
    public String avglr;
    /**
     * 最大丢包率
     */
    public String maxlr;
    /**
     * 换台时长
     */
    public int us;

    /**
     * dns解析时长
     */
    public long dnsTime;
    /**
     * 连接时间
     */
    public long connectTime;
    /**
     * 第一个字节到达时间
     */
    public long firstByteTime;


    /*存活时间间隔*/
    public int dmult;

    /**
     * 指播放方案 实际是单播 组播 等构成的二维值
     */
    public int sceneId;

    /**
     * 当前速率
     */
    public int rate;

    /**
     * 最小速率
     */
    public int minSpeed;
    /**
     * 最大速率
     */
    public int maxSpeed;

    /**
     * A null, empty or whitespace-only avglr comes back as "0", so a report never carries a blank
     * average loss rate. Any other text is returned unchanged, with no check that it is a number.
     */
    public String getAvglr() {
        if (StringUtils.isBlank(avglr)) {
            return 0 + "";
        }
        return avglr;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public int getDmult() {
        return dmult;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns 0 when the value was never set, which is not one of the documented codes.
     */
    public int getDs() {
        return ds;
    }

    public long getFirstByteTime() {
        return firstByteTime;
    }

    /**
     * Applies the same blank-to-"0" rule as getAvglr, to lr.
     */
    public String getLr() {
        if (StringUtils.isBlank(lr)) {
            return 0+"";
        }
        return lr;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Applies the same blank-to-"0" rule, to maxlr.
     */
    public String getMaxlr() {
        if (StringUtils.isBlank(maxlr)) {
            return 0+"";
        }
        return maxlr;
    }

    public int getMinSpeed() {
        return minSpeed;
    }

    public String getPid() {
        return pid;
    }

    /**
     * Returns 2 unless setPs changed it, because the field starts at 2 rather than 0.
     */
    public int getPs() {
        return ps;
    }

    public int getRate() {
        return rate;
    }

    public int getSceneId() {
        return sceneId;
    }

    public String getSt() {
        return st;
    }

    public int getUs() {
        return us;
    }

    /**
     * Stores the text as given; a blank value is only replaced when read through getAvglr.
     */
    public void setAvglr(String avglr) {
        this.avglr = avglr;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void setDmult(int dmult) {
        this.dmult = dmult;
    }

    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDs(int ds) {
        this.ds = ds;
    }

    public void setFirstByteTime(long firstByteTime) {
        this.firstByteTime = firstByteTime;
    }

    public void setLr(String lr) {
        this.lr = lr;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMaxlr(String maxlr) {
        this.maxlr = maxlr;
    }

    public void setMinSpeed(int minSpeed) {
        this.minSpeed = minSpeed;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPs(int ps) {
        this.ps = ps;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setUs(int us) {
        this.us = us;
    }

    /**
     * Reads the raw fields, so blank loss rates print here as null or empty while the getters give
     * "0". The text leaves out us, minSpeed and maxSpeed.
     */
    @Override
    public String toString() {
        return "OnlineStatusBean{" +
                "ds=" + ds +
                ", ps=" + ps +
                ", st='" + st + '\'' +
                ", pid='" + pid + '\'' +
                ", domain='" + domain + '\'' +
                ", rate=" + rate +
                ", lr=" + lr +
                ", avglr=" + avglr +
                ", maxlr=" + maxlr  +
                ", dmult=" + dmult +
                ", sceneId=" + sceneId +
                ", connectTime=" + connectTime +
                ", dnsTime=" + dnsTime +
                ", firstByteTime=" + firstByteTime +
                '}';
    }
}
