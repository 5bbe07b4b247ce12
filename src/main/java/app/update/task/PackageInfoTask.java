/*
 * Asks the upgrade server for package information in the background and tags the returned package
 * with an install state before handing it to PackageInfoListener. requestPackageInfo parses the
 * server JSON, marks in UpdateManager whether an upgrade dialog should be ready, and then picks
 * INSTALL_EXIST, INSTALL_REQUEST or INSTALLED from the shared status tracker. A CancelableDialogs
 * obtained in onPreExecute is shown while the request runs and dismissed in onPostExecute. Request
 * errors become a package in the INSTALL_ERROR state, so the listener gets null only when the
 * dialog is cancelled.
 */
package app.update.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.upgrade.InstallState;
import app.upgrade.UpgradeErrorCode;
import app.upgrade.api.UpgradeApi;
import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.error.UpgradeException;
import app.upgrade.log.UpgradeLogger;
import app.update.config.UpdateManager;
import app.update.dialog.CancelableDialogs;

import cn.drarito.update.core.api.bean.ItvPackage;

import org.json.JSONObject;

public class PackageInfoTask extends AsyncTask<String, Integer, ItvPackage> implements DialogInterface.OnCancelListener {
    public static final String TAG = "appUpgrade";
    public PackageInfoListener listener = null;
    public Context context = null;
    // 进度对话框
    public CancelableDialogs progressDialog = null;

    public PackageInfoTask(Context context, PackageInfoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ItvPackage doInBackground(String... params) {
        ItvPackage responsePackage;
        try {
            // The query always uses mode 0, sent to the server as the string "0".
            responsePackage = requestPackageInfo(0);
        } catch (UpgradeException e) {
            // Failures are turned into a placeholder package carrying the display message, so
            // callers check the install state rather than catch exceptions.
            responsePackage = new ItvPackage();
            responsePackage.setMessage(e.toDisplayString(context));
            responsePackage.setInstallState(InstallState.INSTALL_ERROR);
        }
        return responsePackage;
    }

    @Override
    public void onPostExecute(ItvPackage result) {
        super.onPostExecute(result);
        if (progressDialog != null) {
            progressDialog.dismissAll();
        }
        listener.onResult(result);
    }

    public ItvPackage requestPackageInfo(int mode) throws DownloadException, NetworkException {
        UpgradeLogger.logInfo(TAG, "update mode : " + String.valueOf(mode));

        UpgradeApi api = new UpgradeApi();
        JSONObject jsDataObj = api.queryUpgrade(String.valueOf(mode));

        ItvPackage remotePkg = ItvPackage.fromJson(jsDataObj);
        if (remotePkg == null) {
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_info_request_fail");
        }
        // The dialog is made ready only when the package type is 1 and the configuration enables
        // dialogs.
        boolean isTriggered = (remotePkg.getType() == 1);
        boolean isUpgrade = (isTriggered && UpdateManager.configuration.showDialog == true);

        UpdateManager.eventHandler.setReady(isUpgrade);

        // 设置升级信息json数据
        remotePkg.setJson(jsDataObj.toString());
        boolean checkExist = UpdateManager.statusTracker.isCacheUsable(context, remotePkg);
        UpgradeLogger.logInfo(TAG, "requestPackageInfo  checkExist: " + checkExist);
        // A usable local cache takes precedence; the version comparison runs only when no cache
        // can be used.
        if (checkExist) {
            remotePkg.setInstallState(InstallState.INSTALL_EXIST);
        } else {
            String path = UpdateManager.configuration.authToken;
            String downlistener = remotePkg.getVersion();
            boolean isSignatureFail = UpdateManager.statusTracker.isVersionChanged(path, downlistener);
            // When isVersionChanged returns true the package needs installing, otherwise it is
            // already installed.
            InstallState installType = isSignatureFail ? InstallState.INSTALL_REQUEST : InstallState.INSTALLED;
            remotePkg.setInstallState(installType);
        }

        return remotePkg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel(true);
        listener.onResult(null);
        UpgradeLogger.logDebug(TAG, "ota package request cancel");
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = UpdateManager.eventHandler.getDownloader();
        // The dialog is only shown if it is not already showing, so a dialog left open by another
        // request is not shown a second time.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.showAll();
        }
    }

    public interface PackageInfoListener {
        void onResult(ItvPackage pkg);
    }
}
