package app.player.callback2;

import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;

import java.io.Serializable;

/**
 * 收视历史上报接口
 */
public interface HistoryCallback extends Serializable {

    /**
     * 收视历史数据上报接口
     *
     * @param viewHistoryInfo 收视历史对象
     * @param confirmCallback 继续处理收视历史数据上报的回调
     */
    void reportViewHistory(ViewHistoryInfo viewHistoryInfo, ConfirmCallback confirmCallback);

    /**
     * 续播业务数据上报接口
     *
     * @param codHistoryInfo 续播业务历史数据对象
     * @param confirmCallback 继续处理续播历史数据上报的回调
     */
    void reportCodHistory(CodHistoryInfo codHistoryInfo, ConfirmCallback confirmCallback);

}
