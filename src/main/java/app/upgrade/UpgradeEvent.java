/*
 * Names points in the download and upgrade flow, each carrying the lowercase string kept in value.
 */
package app.upgrade;

public enum UpgradeEvent {


    //下载事件点
    D_BEGIN("d_begin"),
    D_END  ("d_end"),

    //升级事件点
    U_BEGIN("u_begin"),
    U_END  ("u_end"),

    //以后
    LATER  ("later");

    public String value;

    private UpgradeEvent(String value) {
        this.value = value;
    }

}
