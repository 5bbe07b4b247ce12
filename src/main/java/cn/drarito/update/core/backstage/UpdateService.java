/*
 * Runs a background Android service that periodically asks an upgrade server for package info and
 * then drives download, decryption, MD5 checking and install prompts for the result.
 * onStartCommand picks the trigger, and schedulePeriod keeps a single java.util.Timer whose
 * PackageCheckTask calls requestPackageInfo and branches on the returned InstallState. Each run
 * then reschedules from the package's interval, from the retry interval after a download failure,
 * or stops the timer once a third-party zip is ready. Timer state and intervals live in static
 * fields, while currentPackage holds the package that dialog callbacks and posted runnables read
 * back through getCurrentPackage. Failures mark the package with status "0", report it, clean
 * cached files and rethrow, so the task's catch blocks choose the next period.
 */
package cn.drarito.update.core.backstage;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.update.config.UpdateManager;
import app.update.dialog.LoaderDialog;
import app.update.dialog.TipsDialog;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.log.UpgradePackageChecker.PackageStatus;
import app.upgrade.api.UpgradeApi;
import app.update.upgrade.UpgradeFlow;
import app.upgrade.install.PackageInstaller;
import app.upgrade.listener.UpgradeCallback;
import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.error.ServerException;
import app.upgrade.InstallState;
import app.upgrade.UpgradeErrorCode;
import app.upgrade.util.CryptoUtils;

