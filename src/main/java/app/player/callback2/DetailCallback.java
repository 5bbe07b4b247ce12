/*
 * Callback contract for loading a video's detail and ordering it; each call carries a
 * ConfirmCallback whose yes() or no() decides whether processing continues, with separate error
 * and message notifications.
 */
package app.player.callback2;

import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import java.io.Serializable;

/**
 * 获取detail接口
 */
public interface DetailCallback extends Serializable {

    void loadDetail(VedioDetailInfo detailInfo,ConfirmCallback confirmCallback);

    /**
     *
     * @param info 详情信息
     * @param orderInfo 订购信息
     * @param callback 回调通知
     */
    void orderVideo(VedioDetailInfo info, OrderInfo orderInfo, ConfirmCallback callback, int cacheCallback);

    void onError(String message);
    void onMessage(String message);
}
