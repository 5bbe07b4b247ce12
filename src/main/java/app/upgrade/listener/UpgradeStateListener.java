/*
 * Listener for the start of an upgrade check, an available ItvPackage, or a failure carrying its
 * exception.
 */
package app.upgrade.listener;

import cn.drarito.update.core.api.bean.ItvPackage;

public interface UpgradeStateListener {
    void onStart();

    void onUpgradeAvailable(ItvPackage upgradePackage);

    void onFailure(Exception e);
}
