package app.bridge;

import android.webkit.JavascriptInterface;

/**
 * 网页 JavaScript -> app 脚本入口
 */
public interface JsBridge {

    /**
     * 分享
     *
     * @param title   分享标题
     * @param content 分享内容
     * @param url     链接
     */
    @JavascriptInterface
    void n_share(String title, String content, String url);

    /**
     * webview 进行 h5 到原生页面的跳转
     *
     * @param sourceId 影片 id
     */
    @JavascriptInterface
    void n_play(String sourceId);


    /**
     * 启动浏览器
     *
     * @param url 链接
     */
    @JavascriptInterface
    void n_startBrowser(String url);

    /**
     * 扫描二维码
     */
    @JavascriptInterface
    void n_scanQR();

    /**
     * 关闭H5页面
     */
    @JavascriptInterface
    void n_close();

    /**
     * 登录
     *
     * @param mobile   手机号
     * @param deviceId 设备号
     */
    @JavascriptInterface
    void n_login(String mobile, String deviceId);
}
