/*
 * Event kinds an ad report can carry; value is the integer sent as the report's Type parameter.
 */
package app.ad.loader;

/***
 * 广告事件类型
 * 
 *
 */
public enum AdEventType {
    // 广告开始显示
    start(1),

    // 广告结束显示
    stop(2),

    click(3), sys_start(4), user_start(5);

    // 枚举值
    public final int value;

    /**
     * 配置枚举的值
     * 
     * @param value
     */
    AdEventType(int value) {
        this.value = value;
    }
}
