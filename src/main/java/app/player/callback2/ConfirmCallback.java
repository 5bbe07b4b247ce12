package app.player.callback2;

import java.io.Serializable;

/**
 * 确认回调接口
 *
 * <p>
 * 在{@link BaseInfoCallback},{@link DetailCallback},{@link HistoryCallback}
 * 回调处理完后，通过本接口，继续后面的处理。
 * </p>
 */
public interface ConfirmCallback extends Serializable {
    /**
     * 继续处理
     */
    void yes();

    /**
     * 取消后续处理
     */
    void no();
}
