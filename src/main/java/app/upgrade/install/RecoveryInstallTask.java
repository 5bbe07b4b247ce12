/*
 * Shows a countdown dialog, then installs the package through recovery. start() posts the task,
 * and its run() sends a tick message and reposts itself every second. The handler calls
 * tickCountdown, which shows the count and, once the count falls below zero, stops the reposting
 * and sends the install message. installRecoveryPackage then dismisses the dialog and installs
 * through OtaInstaller for three fixed model names, or through RecoverySystem for any other,
 * reporting failures to the callback. The handler is static, so each new task replaces the one
 * that earlier tasks post through.
 */
package app.upgrade.install;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;

import app.update.config.UpdateManager;
import app.update.dialog.RecoveryDialog;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.util.StringUtils;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 处理恢复升级对话框
 */
public class RecoveryInstallTask implements Runnable {



    public RecoveryDialog progressDialog;

    public Context context = null;

    // 更新包文件
    public File packageFile = null;

    public FailureCallback callback = null;



    public interface FailureCallback {
        void onFailure();
    }

    // 消息服务类
    public static InstallHandler handler;
    public int countdown;

    public RecoveryInstallTask(Context context, File packageFile, FailureCallback callback) {
        // The starting count comes from configuration, and each tick lowers it by one.
        this.countdown = UpdateManager.configuration.recoveryCountdown;
        this.progressDialog = null;
        this.callback = null;
        this.packageFile = null;
        this.context = context;
        this.packageFile = packageFile;
        this.callback = callback;

        // 读取升级包默认倒计时
        this.countdown = countdown;

        /**
         * 初始化消息服务
         */
        handler = new InstallHandler(context, this);
        // InstallHandler uses the default Handler constructor, so the task must be built on a
        // thread that has a Looper. The dialog is given the same handler.
        progressDialog = new RecoveryDialog(context, RecoveryInstallTask.handler);
    }

    /**
     * 消息处理服务
     */
    public static class InstallHandler extends Handler {

        /**
         * Held weakly so the static handler does not keep a finished task alive. Messages for a
         * task that has been collected are ignored.
         */
        public WeakReference<RecoveryInstallTask> task;
        public Context context = null;

        public InstallHandler(Context context, RecoveryInstallTask task) {
            this.context = context;
            this.task = new WeakReference<RecoveryInstallTask>(task);
        }

        public void cancelCallbacks() {
            RecoveryInstallTask t = task.get();
            // Removes this task's pending run, which ends the one-second reposting.
            RecoveryInstallTask.getHandler().removeCallbacks(t);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecoveryInstallTask t = task.get();
            if (t != null) {
                switch (msg.what) {
                    // The count is read from the task's own field, and msg.obj is not used.
                    case 1: // tick_countdown
                        RecoveryInstallTask.tick(t);
                        break;
                    case 6: // start_install
                        RecoveryInstallTask.startInstall(t, context);
                        break;
                }
            }
        }
    }

    /**
     * 开始安装升级包
     */
    public static void startInstall(RecoveryInstallTask task, Context context) {
        task.installRecoveryPackage(context);
    }

    /**
     * 倒计时显示
     */
    public static void tick(RecoveryInstallTask task) {
        task.tickCountdown();
    }

    /**
     * 获取消息处理服务
     */
    public static InstallHandler getHandler() {
        return handler;
    }
    /**
     * 使用 Recovery 进行自动安装
     */
    private void installRecoveryPackage(Context context) {
        progressDialog.dismiss();
        try {
            String boxModel = UpdateManager.configuration.companyName;
            // companyName is matched as a box model: it is trimmed and lowercased in the English
            // locale, so case and surrounding spaces don't affect the match.
            if (!StringUtils.isNullOrEmpty(boxModel) && (boxModel.trim().toLowerCase(Locale.ENGLISH).equals("mpa340a")
                    || boxModel.trim().toLowerCase(Locale.ENGLISH).equals("mpa340b")
                    || boxModel.trim().toLowerCase(Locale.ENGLISH).equals("mpa340"))) {
                OtaInstaller otaInstaller = new OtaInstaller(context);
                otaInstaller.installOtaPackage(packageFile);
            } else {
                // On success this reboots the device into recovery. An IOException goes to the
                // callback.
                RecoverySystem.installPackage(context, packageFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure();
        } catch (Exception e1) {
            e1.printStackTrace();
            callback.onFailure();
        }
    }


    /**
     * Worked example: a starting count of 3 shows 3, 2, 1 and 0 on the first four ticks. On the
     * fifth tick the count is -1, so nothing is shown, the reposting is cancelled and message 6
     * starts the install, about five seconds after start.
     */
    private void tickCountdown() {
        if (countdown >= 0) {
            progressDialog.updateCountdown(countdown);
        }
        if (countdown-- < 0) {
            handler.cancelCallbacks();
            Message message = handler.obtainMessage(6);
            handler.sendMessage(message);
        }
    }

    /**
     * Saves the package info before the countdown begins. The immediate post makes the first count
     * appear at once.
     */
    public void start(ItvPackage itvPackage) {
        if (itvPackage.isStatusUpdatable()) {
            itvPackage.setMessage("更新开始");
        }
        UpdateManager.downloader.reportUpgradeBegin(itvPackage);
        UpgradeLogger.logDebug("itv.upgrade.RecoveryCounter", "Recovery start : save package info");
        UpdateManager.errorHandler.saveLastVersionInfo(context, itvPackage, true);
        handler.post(this);
        progressDialog.show();
    }

    @Override
    public void run() {
        Message message = handler.obtainMessage(1, countdown);
        handler.sendMessage(message);
        // Reposts itself every second until cancelCallbacks removes it.
        handler.postDelayed(this, 1000);
    }
}