import cn.drarito.update.core.api.bean.ItvPackage;
import app.device.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UpdateService extends Service {

    public static final String TAG = "itvUpgrade";
    /**
     * Message code posted to UpdateHandler to tell the registered UpgradeCallback that a download
     * has begun; it is also the code onDestroy clears from the queue.
     */
    public static final int UPDATE_MSG = 111;

    /**
     * Only one timer/task pair is live at a time: schedulePeriod and stopTimer always cancel both
     * before a new pair is created.
     */
    public Timer timer = null;
    public PackageCheckTask timerTask = null;
    public UpdateHandler handler = null;
    /**
     * Set by the show*Tips methods and read back by dialog listeners and posted runnables, so a
     * later check overwrites the package an open dialog will act on.
     */
    public ItvPackage currentPackage = null;
    /**
     * Check period in milliseconds; schedulePeriod stops the service when it is zero or negative,
     * so the -1 default means no schedule until onCreate loads the configuration.
     */
    public static long timeInterval = -1l;
    /**
     * Retry period in milliseconds, used only after a DownloadException in PackageCheckTask.
     */
    public static long factoryInterval = -1l;
    /**
     * Period of the live timer, with -1 meaning no timer has been scheduled yet; schedulePeriod
     * compares against it to skip rescheduling an unchanged period.
     */
    public static long currentPeriod = -1l;
    /**
     * Initial delay before the first check; after the first schedule it is replaced by the new
     * period.
     */
    public static long delay = 1000l;
    /**
     * Set once requestPackageInfo has switched from the third-party path to the APK path, so that
     * switch happens at most once per service instance.
     */
    public boolean apkUpgradeStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UpgradeLogger.logInfo(TAG, "onCreate");
        // Without a configuration, handler and intervals are never set up, which is why
        // onStartCommand and onDestroy also guard against missing state.
        if (UpdateManager.configuration == null) {
            return;
        }
        handler = new UpdateHandler(this);
        // Both intervals are copied into static fields, so the values are held per process rather
        // than per service instance.
        timeInterval = UpdateManager.configuration.checkInterval;
        factoryInterval = UpdateManager.configuration.retryInterval;
        UpdateManager.errorHandler.deleteEncryptDir();
        UpdateManager.eventHandler.bindProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system can deliver a null intent; the action is then null, no branch
        // below matches, and only the recovery and report calls run.
        String arg = intent == null ? null : intent.getStringExtra("action");
        if (UpdateManager.configuration != null) {
            // These two calls run on every start command, whatever the action, before the action
            // is checked.
            UpdateManager.downloader.recoverLastUpgrade(this);
            UpdateManager.downloader.reportThirdPartyResult(this);
            if (TextUtils.equals(arg, "cn.drarito.intent.action.UPGRADEMAIN")) {
                UpdateManager.eventHandler.checkUpdater();
            }
            if (TextUtils.equals(arg, "cn.drarito.intent.action.BOOTCOMPLETED")) {
                UpdateManager.fileManager.setRollBack(true);
                // Starts the regular schedule: with timeInterval at 3600000 the first check runs
                // after the 1000 ms default delay, then hourly.
                schedulePeriod(timeInterval);
            }
            if (TextUtils.equals(arg, "cn.drarito.intent.action.UPDATESTART")) {
                // A period of 1 ms makes the first check run after the default delay; that run
                // then reschedules from the package's own interval through applyPackageInterval.
                schedulePeriod(1l);
            }
        }
        // Keeps the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        UpgradeLogger.logDebug(TAG, "ItvUpgrade service destroy");
        // The timer is cancelled first so no new check starts while the installer and download are
        // being stopped.
        stopTimer();
        if (handler != null) {
            handler.removeMessages(UPDATE_MSG);
        }
        if (UpdateManager.installer != null) {
            UpdateManager.installer.stop();
        }
        if (UpdateManager.fileManager != null) {
            UpdateManager.fileManager.cancelDownload();
        }
    }

    /**
     * Converts the server interval from seconds to milliseconds, e.g. 600 becomes 600000. A null
     * package (the request threw) keeps the previous timeInterval, so schedulePeriod then usually
     * sees an unchanged period and leaves the timer alone.
     */
    private void setIntervalFromPackage(ItvPackage itvPackage) {

        if (itvPackage != null) {
            timeInterval = itvPackage.getInterval() * 1000L;
        }
        UpgradeLogger.logInfo(TAG, "time interval : " + timeInterval);
        schedulePeriod(timeInterval);
    }

    /**
     * The stop test reads the static timeInterval, not the argument. When the argument equals
     * currentPeriod nothing changes; otherwise the old timer is cancelled and a new one is made.
     * Example: first call with 3600000 keeps delay 1000 and sets currentPeriod 3600000; a later
     * call with 600000 sets delay and period to 600000.
     */
    private void schedulePeriod(long time_interval) {
        UpgradeLogger.logDebug(TAG, "current_period is :" + currentPeriod);
        if (timeInterval <= 0l) {
            stopTimer();
            // Stopping the service here ends all checking until it is started again.
            stopSelf();
        } else if (currentPeriod != time_interval) {
            stopTimer();
            // 首次调度使用默认延迟，之后以新周期作为延迟
            delay = currentPeriod == -1 ? delay : time_interval;
            currentPeriod = time_interval;
            timer = new Timer();
            timerTask = new PackageCheckTask();
            timer.schedule(timerTask, delay, currentPeriod);
            UpgradeLogger.logInfo(TAG, "delay : " + delay + " | period : " + currentPeriod);
        }
    }

    /**
     * Cancelling both the Timer and the task is harmless if the task was already cancelled, and
     * this is called from inside a running task when a zip is ready.
     */
    private void stopTimer() {
        UpgradeLogger.logDebug(TAG, "Timer stop");
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    public class PackageCheckTask extends TimerTask {
        /**
         * Runs on the Timer's background thread. Without an active network the run does nothing
         * and the existing schedule simply fires again.
         */
        public void run() {
            if (NetworkUtils.isActiveNetworkConnected(UpdateService.this)) {
                ItvPackage itvPackage = null;
                try {
                    // Event type 1 is passed as the query argument; a null parse result comes back
                    // as a NetworkException.
                    itvPackage = requestPackageInfo(1);
                    InstallState state = itvPackage.getInstallState();
                    if (state == InstallState.INSTALL_EXIST) {
                        UpgradeLogger.logInfo(TAG, "update package exist");
                        // A usable local package exists, so the user or listener is prompted
                        // without downloading again.
                        showInstallTips(itvPackage);
                    } else if (state == InstallState.INSTALL_REQUEST) {
                        UpgradeLogger.logInfo(TAG, "update package request");
                        String  jsonStr =itvPackage.getJson() ;
                        // Package JSON is stored before the download so it can be reloaded later,
                        // e.g. by requestPackageInfo when it deletes an old third-party package.
                        UpdateManager.errorHandler.savePackageInfo(UpdateService.this, jsonStr);
                        startSilentUpdate(itvPackage);
                    } else if (state == InstallState.INSTALLED) {
                        UpgradeLogger.logInfo(TAG, "update package installed is newest");
                    } else if (state == InstallState.INSTALL_THIRD_PARTY) {
                        // Third-party packages move through stages: NOT_EXIST is downloaded,
                        // IMGS_EXIST is decrypted, and the status is re-read after each step so a
                        // package that reaches ZIP_EXIST in the same run is handled below.
                        Enum factoryStatus = UpdateManager.statusTracker.getPackageStatus(UpdateService.this, itvPackage);
                        UpgradeLogger.logInfo(TAG, "INSTALL_THIRD_PARTY checkExist " + factoryStatus.toString());
                        if(factoryStatus == PackageStatus.NOT_EXIST) {
                            String  jsonStr =itvPackage.getJson() ;
                            UpdateManager.errorHandler.savePackageInfo(UpdateService.this,jsonStr);
                            startFactoryDownload(UpdateService.this,itvPackage);
                            factoryStatus = UpdateManager.statusTracker.getPackageStatus(UpdateService.this, itvPackage);
                        } else if(factoryStatus == PackageStatus.IMGS_EXIST) {
                            UpdateManager.installer.decryptThirdPartyPackage(UpdateService.this, itvPackage);
                            factoryStatus = UpdateManager.statusTracker.getPackageStatus(UpdateService.this, itvPackage);
                        }
                        if(factoryStatus == PackageStatus.ZIP_EXIST) {
                            // A zip that copies and passes the MD5 check is offered for install
                            // and the timer stops for good; the return skips the reschedule at the
                            // end.
                            boolean resultIsUsable= prepareZip(UpdateService.this,itvPackage);
                            if(resultIsUsable){
                                UpgradeLogger.logInfo(TAG, "tips install " + itvPackage.toString());
                                showZipInstallTips(itvPackage);
                                stopUpdateTimer(UpdateService.this);
                                return;
                            }else{
                                UpgradeLogger.logInfo(TAG, "delete error zip");
                                // A zip that fails preparation is deleted, and the run falls
                                // through to reschedule so the next check starts over.
                                UpdateManager.errorHandler.deletePackage(itvPackage.getName());
                            }
                        }

                    }
                    applyPackageInterval(UpdateService.this,itvPackage);
                } catch (DownloadException e) {
                    e.printStackTrace();
                    if (UpdateManager.requestHandler.listener != null) {
                        UpdateManager.requestHandler.listener.onException(e);
                    }
                    // Download failures retry at the configured retry interval instead of the
                    // package interval.
                    applySchedulePeriod(UpdateService.this,getFactoryInterval());
                } catch (NetworkException e) {
                    e.printStackTrace();
                    if (UpdateManager.requestHandler.listener != null) {
                        UpdateManager.requestHandler.listener.onException(e);
                    }
                    // itvPackage is still null if requestPackageInfo itself threw, so the previous
                    // period is kept.
                    applyPackageInterval(UpdateService.this,itvPackage);
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (UpdateManager.requestHandler.listener != null) {
                        UpdateManager.requestHandler.listener.onException(e);
                    }
                    applyPackageInterval(UpdateService.this,itvPackage);
                }
            }
        }
    }


    /**
     * Two paths share one outcome. With a dialog, the work waits for the user's confirm or cancel;
     * without one, it runs at once and hands listener calls to the handler. In both, a
     * still-encrypted package leads to another download or decrypt step, which can call back here
     * through installSilentPackage and prepareInstallTips.
     */
    public void showInstallTips(final ItvPackage receivedPackage)
        throws DownloadException, NetworkException, ServerException {
        currentPackage = receivedPackage;
        TipsDialog tipsDialog = UpdateManager.eventHandler.getDialog();
        if (tipsDialog != null) {
            Log.i(TAG, "tipsView != null");
            tipsDialog.setPackage(currentPackage);
            tipsDialog.show(new TipsDialog.TipsListener() {

                @Override
                public void onConfirm() {
                    // The listener reads currentPackage through getCurrentPackage at click time,
                    // so it sees whatever package was stored last, not necessarily
                    // receivedPackage.
                    getCurrentPackage(UpdateService.this).setStatus("1");
                    getCurrentPackage(UpdateService.this).setUpdateType("2");
                    getCurrentPackage(UpdateService.this)
                        .setMessage("自动更新:已经存在(下载完成)的更新包");
                    getCurrentPackage(UpdateService.this).setSilent(false);
                    String packageFullName = getCurrentPackage(UpdateService.this).getName()
                        + getCurrentPackage(UpdateService.this).getSuffix();
                    Log.i(TAG, "tipsInstall  actionPositive packageFullName=" + packageFullName);
                    if (UpdateManager.errorHandler.isUpdatePackageAvailable(packageFullName)) {
                        // forceCheck installs directly; otherwise the listener receives the
                        // package with its install path and is left to install it, and encrypted
                        // copies and other APKs are deleted after it is notified.
                        if (UpdateManager.configuration.forceCheck) {
                            new PackageInstaller(UpdateService.this).installPackage(getCurrentPackage(UpdateService.this));
                        } else {
                            if (UpdateManager.requestHandler.listener != null) {
                                File singleFile =
                                    UpdateManager.errorHandler.getUpdatePackageFile(packageFullName);
                                getCurrentPackage(UpdateService.this)
                                    .setInstallPath(singleFile.getAbsolutePath());
                                UpdateManager.requestHandler.listener.onPackageFound(
                                    getCurrentPackage(UpdateService.this));
                                UpdateManager.errorHandler.deleteEncryptedPackage(packageFullName);
                                UpdateManager.errorHandler
                                    .deleteEncryptedPackageFile(packageFullName);
                                UpdateManager.errorHandler.deleteOtherApks(packageFullName);
                            }
                        }
                    }
                    // Runs even after an install or notification: if an encrypted copy still
                    // exists, UpgradeFlow downloads or decrypts it again.
                    if(UpdateManager.errorHandler.hasEncryptedPackage(packageFullName)){
                        new UpgradeFlow(UpdateService.this).downloadPackage(getCurrentPackage(UpdateService.this), true);
                    }

                }

                @Override
                public void onCancel() {
                    UpdateManager.downloader.reportLater("以后更新");
                    // Saving with false records the declined version so later runs can take that
                    // into account.
                    UpdateManager.errorHandler.saveLastVersionInfo(UpdateService.this, getCurrentPackage(UpdateService.this), false);
                    UpdateManager.eventHandler.getDialog().dismiss();
                }
            });
        } else  if (tipsDialog == null) {
            Log.i(TAG, "tipsView == null");
            currentPackage.setStatus("1");
            currentPackage.setUpdateType("2");
            currentPackage.setMessage("自动更新:已经存在(下载完成)的更新包");
            currentPackage.setSilent(false);
            final String packageFullName = currentPackage.getName() + currentPackage
                .getSuffix();
            if (UpdateManager.errorHandler.isUpdatePackageAvailable(packageFullName)) {
                if (UpdateManager.configuration.forceCheck) {
                    new PackageInstaller(UpdateService.this).installPackage(currentPackage);
                } else {
                    if (UpdateManager.requestHandler.listener != null) {
                        // Posting moves the listener callback and file cleanup onto the handler's
                        // thread, the thread onCreate ran on, since this branch is reached from
                        // the Timer thread.
                        handler.post(new Runnable() {
                            public void run() {
                                File singleFile = UpdateManager.errorHandler.getUpdatePackageFile(packageFullName);
                                getCurrentPackage(UpdateService.this).setInstallPath(singleFile.getAbsolutePath());
                                UpdateManager.requestHandler.listener.onPackageFound(getCurrentPackage(UpdateService.this));
                                UpdateManager.errorHandler.deleteEncryptedPackage(packageFullName);
                                UpdateManager.errorHandler.deleteEncryptedPackageFile(packageFullName);
                                UpdateManager.errorHandler.deleteOtherApks(packageFullName);
                            }
                        });
                    }
                }
            }
            if (UpdateManager.errorHandler.hasEncryptedPackage(packageFullName)) {
                // Unlike the dialog path, this continues synchronously on the current thread
                // through silentDownloadPackage.
                silentDownloadPackage(currentPackage);
            }
        }
    }

    /**
     * Same prompt flow as showInstallTips for a prepared third-party zip, but there is no direct
     * install: the listener always gets the package, with its install path set to the file
     * getThirdZipPackageFile returns for the package name.
     */
    public void showZipInstallTips(final ItvPackage receivedPackage)
            throws DownloadException, NetworkException, ServerException {
        currentPackage = receivedPackage;
        TipsDialog tipsDialog = UpdateManager.eventHandler.getDialog();
        if (tipsDialog != null) {
            Log.i(TAG, "tipsView != null");
            tipsDialog.setPackage(currentPackage);
            tipsDialog.show(new TipsDialog.TipsListener() {

                @Override
                public void onConfirm() {
                    getCurrentPackage(UpdateService.this).setStatus("1");
                    getCurrentPackage(UpdateService.this).setUpdateType("2");
                    getCurrentPackage(UpdateService.this)
                            .setMessage("自动更新:已经存在(下载完成)的更新包");
                    getCurrentPackage(UpdateService.this).setSilent(false);

                        if (UpdateManager.requestHandler.listener != null) {
                            File singleFile =
                                    UpdateManager.errorHandler.getThirdZipPackageFile(getCurrentPackage(UpdateService.this).getName());
                            getCurrentPackage(UpdateService.this).setInstallPath(singleFile.getAbsolutePath());
                            UpdateManager.requestHandler.listener.onPackageFound(
                                    getCurrentPackage(UpdateService.this));

                        }

                }

                @Override
                public void onCancel() {
                    UpdateManager.downloader.reportLater("以后更新");
                    UpdateManager.errorHandler.saveLastVersionInfo(UpdateService.this, getCurrentPackage(UpdateService.this), false);
                    UpdateManager.eventHandler.getDialog().dismiss();
                }
            });
        } else  if (tipsDialog == null) {
            Log.i(TAG, "tipsView == null");
            currentPackage.setStatus("1");
            currentPackage.setUpdateType("2");
            currentPackage.setMessage("自动更新:已经存在(下载完成)的更新包");
            currentPackage.setSilent(false);

                    if (UpdateManager.requestHandler.listener != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                File singleFile = UpdateManager.errorHandler.getThirdZipPackageFile(getCurrentPackage(UpdateService.this).getName());
                                getCurrentPackage(UpdateService.this).setInstallPath(singleFile.getAbsolutePath());
                                UpdateManager.requestHandler.listener.onPackageFound(getCurrentPackage(UpdateService.this));
                            }
                        });
                    }
        }
    }

    /**
     * silent_mode 1 together with notifyEnabled downloads right away without asking; any other
     * mode goes through showSilentTips, which asks first when a dialog is available.
     */
    public void startSilentUpdate(final ItvPackage itvPackage)
        throws DownloadException, NetworkException, ServerException {
        UpgradeLogger.logInfo(TAG, "silent start request packageInfo");
        int silent_mode = itvPackage.getSilentMode();
        UpgradeLogger.logInfo(TAG, "silent_mode : " + silent_mode);
        if (silent_mode == 1 && UpdateManager.configuration.notifyEnabled) {
            UpgradeLogger.logInfo(TAG, "start download silent");
            itvPackage.setStatus("1");
            itvPackage.setUpdateType("1");
            itvPackage.setMessage("静默更新:下载开始");
            itvPackage.setSilent(true);
            UpdateManager.downloader.reportDownloadBegin(itvPackage);
            // Sent before the download so UpdateHandler can call the listener's start callback
            // while the download runs.
            handler.sendEmptyMessage(UPDATE_MSG);
            UpdateManager.fileManager.startDownload(UpdateService.this, itvPackage);
            // Acts on whatever startDownload left on disk: encrypted, plain, or missing.
            silentDownloadPackage(itvPackage);
        } else {
            UpgradeLogger.logInfo(TAG, "silent tips download");
            showSilentTips(itvPackage);
        }
    }

    /**
     * Three outcomes by file state: an encrypted package is decrypted and passed to
     * installSilentPackage; a plain package is MD5-checked and offered for install; neither means
     * failure, and a DownloadException is thrown after cleanup.
     */
    private void silentDownloadPackage(ItvPackage int_package)
        throws NetworkException, DownloadException, ServerException {
        String packageFullName = int_package.getName() + int_package.getSuffix();
        if (UpdateManager.errorHandler.hasEncryptedPackage(packageFullName)) {
            UpgradeLogger.logInfo(TAG, "silent start updatePackage decrypt");
            // The installer is reset before each decrypt so state from an earlier package does not
            // carry over.
            UpdateManager.installer.reset();
            UpdateManager.installer.decryptPackage(UpdateService.this, int_package);
            installSilentPackage(int_package);
        } else {
            if (UpdateManager.errorHandler.isUpdatePackageAvailable(packageFullName)) {
                UpgradeLogger.logInfo(TAG, "silent download complete");
                LoaderDialog loaderDialog = UpdateManager.eventHandler.getInstaller();
                // Completion goes to the loader dialog when one exists, and to the listener's
                // onFinish only otherwise.
                if (loaderDialog != null) {
                    loaderDialog.notifyListener();
                } else if (UpdateManager.requestHandler.listener != null) {
                    UpdateManager.requestHandler.listener.onFinish();
                }
                checkPackageMd5(int_package);
                prepareInstallTips(int_package);
            } else {
                int_package.setMessage("更新失败:找不到更新包");
                int_package.setStatus("0");
                UpdateManager.downloader.reportUpgradeEnd(UpdateService.this, int_package);

                DownloadException e = new DownloadException(UpgradeErrorCode.ExcNet,
                    "package_download_fail");
                UpgradeLogger.logError(TAG, "Silent Download Fail! Reason : UpdatePackage Not Exist");
                // All cached copies are removed so the next check starts with no local package.
                UpdateManager.errorHandler.deleteAllPackageCache(packageFullName);
                LoaderDialog loaderDialog = UpdateManager.eventHandler.getInstaller();
                if (loaderDialog != null&&loaderDialog.isShowing()) {
                    String errMsg = e.toDisplayString(UpdateService.this);
                    loaderDialog.dismiss();
                    UpdateManager.eventHandler.notifyState(errMsg, false);
                }
                if (UpdateManager.requestHandler.listener != null) {
                    UpdateManager.requestHandler.listener.onException(e);
                }
                // The PackageCheckTask catch block also passes this exception to the listener and
                // then reschedules at the retry interval.
                throw e;
            }
        }
    }

    /**
     * Called after decrypting; a missing plain package throws NetworkException, so
     * PackageCheckTask keeps the package interval rather than the retry interval.
     */
    private void installSilentPackage(ItvPackage int_package)
        throws DownloadException, NetworkException, ServerException {
        String packageFullName = int_package.getName() + int_package.getSuffix();
        if (UpdateManager.errorHandler.isUpdatePackageAvailable(packageFullName)) {
            UpgradeLogger.logInfo(TAG, "silent updatePackage decrypt success");
            LoaderDialog loaderDialog = UpdateManager.eventHandler.getInstaller();
            if (loaderDialog != null) {
                loaderDialog.notifyListener();
            } else if (UpdateManager.requestHandler.listener != null) {
                UpdateManager.requestHandler.listener.onFinish();
            }
            // MD5 is checked before prompting; a mismatch throws and prepareInstallTips is
            // skipped.
            checkPackageMd5(int_package);
            prepareInstallTips(int_package);
        } else {
            int_package.setMessage("更新失败:找不到压缩包");
            int_package.setStatus("0");
            UpdateManager.downloader.reportUpgradeEnd(UpdateService.this, int_package);

            NetworkException e = new NetworkException(UpgradeErrorCode.ExcBis,
                "package_download_fail");
            UpdateManager.errorHandler.deleteAllPackageCache(packageFullName);
            LoaderDialog loaderDialog = UpdateManager.eventHandler.getInstaller();
            if (loaderDialog != null&&loaderDialog.isShowing()) {
                String errMsg = e.toDisplayString(UpdateService.this);
                loaderDialog.dismiss();
                UpdateManager.eventHandler.notifyState(errMsg, false);
            }
            throw e;
        }
    }
    /**
     * Static wrapper so the inner task can reach the private download method through the service
     * instance.
     */
    public static void startFactoryDownload(UpdateService updateService, ItvPackage itvPackage) throws  DownloadException, ServerException,NetworkException{
        updateService.downloadFactoryUpgrade(itvPackage);
    }

    /**
     * Returns true only when the zip at the target path matches the server MD5: an existing
     * matching file is reused without copying, otherwise the source is copied over it in 1 KiB
     * chunks, made readable with chmod 644, and hashed again. A missing source, a rejected name,
     * an I/O error, an interrupted chmod or a final MD5 mismatch returns false.
     */
    private boolean copyZipToDir(ItvPackage itvPackage) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            String appId = UpdateManager.configuration.appId;
            File encryptFile = UpdateManager.errorHandler.getThirdZipPackageFile(itvPackage.getName());
            if(!encryptFile.exists()){
                Log.e(TAG, "thirdparty zip file not exists!") ;
                return false;
            }
            String zipName = itvPackage.getName() + ".zip";
            // The name is checked before any stream is opened, so a rejected name returns without
            // touching files.
            if (!isPlainFileName(zipName)) {
                Log.e(TAG, "invalid thirdparty zip name: " + zipName);
                return false;
            }
            in = new FileInputStream(encryptFile);
            // The target is the package name plus ".zip" inside the configured appId path.
            File updateDir = new File(appId, zipName);
            // 已存在且MD5与服务器一致的压缩包直接复用
            if (!updateDir.exists()) {
                updateDir.createNewFile();
                Log.i(TAG, "createNewFile " + updateDir.getAbsolutePath());
            } else {
                String updateDirFileMD5 = CryptoUtils.md5Of(updateDir);
                Log.i(TAG, "updateDirFileMd5 md5:" + updateDirFileMD5);
                String serverMD5 = itvPackage.getMd5();
                Log.i(TAG, "serverMD5 md5:" + serverMD5);
                // equalsIgnoreCase returns false for a null server MD5, so the file is then copied
                // over again.
                if (updateDirFileMD5.equalsIgnoreCase(serverMD5)) {
                    Log.i(TAG, "updateDirFileMD5 is same to serverMD5，updateDirFile path= " + updateDir.getAbsolutePath());
                    itvPackage.setInstallPath(updateDir.getAbsolutePath());
                    return true;
                }
            }
            // Opening the stream truncates an existing file whose MD5 did not match, so the old
            // content is replaced.
            out = new FileOutputStream(updateDir);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            String commadStr="chmod 644 "+updateDir.getAbsolutePath();
            Process process = Runtime.getRuntime().exec(commadStr);
            // A failed chmod is only logged; the MD5 check below still decides the result.
            if(process.waitFor()==0){
                Log.i(TAG, "chmod File " + updateDir.getAbsolutePath() + " success");
            }else{
                Log.e(TAG, "chmod File " + updateDir.getAbsolutePath() + " failed");
            }
            itvPackage.setInstallPath(updateDir.getAbsolutePath());
            Log.i(TAG, "copy File " + updateDir.getAbsolutePath() + " success");

            String packageMD5 = CryptoUtils.md5Of(updateDir);
            Log.i(TAG, "chmod updateDirFileMd5 md5:" + packageMD5);
            String serverMD5 = itvPackage.getMd5();
            Log.i(TAG, "chmod serverMD5 md5:" + serverMD5);
            // On mismatch the copied file stays in place and false is returned; the caller then
            // deletes the package.
            if (packageMD5.equalsIgnoreCase(serverMD5)) {
                Log.i(TAG, "chmod updateDirFileMD5 is same to serverMD5");
                itvPackage.setInstallPath(updateDir.getAbsolutePath());
                return true;
            }else{
                Log.w(TAG, "copy File check md5&length failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed on every exit path; close errors are ignored so they cannot
            // change the result.
            try {
                if (null != in) {
                    in.close();
                }
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Accepts only a single path component: "pkg.zip" passes, while "a/b.zip", "..", an empty
     * string or a name with NUL fails. The final check also catches any name that File would
     * reduce to something different.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0 || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.equals(new File(name).getName());
    }

    /**
     * Single entry point after a successful MD5 check; it just hands off to showInstallTips.
     */
    public void prepareInstallTips(final ItvPackage int_package)
        throws DownloadException, NetworkException, ServerException {
        UpgradeLogger.logInfo(TAG, "tips install tipsPrepare");
        showInstallTips(int_package);
    }

    private void showSilentTips(final ItvPackage int_package) throws NetworkException,
        DownloadException, ServerException {
        currentPackage = int_package;
        TipsDialog tipsDialog = UpdateManager.eventHandler.getDialog();
        // A dialog that is already showing falls through both branches, so this call does nothing
        // and the current prompt stays in charge.
        if (tipsDialog != null && !tipsDialog.isShowing()) {
            tipsDialog.setPackage(currentPackage);
            tipsDialog.show(new TipsDialog.TipsListener() {

                @Override
                public void onConfirm() {
                    getCurrentPackage(UpdateService.this).setStatus("1");
                    getCurrentPackage(UpdateService.this).setUpdateType("2");
                    getCurrentPackage(UpdateService.this).setMessage("自动更新:下载开始");
                    getCurrentPackage(UpdateService.this).setSilent(true);
                    UpdateManager.downloader.reportDownloadBegin(getCurrentPackage(UpdateService.this));
                    // On confirm the download runs through UpgradeFlow with true, not through
                    // silentDownloadPackage.
                    new UpgradeFlow(UpdateService.this).downloadPackage(getCurrentPackage(UpdateService.this), true);
                }

                @Override
                public void onCancel() {
                    UpdateManager.errorHandler.saveLastVersionInfo(UpdateService.this, getCurrentPackage(UpdateService.this), false);
                    UpdateManager.downloader.reportLater("以后更新");
                    UpdateManager.eventHandler.getDialog().dismiss();
                }
            });
        } else if (tipsDialog == null) {
            currentPackage.setStatus("1");
            currentPackage.setUpdateType("2");
            currentPackage.setMessage("自动更新:下载开始");
            currentPackage.setSilent(true);
            UpdateManager.downloader.reportDownloadBegin(currentPackage);
            // With no dialog this behaves like the silent branch of startSilentUpdate: notify
            // start, download, then act on the result.
            handler.sendEmptyMessage(UPDATE_MSG);
            UpdateManager.fileManager.startDownload(UpdateService.this, currentPackage);
            silentDownloadPackage(currentPackage);
        }
    }

    /**
     * Builds the package from the server reply and picks its InstallState. A usable cache gives
     * INSTALL_THIRD_PARTY when storeName is "3" and INSTALL_EXIST otherwise. Without a cache,
     * storeName "3" compares versions with upgradeType, and any other value asks isVersionChanged
     * with the auth token, giving INSTALL_REQUEST or INSTALLED.
     */
    public ItvPackage requestPackageInfo(int eventType) throws DownloadException, NetworkException {
        JSONObject jsonObject = new UpgradeApi().queryUpgrade(String.valueOf(eventType));
        ItvPackage itvPackage = ItvPackage.fromJson(jsonObject);
        if (itvPackage == null) {
            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_info_request_fail");
        }
        // The dialog flag is refreshed on every request, so it follows the latest package type and
        // configuration.
        boolean silentTips = itvPackage.getType() == 1 && UpdateManager.configuration.showDialog;
        UpdateManager.eventHandler.setReady(silentTips);
        // The raw JSON is kept on the package so savePackageInfo can store it unchanged later.
        itvPackage.setJson(jsonObject.toString());
        boolean isLocalExist = UpdateManager.statusTracker.isCacheUsable(UpdateService.this, itvPackage);
        UpgradeLogger.logInfo(TAG, "requestPackageInfo  jsonObject: "+ jsonObject.toString() );
        if (isLocalExist) {
            if("3".equals(UpdateManager.configuration.storeName)){
                itvPackage.setInstallState(InstallState.INSTALL_THIRD_PARTY);
            }else{
                itvPackage.setInstallState(InstallState.INSTALL_EXIST);
            }
        } else {
            if("3".equals(UpdateManager.configuration.storeName)&&!apkUpgradeStarted){
                String factoryVersion = UpdateManager.configuration.upgradeType;
                String serverVersion = itvPackage.getVersion();
                Log.i(TAG, "NewVersion:" +serverVersion+" ,FactoryVersion:"+factoryVersion);
                // A blank server version or one equal to upgradeType means no third-party upgrade
                // is needed: the old package is deleted, storeName is switched to "2" and the
                // interval set to 10, so setIntervalFromPackage schedules the next check 10000 ms
                // later, and that check takes the isVersionChanged branch.
                if (StringUtils.isBlank(serverVersion) || serverVersion.equals(factoryVersion)) {
                    Log.i(TAG, "no factory upgrade version, start apk upgrade");
                    ItvPackage oldPackageInfo = UpdateManager.errorHandler.loadPackageInfo(UpdateService.this);
                    if (oldPackageInfo != null) {
                        UpdateManager.errorHandler.deletePackage(oldPackageInfo.getName());
                    }
                    UpdateManager.configuration.storeName = "2";
                    apkUpgradeStarted= true;
                    itvPackage.setInstallState(InstallState.INSTALLED);
                    itvPackage.setInterval(10L);
                }else{
                    itvPackage.setInstallState(InstallState.INSTALL_THIRD_PARTY);
                }
            }else{
                String updateToken = UpdateManager.configuration.authToken;
                String serverVersion = itvPackage.getVersion();
                boolean isUpdated = UpdateManager.statusTracker.isVersionChanged(updateToken,serverVersion);
                itvPackage.setInstallState(isUpdated ? InstallState.INSTALL_REQUEST : InstallState.INSTALLED);
            }
        }
        return itvPackage;
    }

    private void downloadFactoryUpgrade(ItvPackage itvPackage) throws DownloadException, ServerException,
            NetworkException {
        Log.i(TAG, "download factory upgrade File");
        // Notifies the listener's start callback before the third-party download begins.
        handler.sendEmptyMessage(UPDATE_MSG);
        UpdateManager.fileManager.downloadThirdParty(this, itvPackage);
    }

    /**
     * The static helpers below expose private instance methods and fields to the inner task and
     * listeners, always through an explicit service reference.
     */
    public static void stopUpdateTimer(UpdateService updateService) {
        updateService.stopTimer();
    }

    public static boolean prepareZip(UpdateService updateService,ItvPackage itvPackage) {
        return updateService.copyZipToDir(itvPackage);
    }

    public static void applyPackageInterval(UpdateService updateService,ItvPackage itvPackage) {
        updateService.setIntervalFromPackage(itvPackage);
    }

    public static void applySchedulePeriod(UpdateService updateService, long ms) {
        updateService.schedulePeriod(ms);
    }

    public static ItvPackage getCurrentPackage(UpdateService updateService) {
        return updateService.currentPackage;
    }

    public static long getFactoryInterval() {
        return factoryInterval;
    }

    /**
     * Holds the service only weakly so queued messages do not keep a destroyed service in memory.
     */
    public static class UpdateHandler extends Handler {
        public WeakReference<UpdateService> serviceRef = null;

        public UpdateHandler(UpdateService serviceRef) {
            this.serviceRef = new WeakReference<UpdateService>(serviceRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UpdateService service= serviceRef.get();
            // The null result is only logged; UPDATE_MSG is still handled because it needs only
            // the static listener.
            if (service == null) {
               Log.w("itv.upgrade","UpdateService Is Null!!!");
            }
            switch (msg.what) {
                case UPDATE_MSG:
                    UpgradeCallback callback = UpdateManager.requestHandler.listener;
                    if (callback != null) {
                        callback.start();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Compares the local file with the server MD5 through statusTracker. A mismatch reports
     * failure, deletes the plain package, dismisses any showing loader dialog with the error text,
     * notifies the listener and throws, so callers never reach the install prompt.
     */
    public void checkPackageMd5(ItvPackage int_package)
        throws NetworkException {
        UpgradeLogger.logInfo(TAG, "update package MD5 check start");
        if (!UpdateManager.statusTracker.isLocalFileMatchingServer(int_package)) {
            int_package.setMessage("更新失败:MD5不匹配");
            int_package.setStatus("0");
            UpdateManager.downloader.reportUpgradeEnd(UpdateService.this, int_package);

            NetworkException e = new NetworkException(UpgradeErrorCode.ExcBis,
                "package_download_fail");
            UpgradeLogger.logError(TAG, "Checked Fail! UpdatePackage Not Match Server MD5");
            String name = int_package.getName();
            String packageFullName = name + int_package.getSuffix();
            // Only the plain update package is deleted here, unlike the full cache cleanup in the
            // other failure paths.
            UpdateManager.errorHandler.deleteUpdatePackage(packageFullName);

            LoaderDialog dialog = UpdateManager.eventHandler.getInstaller();
            if (dialog != null&&dialog.isShowing()) {
                String message = e.toDisplayString(UpdateService.this);
                dialog.dismiss();
                UpdateManager.eventHandler.notifyState(message, false);
            }
            if (UpdateManager.requestHandler.listener != null) {
                UpdateManager.requestHandler.listener.onException(e);
            }
            throw e;
        } else {
            UpgradeLogger.logInfo(TAG, "checked success");
        }
    }

}
