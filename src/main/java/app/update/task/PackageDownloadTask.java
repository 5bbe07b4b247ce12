/*
 * Brings an upgrade package to a verified local state: it decrypts an encrypted copy already on
 * disk, or downloads the package and then decrypts or checks it. All work goes through
 * UpdateManager's shared helpers, using a cache key made of the package name followed by its
 * suffix. Both paths end in an MD5 check against the server. Failures travel as UpgradeException,
 * and doInBackground turns them into the string result passed to ResultCallback. Progress goes to
 * a LoaderDialog fetched in onPreExecute, or to the global UpgradeCallback when there is none.
 */
package app.update.task;

import android.content.Context;
import android.os.AsyncTask;

import app.upgrade.UpgradeErrorCode;
import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.error.ServerException;
import app.upgrade.error.UpgradeException;
import app.upgrade.listener.UpgradeCallback;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.util.StringUtils;
import app.update.config.UpdateManager;
import app.update.dialog.LoaderDialog;

import cn.drarito.update.core.api.bean.ItvPackage;

/**
 * 下载与解密安装包的任务
 */
public class PackageDownloadTask extends AsyncTask<ItvPackage, Integer, String> {
    public static final String TAG = "appUpgrade";
    // 上下文
    public Context context = null;
    // 回调
    public ResultCallback listener = null;
    // Gui下载对话框
    public LoaderDialog progressCallback = null;

