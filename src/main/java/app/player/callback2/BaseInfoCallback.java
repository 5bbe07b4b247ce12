package app.player.callback2;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

import java.io.Serializable;

/**
 * 客户端基础信息上报接口
 */
public interface BaseInfoCallback extends Serializable {

    /**
     * 客户端基本数据上报接口
     *
     * @param baseInfo 客户端基本信息
     */
    void reportBaseInfo(VedioBaseInfo baseInfo,ConfirmCallback confirmCallback);


}
