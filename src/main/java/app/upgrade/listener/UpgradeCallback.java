/*
 * Callback set for an upgrade run: start and finish, a found ItvPackage, an error with a request
 * code and four strings, an exception, and status changes carrying strings, a flag and an int.
 */
package app.upgrade.listener;

import cn.drarito.update.core.api.bean.ItvPackage;

public interface UpgradeCallback {

    void start();

    void onFinish();

    void onPackageFound(ItvPackage eventInfo);

    void onError(int requestCode, String username, String proxyHost, String username1, String proxyUser);

    void onException(Exception exc);

    void onStatusChanged(String msg, boolean whitelisted, int info, String proxyUser, String proxyPass, String proxyHost, String deviceId);

}
