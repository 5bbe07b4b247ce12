/*
 * Downloads an update package or a third-party package over HTTP into a local file. It resumes
 * from the length the file already has, using a Range request when the configuration allows it,
 * and reports progress through a Handler about once a second. startDownload and downloadThirdParty
 * each run an attempt loop: connect, seek a RandomAccessFile, copy the stream in 1 MiB reads, and
 * on an exception let handleResponseCode either fail for good or pause in waitForStop before the
 * next attempt. The flags here and the inherited cancelled, bytesDone and totalSize are shared
 * between the calling thread and run(), which executes on the handler's looper. cancelDownload
 * sets cancelled, which ends the read loop and the attempt loop; startDownload then goes to
 * finishDownload, which moves the file into place and reports status through updateStatus.
 */
package app.upgrade.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.update.config.UpdateManager;
import app.upgrade.UpgradeErrorCode;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.listener.UpgradeCallback;
import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.error.ServerException;
import app.upgrade.util.NumberUtils;
import app.upgrade.util.StreamUtils;
import app.upgrade.util.StringUtils;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PackageDownloader extends ProgressLoader implements Runnable {

    public static final String TAG = "itvUpgrade";
    /**
     * True once a connection is streaming data; run() only notifies listeners while it is set.
     */
    public boolean downloading = false;
    /**
     * Set while waitForStop pauses between attempts; while true, run() does not repost itself, so
     * progress ticks stop until the next attempt clears it.
     */
    public boolean waiting = false;
    public Handler handler = null;
    /**
     * When set, the next resumed attempt backs its start offset off by 1 MiB before building the
     * Range header; it is cleared once applied or on finish or error.
     */
    public boolean rollBack = false;

    /**
     * new Handler() binds to the constructing thread's Looper, so the object must be created on a
     * thread that has one, and run() executes there.
     */
    public PackageDownloader() {
        handler = new Handler();
    }

    private void onDownloadError(Exception ex, int respCode, ItvPackage itvPackage) {
        // Resets every flag and stops progress ticks before reporting, so no further status
        // callbacks follow a failure.
        downloading = false;
        waiting = false;
        rollBack = false;
        // The partial file is removed, so a later start begins again from byte zero.
        UpdateManager.errorHandler.deletePackage(itvPackage.getName());
        handler.removeCallbacks(this);
        String msg = "unknown";
        if (ex != null) {
            msg = ex.getMessage();
            ex.printStackTrace();
            UpgradeLogger.logWarn(TAG, msg);
        }
        // A 404 replaces the exception's message with a fixed not-found message, even when an
        // exception message was set.
        if (respCode == 404) {
            msg = "下载失败:更新包地址不存在";
        }
        updateStatus(itvPackage, msg, "0");
    }

    /**
     * 结束下载
     */
    private void finishDownload(Context context, String url, File downloadPath, ItvPackage itvPackage) throws NetworkException {
        // Reached when the attempt loop in startDownload exits, either after a complete read or
        // after cancellation; every failure here deletes the file, reports status "0" and throws
        // NetworkException.
        downloading = false;
        rollBack = false;
        handler.removeCallbacks(this);
        String fileName = itvPackage.getName() + itvPackage.getSuffix();
        if (!cancelled) {
            // A URL ending in ".imgs" is moved to the encrypted-package location; any other URL
            // goes to the update package file and, if configured, is also copied for recovery.
            if (url.endsWith(".imgs")) {
                File renameFile = UpdateManager.errorHandler.getEncryptedFile(fileName);
                boolean isSuccess = downloadPath.renameTo(renameFile);
                if (!isSuccess) {
                    UpgradeLogger.logError(TAG, "Encrypt Update Package Rename Fail!");
                    UpdateManager.errorHandler.deletePackage(fileName);
                    updateStatus(itvPackage, "下载失败:本地更新文件重命名失败", "0");
                    throw new NetworkException(UpgradeErrorCode.ExcBis, "package_download_fail");
                }
            } else {
                File renameFile = UpdateManager.errorHandler.getUpdatePackageFile(fileName);
                boolean isSuccess = downloadPath.renameTo(renameFile);
                if (isSuccess) {
                    if (UpdateManager.configuration.copyToRecovery) {
                        File recoveryFile = UpdateManager.errorHandler.getRecoveryPackageFile();
                        boolean success = UpdateManager.errorHandler.copyFile(renameFile, recoveryFile);
                        if (!success) {
                            UpgradeLogger.logError(TAG, "Recovery Package Copy Fail!");
                            UpdateManager.errorHandler.deleteRecoveryPackage();
                            UpdateManager.errorHandler.deleteAllPackageCache(fileName);
                            updateStatus(itvPackage, "下载失败:本地更新文件复制到更新存储路径失败", "0");
                            throw new NetworkException(UpgradeErrorCode.ExcBis, "package_download_fail");
                        } else {
                            // Only after a successful recovery copy are other packages removed,
                            // keeping the one named fileName.
                            UpdateManager.errorHandler.deleteOtherApks(fileName);
                        }
                    }
                } else {
                    UpgradeLogger.logError(TAG, "Update Package Rename Fail!");
                    UpdateManager.errorHandler.deletePackage(fileName);
                    updateStatus(itvPackage, "下载失败:本地更新文件重命名失败", "0");
                    throw new NetworkException(UpgradeErrorCode.ExcBis, "package_download_fail");
                }
            }
            // Status "1" marks success; every other path in this class reports "0".
            updateStatus(itvPackage, "下载完成", "1");
        } else {
            // Resetting the offset and deleting the file means a cancelled download never resumes;
            // the next start downloads from zero.
            bytesDone = 0;
            UpgradeLogger.logDebug(TAG, "stop download");
            UpdateManager.errorHandler.deletePackage(fileName);
            updateStatus(itvPackage, "用户停止下载", "0");
            throw new NetworkException(StringUtils.translate(context, "package_download_stop"));
        }
    }

    /**
     * 等待停止
     */
    private void waitForStop(Context context, Exception ex, int respCode, HttpURLConnection conn, ItvPackage itvPackage)
            throws DownloadException, ServerException, NetworkException {
        waiting = true;
        long startTime = System.currentTimeMillis();
        // Spins for up to 1000 ms, polling cancelled, which acts as the delay between a failed
        // attempt and the retry.
        while (true) {
            long currentTime = System.currentTimeMillis();
            if (cancelled) {
                break;
            }
            if (currentTime - startTime >= 1000) {
                // With a limit of 0 this posts one immediate tick; because waiting is still true,
                // that tick does not reschedule itself.
                changeDownloadSpeed(0);
                break;
            }
        }
        // Only a cancel during the pause turns into an error; otherwise the method returns and the
        // caller's loop retries.
        if (cancelled) {
            onDownloadError(ex, respCode, itvPackage);
            throw new NetworkException(StringUtils.translate(context, "package_download_stop"));
        }
    }

    /**
     * A limit of 0 posts the tick immediately, and any positive value delays it by that many
     * milliseconds.
     */
    private void changeDownloadSpeed(long timeLimit) {
        scheduleNext(timeLimit);
    }

    private void handleResponseCode(Context context, Exception ex, int respCode, HttpURLConnection conn, ItvPackage itvPackage) throws DownloadException, ServerException, NetworkException {
        // -1 means no response code was read before the exception. 200 and 206 are accepted. Any
        // other code, for example 416 for a bad range, is final: the file is deleted, the global
        // listener gets the original exception, and DownloadException ends the download.
        if (respCode != -1 && respCode != 200 && respCode != 206) {
            UpgradeLogger.logWarn(TAG, "Update Package Download Fail,Http Response Code Is : " + String.valueOf(respCode));
            onDownloadError(ex, respCode,itvPackage);
            DownloadException newEx = new DownloadException(UpgradeErrorCode.ExcNet, "package_download_fail");
            UpgradeCallback listener = UpdateManager.requestHandler.listener;
            if (listener != null) {
                listener.onException(ex);
            }
            throw newEx;
        } else if (ex instanceof FileNotFoundException) {
            // The package file can't be opened (a 4xx reply is handled above), so no retry helps.
            onDownloadError(ex, respCode, itvPackage);
            throw new ServerException(UpgradeErrorCode.ExcFile, "package_download_fail");
        } else {
            // Timeouts, resets and similar I/O errors with an accepted or absent code lead to a
            // pause and a retry that resumes from the current bytesDone.
            waitForStop(context, ex, respCode, conn, itvPackage);
        }
    }

    private void updateStatus(ItvPackage itvPackage, String msg, String status) {
        // The package object is updated in place and then handed to reportDownloadEnd, so the
        // receiver sees the new status and message.
        itvPackage.setStatus(status);
        itvPackage.setMessage(msg);
        UpdateManager.downloader.reportDownloadEnd(itvPackage);
    }

    public void startDownload(Context ctx, ItvPackage itvPackage) throws NetworkException, DownloadException, ServerException {
        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        File downloadPath;
        int respCode = -1;
        // Cleared at the start so a cancel from an earlier download does not stop this one at
        // once.
        cancelled = false;
        String url = itvPackage.getUrl();
        String text = itvPackage.getTitle();
        unusedText = text;
        String fileName = itvPackage.getName() + itvPackage.getSuffix();
        // An empty package URL falls back to the configured default; if that is empty too, the
        // download fails before any file is touched.
        if (TextUtils.isEmpty(url)) {
            url = UpdateManager.configuration.defaultUrl;
        }
        if (TextUtils.isEmpty(url)) {
            throw new DownloadException(UpgradeErrorCode.ExcNet, "package_download_fail");
        }
        UpdateManager.errorHandler.deleteOtherApks(fileName);
        // A URL ending in the configured imageDirectory is written to the encrypted temp location;
        // otherwise to the update temp file.
        if(url.endsWith(UpdateManager.configuration.imageDirectory)) {
            downloadPath = UpdateManager.errorHandler.getReadyEncryptedPackage(fileName);
        } else {
            downloadPath = UpdateManager.errorHandler.prepareUpdateTempFile(fileName);
        }
        if (downloadPath == null) {
            throw new ServerException(UpgradeErrorCode.ExcFile, "package_download_fail");
        }
        byte[] buffer = new byte[1024*1024];
        // The existing file length is the resume offset; offsets are kept as int, so the cast
        // wraps for files of 2 GiB or more.
        bytesDone = (int) downloadPath.length(); //文件已下载的长度;
        //开始下载
        while (!cancelled) {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(60 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                //开始下载数据时，将下载长度作为新的开始;
                raf = new RandomAccessFile(downloadPath, "rwd");
                if (bytesDone > 0) { //重新下载，新bytesDone值
                    if (UpdateManager.configuration.rangeSupported){
                        if (rollBack) {
                            // Example: bytesDone 5,000,000 becomes 3,951,424 and the header is
                            // "bytes=3951424-"; at 1,048,576 or less the offset is kept unchanged.
                            bytesDone = bytesDone - 1024*1024 > 0 ? bytesDone - 1024*1024 : bytesDone;
                            rollBack = false;
                        }
                        String httpRange = "bytes=" + bytesDone + "-";
                        conn.setRequestProperty("Range", httpRange);
                        if (progressBar != null) {
                            progressBar.setProgress(bytesDone);
                        }
                    }
                }
                conn.connect();
                respCode = conn.getResponseCode();
                if (respCode != 206 && respCode != 200) {
                    UpgradeLogger.logWarn(TAG, "HttpURLConnection response code : " + String.valueOf(respCode));
                }
                totalSize = conn.getContentLength();
                // A 200 reply carries the whole body even if a range was sent, so the file is
                // truncated and writing restarts at zero.
                if (respCode == 200 && bytesDone > 0) {
                    bytesDone = 0;
                    raf.setLength(0);
                }
                // After a 206, Content-Length counts only the remaining bytes. For example,
                // 6,048,576 remaining plus 3,951,424 done gives totalSize 10,000,000.
                // getContentLength returns -1 when the length is unknown.
                if (bytesDone > 0) {
                    totalSize = totalSize + bytesDone;
                    raf.seek(bytesDone);
                }
                if (progressBar != null) {
                    progressBar.setMax(totalSize);
                }
                sizeText = NumberUtils.divideToString(totalSize, 1024 * 1024, 2, 6);
                UpgradeLogger.logDebug(TAG, "the package size is : " + sizeText + "MB");
                is = conn.getInputStream();
                downloading = true;
                waiting = false;
                // Starts the progress ticks at once; run() then reposts itself every 1000 ms.
                scheduleNext(0);
                int count = 0;
                int read;
                while (!cancelled && (read = is.read(buffer)) != -1) {
                    count++;
                    // Each read adds to the inherited bytesSinceTick counter as well as to the
                    // running offset.
                    bytesSinceTick = bytesSinceTick + read;
                    bytesDone += read;
                    // The progress bar is updated only on every third read.
                    if ((progressBar != null) && (count % 3 == 0)) {
                        progressBar.setProgress(bytesDone);
                    }
                    raf.write(buffer, 0, read);
                }
                // After a cancel the outer loop condition is false, so control passes to
                // finishDownload's cancel branch.
                if (!cancelled) {
                    break;
                } // else while loop is entered again
            } catch (Exception ex) {
                // Either throws, which ends the whole download, or returns after the pause;
                // bytesDone is kept so the next attempt resumes.
                handleResponseCode(ctx, ex, respCode, conn, itvPackage);
            } finally {
                // Runs for every attempt, including failed ones, so each retry opens a fresh
                // connection and file handle.
                StreamUtils.closeAllWithTag(TAG, conn, is, raf);
            }
        }
        finishDownload(ctx, url, downloadPath, itvPackage);
    }

    /**
     * Uses the same attempt loop as startDownload but with no default URL and no progress bar or
     * ticks. It sets no downloading flag and does not call finishDownload. A cancel ends it
     * silently, with no status report and the partial file kept.
     */
    public void downloadThirdParty(Context ctx, ItvPackage itvPackage) throws DownloadException, ServerException, NetworkException {
        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        File downloadPath;
        int respCode = -1;
        cancelled = false;
        String url = itvPackage.getUrl();
        String text = itvPackage.getTitle();
        unusedText = text;
        String fileName = itvPackage.getName() + itvPackage.getSuffix();
        if (TextUtils.isEmpty(url)) {
            throw new DownloadException(UpgradeErrorCode.ExcNet, "package_download_fail");
        }
        // Old third-party packages are removed before the target path under thirdPartyDir is
        // chosen.
        UpdateManager.errorHandler.deleteOldThirdPartyPackage(fileName);
        if(url.endsWith(UpdateManager.configuration.imageDirectory)) {
            downloadPath = new File(UpdateManager.configuration.thirdPartyDir + File.separator + "encrypt", fileName);
        } else {
            downloadPath = new File(UpdateManager.configuration.thirdPartyDir, fileName);
        }
        byte[] buffer = new byte[1024*1024];
        bytesDone = (int) downloadPath.length(); //文件已下载的长度;
        //开始下载
        while (!cancelled) {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(60 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                //开始下载数据时，将下载长度作为新的开始;
                raf = new RandomAccessFile(downloadPath, "rwd");
                if (bytesDone > 0) { //重新下载，新bytesDone值
                    if (UpdateManager.configuration.rangeSupported){
                        if (rollBack) {
                            bytesDone = bytesDone - 1024*1024 > 0 ? bytesDone - 1024*1024 : bytesDone;
                            rollBack = false;
                        }
                        String httpRange = "bytes=" + bytesDone + "-";
                        conn.setRequestProperty("Range", httpRange);
                    }
                }
                conn.connect();
                respCode = conn.getResponseCode();
                if (respCode != 206 && respCode != 200) {
                    UpgradeLogger.logWarn(TAG, "HttpURLConnection response code : " + String.valueOf(respCode));
                }
                totalSize = conn.getContentLength();
                if (respCode == 200 && bytesDone > 0) {
                    bytesDone = 0;
                    raf.setLength(0);
                }
                if (bytesDone > 0) {
                    totalSize = totalSize + bytesDone;
                    raf.seek(bytesDone);
                }
                is = conn.getInputStream();
                int i = 0;
                while (!cancelled && (i = is.read(buffer)) != -1) {
                    raf.write(buffer, 0, i);
                }
                if (!cancelled) {
                    //Chmod 644,然后安装
                    Process chmod777 = Runtime.getRuntime().exec(
                            new String[] {"chmod", "644", downloadPath.getAbsolutePath()});
                    // waitFor blocks until chmod exits and returns its exit code; 0 means the
                    // permission change succeeded.
                    int wait = chmod777.waitFor();
                    if (wait == 0) {
                        Log.i(TAG, "chmod File " + downloadPath.getAbsolutePath() + " success");
                        // Decryption runs only when chmod succeeded and the URL ends in
                        // imageDirectory. A chmod failure is only logged, and the method still
                        // returns normally.
                        if (url.endsWith(UpdateManager.configuration.imageDirectory)){
                            UpdateManager.installer.decryptThirdPartyPackage(ctx, itvPackage);
                        }
                    } else {
                        Log.e(TAG, "chmod File " + downloadPath.getAbsolutePath() + " failed");
                    }
                    Log.i(TAG, "ThirdParty package download success");
                    return;
                } // else while loop is entered again
            } catch (Exception ex) {
                handleResponseCode(ctx, ex, respCode, conn, itvPackage);
            } finally {
                StreamUtils.closeAllWithTag(TAG, conn, is, raf);
            }
        }
    }

    // whether a download is running
    public boolean isDownloading() {
        return downloading;
    }

    private void scheduleNext(long timeLimit) {
        // Removing pending callbacks first keeps at most one tick queued.
        handler.removeCallbacks(this);
        if (timeLimit > 0) {
            handler.postDelayed(this, timeLimit);
        } else {
            handler.post(this);
        }
    }

    @Override
    public void run() {
        //定时回调下载进度
        try {
            // Progress values come from the inherited ProgressLoader getters, computed from the
            // counters updated by the read loop.
            String speed = getSpeed();
            String sizeText = getSizeText();
            int totalSize = getTotalSize();
            String percent = getPercent();
            String remainingTime = getRemainingTime();
            // Both the local listener and the global one are notified, each only while downloading
            // is true.
            if (downloadListener != null && downloading) {
                downloadListener.onStatusChanged(unusedText, waiting, totalSize, sizeText, speed, percent, remainingTime);
            }
            if (UpdateManager.requestHandler.listener != null && downloading) {
                UpdateManager.requestHandler.listener.onStatusChanged(unusedText, waiting, totalSize, sizeText, speed, percent, remainingTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ticks continue every 1000 ms until waiting is set or cancelDownload removes the
            // callback.
            if (!waiting) {
                handler.postDelayed(this, 1000);
            }
        }
    }

    public void cancelDownload() {
        Handler handler1 = handler;
        if (handler1 != null) {
            handler1.removeCallbacks(this);
        }
        // cancelled is polled by the read loop, the attempt loop and waitForStop, so a download in
        // any of those phases stops soon after this call.
        cancelled = true;
        waiting = false;
    }

    public void setRollBack(boolean roll) {
        // Takes effect on the next resumed attempt that sends a Range header.
        rollBack = roll;
    }
}
