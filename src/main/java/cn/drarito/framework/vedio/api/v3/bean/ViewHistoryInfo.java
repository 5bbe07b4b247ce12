/*
 * Records one playback history entry: the bookmark, the episode index it belongs to, the platform,
 * the viewing time and the watched VedioDetailInfo. The program kind has no field of its own and
 * is read from the attached video.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import app.itv.core.types.ProgramKind;

import java.io.Serializable;
import java.util.Date;

/**
 * 播放历史
 *
 */
public class ViewHistoryInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * Both bookmark fields start at -1 and keep that value until their setters are called.
     */
    public int bookmark = -1;  //书签
    public int bookmarkIndex = -1;  //书签集id
    public String platform = null;  //平台
    public Date viewTime = null;  //观看时间
    public VedioDetailInfo vedioInfo = null;  //视频信息
    public int getBookmark() {
        return this.bookmark;
    }

    public int getBookmarkIndex() {
        return this.bookmarkIndex;
    }

    public String getPlatform() {
        return this.platform;
    }

    /**
     * Returns null while no video is set; otherwise it follows the video's type, so changing that
     * video's type changes this result.
     */
    public ProgramKind getType() {
        if (this.vedioInfo != null) {
            return this.vedioInfo.getType();
        }
        return null;
    }

    public VedioDetailInfo getVedioInfo() {
        return this.vedioInfo;
    }

    public Date getViewTime() {
        return viewTime;
    }

    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }


    public void setBookmarkIndex(int bookmarkIndex) {
        this.bookmarkIndex = bookmarkIndex;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }


    public void setVedioInfo(VedioDetailInfo vedioInfo) {
        this.vedioInfo = vedioInfo;
    }

    public void setViewTime(Date viewTime) {
        this.viewTime = viewTime;
    }
}
