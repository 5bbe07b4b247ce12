/*
 * Models a tree of groups in which each GroupInfo points up through parent and down through
 * childList. findById searches downward, while getAllParent and getRootGroup walk upward.
 * isChannelOnDemand falls back to the root's field, so setting the flag on the root covers the
 * whole tree. Neither setChildList nor clone sets parent links, so the upward walks only reach as
 * far as callers have called setParent.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import app.adverts.net.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <P>
 * 分组信息
 * </P>
 *
 */
public class GroupInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    public String id = null;
    public String name = null;
    public String desc = null;
    public String imageUrl = null;
    public boolean isLeaf = false;
    public GroupInfo parent = null;
    public List<GroupInfo> childList = null;

    public int type;
    public String linkUri = null;
//	直播视频是否需要转为点播，因为涉及到回看征订点播的问题，需要明确的知道，该直播项目所属分组，是不是需要转为点播
    //该字段由root的判断来决定,branch跟leaf都不进行设置和持久化
    public boolean isChannelOnDemand = false;


    /**
     * 缓存的当前直播节目对应的点播信息
     */
    public VedioDetailInfo channelOnDemandInfo = null;

    /**
     * Two groups are equal when their ids are equal, whatever their name, children or parent.
     * hashCode uses the same id, so the two stay consistent in hash collections.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof GroupInfo) {
            GroupInfo info = (GroupInfo) o;
            return info.id.equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Depth-first, pre-order search that checks this node first, then each child's subtree in list
     * order, and returns the first match. A blank id returns null without searching. For root A
     * with children B and C, where B holds D, a query for D visits A, B, D and stops.
     */
    public GroupInfo findById(String queryId) {
        if (StringUtils.isBlank(queryId))
            return null;
        if (queryId.equals(this.getId()))
            return this;
        if (null == this.childList)
            return null;
        for (GroupInfo info : this.childList) {
            GroupInfo querryInfo = info.findById(queryId);
            if (null != querryInfo) {
                return querryInfo;
            }
        }
        return null;
    }

    /**
     * @return ArrayList<GroupInfo>; 跟当前节点的所有祖先节点列表, 优先排序靠近的祖先
     * @Description 跟当前节点的所有祖先节点列表
     */
    public List<GroupInfo> getAllParent() {
        // The list starts with this node itself, followed by the parent, the grandparent and so
        // on; a node with no parent gives a one-element list.
        List<GroupInfo> result = new ArrayList<GroupInfo>();
        GroupInfo tempGroup = this;
        result.add(this);
        while (tempGroup.getParent() != null) {
            tempGroup = tempGroup.getParent();
            result.add(tempGroup);
        }
        return result;
    }

    /**
     * 获取节目所属分组对应的点播内容
     */
    public VedioDetailInfo getChannelOnDemandInfo() {
        return channelOnDemandInfo;
    }

    public List<GroupInfo> getChildList() {
        // Never returns null. A null childList becomes the shared empty list from Collections,
        // which cannot be added to, so attach children with setChildList.
        return childList == null ? Collections.<GroupInfo>emptyList() : childList;
    }

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUri() {
        return linkUri;
    }

    public String getName() {
        return name;
    }

    public GroupInfo getParent() {
        return parent;
    }

    /**
     * @return GroupInfo; 所属根分组
     * @Description 所属根分组
     */
    public GroupInfo getRootGroup() {
        // getAllParent ends with the topmost ancestor, so its last element is the root; for a node
        // with no parent, that is the node itself.
        List<GroupInfo> parentGroups = getAllParent();
        if (parentGroups == null || parentGroups.isEmpty()) {
            return this;
        } else {
            return parentGroups.get(parentGroups.size() - 1);
        }
    }

    public int getType() {
        return type;
    }

    /**
     * 根节点如果是点播属性，则它下面的所有分组都认为是点播属性
     */
    public boolean isChannelOnDemand(){
        // A true flag on this node wins. Otherwise the root's raw field decides, so a branch whose
        // own flag is false still reports true under an on-demand root.
        if (isChannelOnDemand) {
            return true;
        } else {
            return getRootGroup().isChannelOnDemand;
        }
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * 设置该项目所属分组，是不是需要转为点播来播放的标记
     */
    public void setChannelOnDemand(boolean isChannelOnDemand) {
        this.isChannelOnDemand = isChannelOnDemand;
    }

    /**
     * 设置点播信息
     */
    public void setChannelOnDemandInfo(VedioDetailInfo channelOnDemandInfo) {
        this.channelOnDemandInfo = channelOnDemandInfo;
    }

    public void setChildList(List<GroupInfo> childList) {
        this.childList = childList;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setLinkUri(String linkUri) {
        this.linkUri = linkUri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(GroupInfo parent) {
        this.parent = parent;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Nests child text in brackets, separated by commas. Each child appends its text plus a comma,
     * and the last comma is replaced by the closing bracket. Root A with children B and C, where C
     * has D, prints A[B,C[D]].
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(name);
        List<GroupInfo> cList = this.getChildList();
        if (null != cList && !cList.isEmpty()) {
            result.append("[");
            for (GroupInfo info : cList) {
                result.append(info.toString());
                result.append(",");
            }
            String temStr = result.toString();
            temStr = temStr.substring(0, temStr.length() - 1) + "]";
            return temStr;
        } else {
            return result.toString();
        }
    }

    /**
     * Copies id, name, desc, imageUrl and isLeaf, and deep-copies the children through their own
     * clone. Parent, type, linkUri and the on-demand fields keep their defaults, so the copied
     * nodes have no parent links.
     */
    @Override
    public GroupInfo clone() {
        GroupInfo info = new GroupInfo();
        info.id = this.id;
        info.name = this.name;
        info.desc = this.desc;
        info.imageUrl = this.imageUrl;
        info.isLeaf = this.isLeaf;
        if (null != this.childList && !this.childList.isEmpty()) {
            info.childList = new ArrayList<GroupInfo>();
            for (GroupInfo group : this.childList) {
                info.childList.add(group.clone());
            }
        }
        return info;
    }
}
