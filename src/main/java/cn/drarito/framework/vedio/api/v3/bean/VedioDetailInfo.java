/*
 * Holds the full details of one media item on top of VedioBaseInfo: cast and crew, description,
 * image, ad and switch URLs, episode index, length, rating, trailer timing, subtitles, watermark
 * and an authorization flag. Every field is public, and each getter and setter returns or stores
 * its field as given, with no checks. child holds nested VedioDetailInfo items, while parent and
 * group come from the base class. The base setGroup stores a non-COD group on the parent when a
 * parent is set. Equality is by type and id, and the inherited hashCode uses id alone.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.util.List;

/**
 * 媒体详细信息
 *
 */
public class VedioDetailInfo extends VedioBaseInfo {

    public static final long serialVersionUID = 1L;
    public String actor = null;  //演员
    public String adUrl = null;  //广告url
    /**
     * getChild and setChild pass this same list reference, so changes made through any holder are
     * seen by all of them.
     */
    public List<VedioDetailInfo> child = null; //子集/预告片
    /**
     * Stored apart from child: setChild leaves this count unchanged, so callers must keep the two
     * in step themselves.
     */
    public int childCount = 0; //子集数量
    public String codId = null;  //影片在cod的id
    public String desc = null;  //描述
    public String director = null; //导演
    public boolean isFree = false;
    public boolean isHasTrailer = false;//是否有预告片
    public String imageUrl = null; //图片url
    /**
     * Starts at -1 and stays there until setIndex is called; rating below also starts at -1.
     */
    public int index = -1;  //集id
    public String language = null;  //语言
    public int length = 0; //片长
    public int rating = -1; //用户评分
    public String releaseDate = null;  //发行日期
    public String switchUrl = null; // 闪转播地址
    /**
     * Like child, the subtitle list is stored and returned as the same reference, never copied by
     * this class.
     */
    public List<SubtitleInfo> subtitle = null; // 字幕
    public int titlesTime = 0; // 片头时间
    public int trailerLength = 0;//预告片长度
    public int trailerTime = 0;//预告片开始时间
    public boolean isPassAuth = false;  //判断用户是否有权限观看
    public String watermarkUrl = null; //打标URL
    public int watermarkPos = 0; //打标位置

    /**
     * Only another VedioDetailInfo can be equal, and with matching type the ids decide, which
     * agrees with the inherited hashCode built from id alone.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VedioDetailInfo) {
            VedioBaseInfo vedio = (VedioDetailInfo) obj;
            // type is compared with ==, so two items whose type is null still go on to the id
            // check.
            if (vedio.type == this.type) {
                // The argument's id is dereferenced and must be non-null; when only this.id is
                // null the result is false. Example: type COD and id "a" on both objects gives
                // true.
                return vedio.id.equals(this.id);
            }
        }
        // Reached for null, for any other class, including sibling subclasses of VedioBaseInfo,
        // and when the types differ.
        return false;
    }

    public String getActor() {
        return this.actor;
    }

    public String getAdUrl() {
        return this.adUrl;
    }

    public List<VedioDetailInfo> getChild() {
        return this.child;
    }

    public int getChildCount() {
        return this.childCount;
    }

    public String getCodID() {
        return this.codId;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getDirector() {
        return this.director;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public int getIndex() {
        return this.index;
    }


    public String getLanguage() {
        return this.language;
    }

    /**
     * @return 片长
     */
    public int getLength() {
        return this.length;
    }

    /**
     * @return 用户评分
     */
    public int getRating() {
        return this.rating;
    }

    public String getReleaseDate() {
        return this.releaseDate;
    }



    public String getSwitchUrl() {
        return this.switchUrl;
    }

    /**
     * @return 字幕列表
     */
    public List<SubtitleInfo> getSubtitle() {
        return subtitle;
    }

    public int getTitlesTime() {
        return this.titlesTime;
    }

    public int getTrailerLength() {
        return trailerLength;
    }

    public int getTrailerTime() {
        return this.trailerTime;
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

    public boolean isFree() {
        return this.isFree;
    }

    public boolean isHasTrailer() {
        return isHasTrailer;
    }

    /**
     * @return 是否通过授权
     */
    public boolean isPassAuth() {
        return this.isPassAuth;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setChild(List<VedioDetailInfo> child) {
        this.child = child;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void setCodID(String codId) {
        this.codId = codId;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setHasTrailer(boolean isHasTrailer) {
        this.isHasTrailer = isHasTrailer;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @param length 片长
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @param isPassAuth 是否通过授权
     */
    public void setPassAuth(boolean isPassAuth) {
        this.isPassAuth = isPassAuth;
    }

    /**
     * @param rating 用户评分
     */
    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * @param subtitle the subtitle to set
     */
    public void setSubtitle(List<SubtitleInfo> subtitle) {
        this.subtitle = subtitle;
    }

    public void setSwitchUrl(String switchUrl) {
        this.switchUrl = switchUrl;
    }

    public void setTitlesTime(int titlesTime) {
        this.titlesTime = titlesTime;
    }

    /**
     * @param trailerLength 预告片长度
     */
    public void setTrailerLength(int trailerLength) {
        this.trailerLength = trailerLength;
    }

    public void setTrailerTime(int trailerTime) {
        this.trailerTime = trailerTime;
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
