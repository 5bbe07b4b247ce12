/*
 * Routes a local update package to installation. dispatchInstall records the file size, then sends
 * files whose names end in imgs to OfflineDecryptTask, which feeds the decrypted result back into
 * dispatchInstall. Every other file goes to installFile, which starts the RecoveryInstallTask
 * countdown. Install failures come back through onFailure, which passes a system error message to
 * the event handler.
 */
package app.upgrade.install;

import android.content.Context;
import android.text.TextUtils;

import app.update.config.UpdateManager;
import app.upgrade.UpgradeErrorCode;
import app.upgrade.log.UpgradeLogger;
import app.update.task.OfflineDecryptTask;
import app.upgrade.error.VersionException;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;

public class PackageInstaller implements RecoveryInstallTask.FailureCallback {
    public static final String TAG = "itvUpgrade";

    public Context context = null;

    /**
     * Set when an imgs file is seen, and nothing in this class clears it. As a result, the
     * decrypted file keeps the encrypted-package message on its second pass through
     * dispatchInstall.
     */
    public boolean encryptedPackage = false;


    public PackageInstaller(Context context) {
        this.context = context;
    }

    /**
     * 安装更新包
     *
     * @param file 安装更新包文件
     */
    private void installFile(File file, ItvPackage itvPackage) {
        UpgradeLogger.logInfo(TAG, "start install package");
        // A missing or unreadable file is skipped and no failure is reported. Only an exception
        // while creating or starting the task calls onFailure.
        if (null == file) return;
        try {
            if (file.exists() && file.canRead()) {
                RecoveryInstallTask tipDialog = new RecoveryInstallTask(context, file, this);
                tipDialog.start(itvPackage);
            }
        } catch (Exception e) {
            onFailure();
        }
    }

    @Override
    public void onFailure() {
        VersionException error = new VersionException(UpgradeErrorCode.ExcSys, "package_recovery_fail");
        String msg = error.toDisplayString(context);
        UpdateManager.eventHandler.notifyState(msg, true);
    }

    public void decryptAndInstall(File decryptPackage, ItvPackage itvPackage) {
        new OfflineDecryptTask(context, decryptPackage, new OfflineDecryptTask.DecryptListener() {
            @Override
            public void onFileDecrypted(File unEncryptPackage) {
                // Re-enters dispatchInstall. A decrypted name ending in imgs would be sent for
                // decryption again.
                dispatchInstall(unEncryptPackage, itvPackage);
            }

            @Override
            public void onDecryptFailed(String unCryptFilePath) {
                if (!TextUtils.isEmpty(unCryptFilePath)) {
                    File file = new File(unCryptFilePath);
                    // deleteOnExit only schedules removal for when the VM exits, so the file stays
                    // until then.
                    file.deleteOnExit();
                    UpgradeLogger.logDebug(TAG, "delete temp decrypt file");
                }
            }
        }).execute();
    }

    /**
     * Installs the file stored under name plus suffix, which is where DecryptLoader renames its
     * output.
     */
    public void installPackage(ItvPackage itvPackage) {
        String packagePath = itvPackage.getName() + itvPackage.getSuffix();
        File updatePackFile = UpdateManager.errorHandler.getUpdatePackageFile(packagePath);
        installFile(updatePackFile, itvPackage);
    }

    public void dispatchInstall(File updatePackage, ItvPackage itvPackage) {
        try {
            itvPackage.setSize((int) updatePackage.length());
            String path = updatePackage.getName();
            // Only the end of the name is checked, so a file named ximgs counts as encrypted too.
            if (path.endsWith("imgs")) {
                encryptedPackage = true;
                itvPackage.setMessage("离线加密包更新");
                decryptAndInstall(updatePackage, itvPackage);
            } else {
                if (!encryptedPackage) {
                    itvPackage.setMessage("离线包更新");
                }
                installFile(updatePackage, itvPackage);
            }
        } catch (Exception e) {
            UpgradeLogger.logError(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public void installPath(String path, ItvPackage itvPackage) {
        File updatePackage = new File(path);
        dispatchInstall(updatePackage, itvPackage);
    }
}
