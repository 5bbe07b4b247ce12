package cn.drarito.framework.vedio.api.v3.bean;

import app.itv.core.types.StreamType;
import app.itv.core.types.ProgramKind;

import java.io.Serializable;

/**
 * Base of playable items. equals keys on type and id, and hashCode keys on id alone, so id must be
 * set before instances are compared or hashed. A null id here makes hashCode throw
 * NullPointerException.
 */
public abstract class VedioBaseInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public ProgramKind type = null;   //节目类型
    public String id = null;   //视频id
    public String mutiPlayUrl = null;   //播放url
    public boolean isEncryption = false; //是否加密
    public boolean hlsPlayDrm = false; //hls播放是否需要DRM
    public boolean multPlayDrm = false;//多bitRate播放是否需要DRM
    public boolean isForcedWatermark;//是否强制打标
    public StreamType liveChannelType;
    public String name = null;  //名称
    public VedioDetailInfo parent = null;  //母片
    public GroupInfo group = null;
    public boolean isFingerprint = false;   //是否已添加指纹
    public int volumeOffset = 0; //影片音量偏移值
    public String number = null;  //节目号码

    /**
     * 非按次分组且有母片时，返回母片的分组
     */
    public GroupInfo getGroup() {
        // With a parent, a non-COD group is answered from the parent, walking up the parent chain.
        // setGroup normally stores such groups on the parent. One set before setParent stays in
        // this.group and is then shadowed by the parent's group.
        if (this.parent != null && this.group != null && !group.isChannelOnDemand) {
            return parent.getGroup();
        }
        return group;
    }

    public String getId() {
        return this.id;
    }

    public StreamType getLiveChannelType() {
        return liveChannelType;
    }

    public String getMutiPlayUrl() {
        return this.mutiPlayUrl;
    }

    /**
     * @return name
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回该按次 或者 直播 频道 对应的标识号码；如直播频道，则对应当前信息的“频道号”
     */
    public String getNumber() {
        return this.number;
    }

    /**
     * @return parent
     */
    public VedioDetailInfo getParent() {
        return this.parent;
    }

    public ProgramKind getType() {
        return this.type;
    }

    public int getVolumeOffset() {
        return volumeOffset;
    }

    public boolean isChannelOnDemand() {
        // With no group at all, the item counts as on-demand only when its own type is COD.
        if (getGroup() == null) {
            if (ProgramKind.COD.equals(getType())) {
                return true;
            }
            return false;
        }

        return getGroup().isChannelOnDemand();
    }

    public boolean isEncryption() {
        return this.isEncryption;
    }

    /**
     * @return 是否已添加指纹
     */
    public boolean isFingerprint() {
        return this.isFingerprint;
    }

    /**
     * 是否强制打标
     */
    public boolean isForcedWatermark() {
        return this.isForcedWatermark;
    }

    public boolean isHlsPlayDrm() {
        return hlsPlayDrm;
    }

    public boolean isMultPlayDrm() {
        return multPlayDrm;
    }

    public void setEncryption(boolean isEncryption) {
        this.isEncryption = isEncryption;
    }

    /**
     * @param isFingerprint 是否已添加指纹
     */
    public void setFingerprint(boolean isFingerprint) {
        this.isFingerprint = isFingerprint;
    }

    /**
     * 是否强制打标
     *
     * @param isForcedWatermark 是否强制打标
     */
    public void setForcedWatermark(boolean isForcedWatermark) {
        this.isForcedWatermark = isForcedWatermark;
    }

    /**
     * 非按次分组且有母片时，分组设置到母片上
     */
    public void setGroup(GroupInfo group) {
        // With a parent, a non-COD group is stored on the parent and shared by its children, and
        // this.group is set too so that getGroup answers it from the parent. A null or COD group
        // stays on this item, and so does any group while no parent is set.
        if (this.parent != null && group != null && !group.isChannelOnDemand) {
            parent.group = group;
            this.group = group;
        } else {
            this.group = group;
        }
    }

    public void setHlsPlayDrm(boolean hlsPlayDrm) {
        this.hlsPlayDrm = hlsPlayDrm;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLiveChannelType(StreamType liveChannelType) {
        this.liveChannelType = liveChannelType;
    }

    public void setMultPlayDrm(boolean multPlayDrm) {
        this.multPlayDrm = multPlayDrm;
    }

    public void setMutiPlayUrl(String mutiPlayUrl) {
        this.mutiPlayUrl = mutiPlayUrl;
    }

    /**
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 该按次 或者 直播 频道 -- 如同号码
     *
     * @param number 号码
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public void setParent(VedioDetailInfo parent) {
        this.parent = parent;
    }

    public void setType(ProgramKind type) {
        this.type = type;
    }

    public void setVolumeOffset(int volumeOffset) {
        this.volumeOffset = volumeOffset;
    }

    @Override
    public String toString() {
        return "name : " + this.name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only a VedioBaseInfo of the same type with an equal id is equal. The other object's id
        // is dereferenced, so it must not be null.
        if (obj instanceof VedioBaseInfo) {
            VedioBaseInfo vedio = (VedioBaseInfo) obj;
            if (vedio.type == this.type) {
                return vedio.id.equals(this.id);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects equal under equals share an id, and so share this hash.
        return this.id.hashCode();
    }
}
