package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * <P>
 * 点赞统计
 * </P>
 * The LikeStat object of the EPG GetLike response.
 */
public class LikeInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    private int likeCount = 0;  //点赞数
    private int unLikeCount = 0;  //踩数

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setUnLikeCount(int unLikeCount) {
        this.unLikeCount = unLikeCount;
    }
}
