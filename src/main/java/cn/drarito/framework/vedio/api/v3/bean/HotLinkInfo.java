package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * <P>
 * 热点轮播信息
 * </P>
 * One banner item of the EPG FocusList (Title, ImageURI, LinkURI, Desc).
 */
public class HotLinkInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    private String name = null;  //标题
    private String imageUrl = null;  //图片url
    private String value = null;  //链接地址或内容id, 由type决定
    private String des = null;  //描述
    /**
     * 0 opens value as a URL, 1 loads value as a content id and plays it (FocusList "LinkType").
     */
    private int type = 0;  //交互类型 0:打开url 1:内容id

    public String getDes() {
        return des;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
