/*
 * Stores one UpgradeCallback, set through setOnDownloadListener and read from the public field.
 */
package app.upgrade.ui;

import app.upgrade.listener.UpgradeCallback;

public class DownloadHolder {
    public UpgradeCallback listener = null;
    public void setOnDownloadListener(UpgradeCallback listener){
        this.listener = listener;
    }
}
