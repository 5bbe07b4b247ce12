/*
 * Decrypts a downloaded encrypted update package into a temporary file, then renames it to its
 * installable name, reporting progress along the way. decryptPackage streams the encrypted file
 * through a DES CipherInputStream in 128 KB chunks and can throttle them. Each chunk updates the
 * inherited ProgressLoader counters. About once a second the loader posts itself to the handler,
 * and run() pushes speed, percent and remaining time to the listeners. The shared cancelled flag,
 * set by cancel() or stop(), ends the copy loop, and the partial files are then deleted.
 * decryptThirdPartyPackage runs the same decryption with no progress reports and no throttling.
 */
package app.upgrade.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.update.config.UpdateManager;
import app.upgrade.UpgradeErrorCode;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.ui.UpgradeFileManager;
import app.upgrade.error.NetworkException;
import app.upgrade.error.ServerException;
import app.upgrade.util.CryptoUtils;
import app.upgrade.util.NumberUtils;
import app.upgrade.util.StreamUtils;
import app.upgrade.util.StringUtils;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class DecryptLoader extends ProgressLoader implements Runnable {
    public static final String TAG = "itvUpgrade";
    /**
     * run() checks this before reporting, and every exit path clears it, so a progress post still
     * queued when the decrypt ends stays silent.
     */
    public boolean running = false;
    /**
     * Receives the progress posts. stop() sets it to null and reset() creates it again, so it must
     * be non-null before decryptPackage posts to it.
     */
    public Handler handler = null;


    /**
     * 构造函数
     */
    public DecryptLoader() {
        // new Handler() binds to the Looper of the constructing thread, so the loader must be
        // created on a thread that has one, and progress reports then run on that thread.
        handler = new Handler();
    }

    /**
     * Deletes every copy this package may have left behind: the update package and its temp file,
     * both named from name plus suffix, and the recovery temp and recovery package files used in
     * offline-test mode. It is called on cancel and on a failed rename.
     */
    private void recordPackageState(ItvPackage itvPackage) {
        UpgradeFileManager errorHandler = UpdateManager.errorHandler;
        String packageName = itvPackage.getName() + itvPackage.getSuffix();

        errorHandler.deleteUpdatePackage(packageName);
        errorHandler.deleteUpdateTempPackage(packageName);
        errorHandler.deleteRecoveryTempPackage();
        errorHandler.deleteRecoveryPackage();

    }

    /**
     * Sleeps only when speedLimit is in 1..512, for 512 minus speedLimit milliseconds per chunk.
     * For example, a limit of 500 sleeps 12 ms after each 128 KB read, while the default -1 or any
     * value above 512 never sleeps. counter is used only in the debug log.
     */
    private void throttle(int counter, int bytesRead) {
        try {
            if (speedLimit > 0 && speedLimit <= 512) {
                UpgradeLogger.logDebug(TAG, String.valueOf((counter + bytesRead) / 1024) + "sleep : " + String.valueOf((Math.abs(512 - speedLimit))));
                Thread.sleep(Math.abs(512 - speedLimit));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void decryptPackage(Context context, ItvPackage itvPackage) throws NetworkException, ServerException {
        // These are reset before the first post so that the initial report shows zero progress
        // rather than counts left from an earlier run.
        this.cancelled = false;
        running = true;
        bytesDone = 0;

        // Posts an immediate progress report. Later reports come from the loop, one per second.
        handler.post(this);
        final UpgradeFileManager errorHandler = UpdateManager.errorHandler;
        String updatePackagePath = itvPackage.getName() + itvPackage.getSuffix();
        //设置输入流
        FileInputStream fis = null;
        CipherInputStream cis = null;
        final byte[] data = new byte[1024 * 128];
        File offlineUpdateFile;

        // In offline-test mode the output goes to a fresh recovery temp file (the old one is
        // deleted first) and is later renamed to the recovery package. Otherwise it goes to this
        // package's update temp file.
        boolean offlineTest = UpdateManager.configuration.offlineTest;
        if (offlineTest) {
            errorHandler.deleteRecoveryTempPackage();
            offlineUpdateFile = errorHandler.prepareRecoveryTempFile();
        } else {
            offlineUpdateFile = errorHandler.prepareUpdateTempFile(updatePackagePath);
        }
        // When there is no encrypted source, or no temp file could be prepared, the call fails
        // with package_decompression_fail.
        if (errorHandler.hasEncryptedPackage(updatePackagePath) && offlineUpdateFile != null) {
            Cipher decryptCipher;
            FileOutputStream destinationOutputStream = null;
            try {
                File packageFile = errorHandler.getEncryptedFile(updatePackagePath);
                int packageLength = (int) packageFile.length();
                //设置包大小
                totalSize = packageLength;

                if (null != progressBar) {
                    progressBar.setMax(packageLength);
                }
                sizeText = NumberUtils.divideToString(totalSize, (1024 * 1024), 2, 6);
                decryptCipher = CryptoUtils.createDesCipher(Cipher.DECRYPT_MODE, CryptoUtils.DES_KEY);
                fis = new FileInputStream(packageFile);
                cis = new CipherInputStream(fis, decryptCipher);
                destinationOutputStream = new FileOutputStream(offlineUpdateFile);
                long beforeTime = System.currentTimeMillis();
                // Each pass either reads one chunk or, once more than 1000 ms have passed in the
                // current window, posts a report and starts a new window without reading. The loop
                // ends at end of stream or when cancelled is set.
                while (!cancelled) {
                    if ((System.currentTimeMillis() - beforeTime) <= 1000) {
                        // A read may return fewer bytes than the buffer holds, so only bytesRead
                        // bytes are counted and written.
                        int bytesRead = cis.read(data);
                        if (bytesRead != -1) {
                            throttle(0, bytesRead);
                            // getSpeed in run() reads and clears this, which turns it into bytes
                            // per reporting window.
                            bytesSinceTick += bytesRead;
                            bytesDone += bytesRead;
                            if (null != progressBar) {
                                progressBar.setProgress(bytesDone);
                            }
                            destinationOutputStream.write(data, 0, bytesRead);
                        } else {
                            break;
                        }
                    } else {
                        handler.post(this);
                        beforeTime = System.currentTimeMillis();
                    }
                }

            } catch (Exception e) {
                errorHandler.deleteAllPackageCache(updatePackagePath);
                throw new ServerException(UpgradeErrorCode.ExcFile, "package_decompression_fail");

            } finally {
                // This runs before the cancel check below, so every path clears running and closes
                // all three streams.
                running = false;
                StreamUtils.closeAllWithTag(TAG, fis, cis, destinationOutputStream);
            }

            // Drops any report still queued, so none arrives after the outcome.
            if (handler != null) {
                handler.removeCallbacks(this);
            }

            // Cancellation leaves a partial output file, so all files for this package are deleted
            // before the stop is reported as a NetworkException.
            if (cancelled) {
                running = false;
                recordPackageState(itvPackage);

                String message = StringUtils.translate(context, "package_decompression_stop");

                throw new NetworkException(message);
            } else {
                //Rename the decrypted file
                File decryptFile;
                if (UpdateManager.configuration.offlineTest) {
                    decryptFile = errorHandler.getRecoveryPackageFile();
                } else {
                    decryptFile = errorHandler.getUpdatePackageFile(updatePackagePath);
                }
                // Only a fully decrypted file reaches its final name.
                // PackageInstaller.installPackage looks it up by the same name-plus-suffix path.
                boolean doRenaming = offlineUpdateFile.renameTo(decryptFile);
                if (!doRenaming) {
                    running = false;
                    UpgradeLogger.logError(TAG, "Update Package Rename Fail!");
                    recordPackageState(itvPackage);
                    throw new ServerException(UpgradeErrorCode.ExcFile, "package_decompression_fail");
                }
            }
        } else {
            running = false;
            throw new ServerException(UpgradeErrorCode.ExcFile, "package_decompression_fail");
        }


    }

    /**
     * Runs the same decrypt-and-rename flow with no progress, throttling or handler posts. The
     * source is looked up by the package name alone, and the result is renamed to the file that
     * getUpdatePackageFile returns for that name with .zip appended, e.g. app1.zip for app1.
     */
    public void decryptThirdPartyPackage(Context context, ItvPackage itvPackage) throws NetworkException, ServerException {
        Log.i(TAG, "start decryptThirdPartyPackage.............");
        this.cancelled = false;
        running = true;
        bytesDone = 0;
        final UpgradeFileManager errorHandler = UpdateManager.errorHandler;
        String updatePackagePath = itvPackage.getName() ;
        //设置输入流
        FileInputStream fis = null;
        CipherInputStream cis = null;
        final byte[] data = new byte[1024 * 128];
        File offlineUpdateFile;

        Log.i(TAG, "start createUpdateTempPackage.............");
        offlineUpdateFile = errorHandler.prepareUpdateTempFile(updatePackagePath);
        if (errorHandler.hasEncryptedPackage(updatePackagePath) && offlineUpdateFile != null) {
            Cipher decryptCipher;
            FileOutputStream destinationOutputStream = null;
            try {
                File packageFile = errorHandler.getEncryptedFile(updatePackagePath);
                decryptCipher = CryptoUtils.createDesCipher(Cipher.DECRYPT_MODE, CryptoUtils.DES_KEY);
                fis = new FileInputStream(packageFile);
                cis = new CipherInputStream(fis, decryptCipher);
                destinationOutputStream = new FileOutputStream(offlineUpdateFile);
                // Only end of stream or cancelled ends the copy. No time window is kept because
                // nothing is reported.
                while (!cancelled) {
                    int bytesRead = cis.read(data);
                    if (bytesRead != -1) {
                        destinationOutputStream.write(data, 0, bytesRead);
                    } else {
                        Log.i(TAG, "end decryptThirdPartyPackage.............");
                        break;
                    }
                }

            } catch (Exception e) {
                errorHandler.deleteAllPackageCache(updatePackagePath);
                throw new ServerException(UpgradeErrorCode.ExcFile, "package_decompression_fail");

            } finally {
                running = false;
                StreamUtils.closeAllWithTag(TAG, fis, cis, destinationOutputStream);
            }
            if (cancelled) {
                running = false;
                recordPackageState(itvPackage);

                String message = StringUtils.translate(context, "package_decompression_stop");

                throw new NetworkException(message);
            } else {
                //Rename the decrypted file
                File decryptFile = errorHandler.getUpdatePackageFile(updatePackagePath+".zip");
                boolean doRenaming = offlineUpdateFile.renameTo(decryptFile);
                if (!doRenaming) {
                    running = false;
                    recordPackageState(itvPackage);
                    throw new ServerException(UpgradeErrorCode.ExcFile, "package_decompression_fail");
                }
            }
        } else {
            running = false;
            Log.i(TAG, "start encryptPackage Exist.............");
            throw new ServerException(UpgradeErrorCode.ExcFile, "package_decompression_fail");
        }


    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Makes the loader usable again after stop(): a new main-thread handler replaces the one
     * stop() dropped, and the cancel flag is cleared. Called right before a decrypt starts.
     */
    public void reset() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        this.cancelled = false;
    }

    /**
     * Sets cancelled so a running copy loop stops at its next check. Because handler is left null,
     * reset() must run before another decryptPackage, since that method first posts to the
     * handler.
     */
    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(this);
            handler = null;
        }
        this.cancelled = true;
        this.running = false;
    }

    @Override
    public void run() {
        try {
            // getSpeed must run before getRemainingTime: it refreshes speedKbps from
            // bytesSinceTick, and getRemainingTime then scales that value back to bytes.
            String speed = getSpeed();
            String sizeText = getSizeText();
            int totalSize = getTotalSize();
            String percent = getPercent();
            String remainingTime = getRemainingTime();
            if (null != downloadListener) {
                // Both listeners receive progress through their onError callback, and only while
                // the decrypt is still running.
                if (running)
                    downloadListener.onError(totalSize, sizeText, speed, percent, remainingTime);
            }
            if (null != UpdateManager.requestHandler.listener) {
                if (running)
                    UpdateManager.requestHandler.listener.onError(totalSize, sizeText, speed, percent, remainingTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