    public PackageDownloadTask(Context context, ResultCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public String doInBackground(ItvPackage... params) {
        // Only the first package passed to execute is handled.
        ItvPackage remotePkg = params[0];
        try {
            String pack_path = remotePkg.getName();
            String pack_key = remotePkg.getSuffix();
            // For example, name "update" with suffix ".zip" gives the key "update.zip", which
            // every cache lookup and delete uses.
            String key = pack_path + pack_key;

            // An encrypted package already cached skips the download and goes straight to
            // decryption.
            if (UpdateManager.errorHandler.hasEncryptedPackage(key)) {
                UpgradeLogger.logInfo(TAG, "encrypt update package exist , start decrypt");
                if (progressCallback != null) {
                    progressCallback.startUpgrade();
                }
                decryptPackage(remotePkg);
            } else {
                UpgradeLogger.logInfo(TAG, "start download update package");
                if (progressCallback != null) {
                    progressCallback.startDownload();
                }
                downloadPackage(remotePkg);
            }
        } catch (UpgradeException e) {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            // The exception message is the result text; when it is null or empty the exception's
            // display string for this context is used, so a failure never yields null, which stays
            // reserved for success.
            if (StringUtils.isNullOrEmpty(errorMsg)) {
                return e.toDisplayString(context);
            }
            return errorMsg;
        }
        return null;
    }

    /**
     * 下载安装包 checked等
     *
     * @param remotePkg
     * @throws DownloadException
     * @throws NetworkException
     */
    private void downloadPackage(ItvPackage remotePkg) throws NetworkException, DownloadException, ServerException {
        String pack_path = remotePkg.getName();
        String pack_key = remotePkg.getSuffix();
        String key = pack_path + pack_key;

        // 开始下载，通知回调
        publishProgress(111);
        // 升级包下载
        UpdateManager.fileManager.startDownload(context, remotePkg);
        // 判断加密包是否存在，存在就解密
        if (UpdateManager.errorHandler.hasEncryptedPackage(key)) {
            UpgradeLogger.logInfo(TAG, "update package encrypted , start decrypt");
            decryptPackage(remotePkg);
        } else {
            //  不存在，检测原始下载文件
            if (!UpdateManager.errorHandler.isUpdatePackageAvailable(key)) {
                UpgradeLogger.logError(TAG, "Download Fail");
                UpdateManager.errorHandler.deleteAllPackageCache(key);
                throw new NetworkException(UpgradeErrorCode.ExcBis, "package_download_fail");
            }
            // Completion goes either to the dialog or to the global callback, never to both.
            if (progressCallback != null) {
                progressCallback.notifyListener();
            } else {
                UpgradeCallback callback = UpdateManager.requestHandler.listener;
                if (callback != null) {
                    callback.onFinish();
                }
            }
            UpgradeLogger.logInfo(TAG, "download success");
            verifyPackage(remotePkg);
        }
    }

    /**
     * 安装包校验
     *
     * @param remotePkg
     */
    public void verifyPackage(ItvPackage remotePkg) throws NetworkException {
        int errorCode = 0;
        String errorMsg = null;
        UpgradeLogger.logInfo(TAG, "update package MD5 check start");
        // The status tracker compares the local file with the server's MD5 for this package.
        boolean checkResult = UpdateManager.statusTracker.isLocalFileMatchingServer(remotePkg);
        if (!checkResult) {
            remotePkg.setMessage("更新失败:MD5不匹配");
            remotePkg.setStatus(String.valueOf(errorCode));
            // The failed result is reported with the message set above and status "0" before the
            // local files are removed.
            UpdateManager.downloader.reportUpgradeEnd(context, remotePkg);
            // 解析、校验异常
            errorMsg = "package_verify_fail";
            NetworkException exception = new NetworkException(UpgradeErrorCode.ExcBis, errorMsg);
            String logMsg = "Checked Fail! UpdatePackage Not Match Server MD5";
            UpgradeLogger.logError(TAG, logMsg);

            // 删除下载安装包
            String packagePath = remotePkg.getName();
            String packageKey = remotePkg.getSuffix();
            String originalKey = packagePath + packageKey;
            // Both the name-plus-suffix entry and the bare-name entry are deleted so that neither
            // copy of a mismatched package survives.
            UpdateManager.errorHandler.deleteUpdatePackage(originalKey);
            UpdateManager.errorHandler.deleteUpdatePackage(packagePath);

            // The dialog is closed here and again in onPostExecute; the isShowing check keeps this
            // first close from acting on an already closed dialog.
            if (progressCallback != null && progressCallback.isShowing()) {
                progressCallback.dismiss();
            }
            throw exception;
        } else {
            UpgradeLogger.logInfo(TAG, "checked success");
        }
    }

    /**
     * 加密包解码
     *
     * @param pkg
     */
    private void decryptPackage(ItvPackage pkg) throws NetworkException, ServerException {
        String pack_path = pkg.getName();
        String pack_key = pkg.getSuffix();
        String key = pack_path + pack_key;
        if (progressCallback != null) {
            // The dialog enters its upgrade stage here as well, covering calls that come from
            // downloadPackage.
            progressCallback.startUpgrade();
        }
        // 解码
        UpdateManager.installer.decryptPackage(context, pkg);
        // 判断解码后的包是否存在，不存在就认定解密失败
        if (!UpdateManager.errorHandler.isUpdatePackageAvailable(key)) {
            UpgradeLogger.logError(TAG, "Decrypt Fail");
            // 删除安装包
            UpdateManager.errorHandler.deleteAllPackageCache(key);
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_decompression_fail");
        }
        if (progressCallback != null) {
            progressCallback.notifyListener();
        } else {
            UpgradeCallback callback = UpdateManager.requestHandler.listener;
            if (callback != null) {
                callback.onFinish();
            }
        }
        UpgradeLogger.logInfo(TAG, "decrypt success");
        verifyPackage(pkg);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // 开始进行下载的回调
        int state = values[0];
        if (state == 111) {
            UpgradeCallback callback = UpdateManager.requestHandler.listener;
            if (callback != null) {
                callback.start();
            }
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        if (progressCallback != null) {
            progressCallback.dismiss();
        }
        // The value passed on is null on success, or otherwise the error text from doInBackground.
        listener.onFinished(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is looked up on the UI thread before the background work starts; it may be
        // null, so every use elsewhere checks for it.
        progressCallback = UpdateManager.eventHandler.getInstaller();
    }

    public interface ResultCallback {
        void onFinished(String packagePath);
    }
}
