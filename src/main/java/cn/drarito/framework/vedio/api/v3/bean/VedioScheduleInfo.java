package cn.drarito.framework.vedio.api.v3.bean;

import app.itv.core.types.PlayType;

import java.util.Date;
import java.util.List;

/**
 * 回看节目信息
 *
 */
public class VedioScheduleInfo extends VedioBaseInfo {
    public static final long serialVersionUID = 1L;
    /**
     * startTime and endTime are set independently of startTimestamp and endTimestamp, and no
     * setter keeps them in step.
     */
    public Date endTime = null;
    public int endTimestamp = -1;
    public boolean isDisp = false;  //是否能显示
    public boolean isUse = false;  //是否属于套餐
    public Date startTime = null;
    public int startTimestamp = -1; //开始时间
    public boolean isPlayback = false;   //是否是回看
    public boolean isOwnCreate = false; //用于判断是否为用户自建节目
    public PlayType scheduleType = null; // 节目类型
    /**
     * These subtitle and watermark fields are separate from the ones in VedioDetailInfo.
     */
    public List<SubtitleInfo> subtitle = null; // 字幕
    public String watermarkUrl = null; //打标URL
    public int watermarkPos = 0; //打标位置

    @Override
    public boolean equals(Object obj) {
        // If the other entry has no id and the same type, the two are equal whenever
        // startTimestamp matches, whatever this entry's id is. For example, two entries both
        // starting at 1000 are equal, and so are two left at the default -1. Every other case,
        // including other VedioBaseInfo types, goes to the base check of type and id.
        if (obj instanceof VedioScheduleInfo) {
            VedioScheduleInfo vedio = (VedioScheduleInfo) obj;
            // 无id的节目按开始时间比较
            if (vedio.type == this.type && vedio.id == null) {
                return vedio.startTimestamp == this.startTimestamp;
            }
        }
        return super.equals(obj);
    }

    /**
     * @return the endTime
     */
    public Date getEndTime() {
        return this.endTime;
    }

    public int getEndTimestamp() {
        return this.endTimestamp;
    }

    /**
     * @return the scheduleType
     */
    public PlayType getScheduleType() {
        return this.scheduleType;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public int getStartTimestamp() {
        return this.startTimestamp;
    }

    /**
     * @return 字幕列表
     */
    public List<SubtitleInfo> getSubtitle() {
        return subtitle;
    }

    /**
     * @return 打标位置
     */
    public int getWatermarkPos() {
        return watermarkPos;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    public boolean isDisp() {
        return this.isDisp;
    }

    /**
     * @return 判断用户是否为用户自建节目
     */
    public boolean isOwnCreate() {
        return this.isOwnCreate;
    }

    public boolean isPlayback() {
        return this.isPlayback;
    }

    public boolean isUse() {
        return this.isUse;
    }

    /**
     * @param isDisp the isDisp to set
     */
    public void setDisp(boolean isDisp) {
        this.isDisp = isDisp;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setEndTimestamp(int endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * @param isOwnCreate 用于判断是否为用户自建节目
     */
    public void setOwnCreate(boolean isOwnCreate) {
        this.isOwnCreate = isOwnCreate;
    }

    /**
     * @param isPlayback the isPlayback to set
     */
    public void setPlayback(boolean isPlayback) {
        this.isPlayback = isPlayback;
    }

    /**
     * @param scheduleType the scheduleType to set
     */
    public void setScheduleType(PlayType scheduleType) {
        this.scheduleType = scheduleType;
    }

    /**
     * @param time the startTime to set
     */
    public void setStartTime(Date time) {
        // Date is mutable and is stored as given, so later changes to the caller's object show up
        // here.
        this.startTime = time;
    }

    public void setStartTimestamp(int startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * @param subtitle the subtitle to set
     */
    public void setSubtitle(List<SubtitleInfo> subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * @param isUse the isUse to set
     */
    public void setUse(boolean isUse) {
        this.isUse = isUse;
    }

    /**
     * @param watermarkPos 打标位置
     */
    public void setWatermarkPos(int watermarkPos) {
        this.watermarkPos = watermarkPos;
    }

    /**
     * @param watermarkUrl 打标URL
     */
    public void setWatermarkUrl(String watermarkUrl) {
        this.watermarkUrl = watermarkUrl;
    }
}
