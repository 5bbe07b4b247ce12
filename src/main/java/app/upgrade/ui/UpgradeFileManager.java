/*
 * Lays out and manages the files of an upgrade. Package-info and last-version JSON live under the
 * context cache directory. The update, temp and zip packages live under the configured download
 * directory, with encrypted copies in its encrypt subfolder. The update.img image and its .temp
 * file live in the recovery directory. Path getters only build File objects, except the encrypted
 * ones, which also create their parent folder. Preparing a file creates it when missing and then
 * requires it to pass FileIo.isFileReady, returning null otherwise. All reading, writing and
 * copying goes through the single FileIo instance.
 */
package app.upgrade.ui;

import android.content.Context;
import android.util.Log;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.update.config.UpdateManager;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.util.StringUtils;

/**
 * 升级时文件的统一管理
 */
public class UpgradeFileManager {
    public static final String TAG = "itvUpgrade";
    public static final String ENCRYPT_DIR = "encrypt";
    /**
     * Created in the constructor and shared by every method here; its callback field holds the
     * callback of the last write made through this manager.
     */
    public FileIo fileHelper = null;// 文件操作的相关功能类

    public UpgradeFileManager() {
        fileHelper = new FileIo();
    }

    /**
     * Creates the file and any missing parent folders when it does not exist, and keeps an
     * existing file's contents. Either way it returns the file only if it is readable and
     * writable. It returns null for null input, a failed create or a failed check.
     */
    private File createTargetFile(File targetFile) {
        if (targetFile != null && !targetFile.exists()) {
            // 文件不存在时,需要创建新文件
            try {
                File parentFile = targetFile.getParentFile();
                // 尝试创建父目录
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                if (!targetFile.createNewFile()) {
                    UpgradeLogger.logWarn(TAG, "Target Package File Cant Not Create! : " + targetFile.getAbsolutePath());
                    return null;
                }
            } catch (IOException e) {
                UpgradeLogger.logError(TAG, e.getMessage() + " : " + targetFile.getAbsolutePath());
                e.printStackTrace();
                return null;
            }
        }
        if (!isFileReady(targetFile)) {
            return null;
        }
        return targetFile;
    }

    /**
     * 尝试在目标文件所在目录下创建临时文件
     */
    private File createTempFile(File file) {
        // Creates a uniquely named file such as temp_package<digits>.tmp next to the given file,
        // so a later rename onto that file stays in one folder. Null comes back when the folder
        // cannot be made or the file is not ready. Null also comes back when createTempFile
        // throws, because temp is still null then.
        File temp = null;
        try {
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                // 创建父文件夹
                if (!parentFile.mkdirs()) {
                    UpgradeLogger
                            .logWarn(TAG, "Create Parent Package Info File Fail ! " + parentFile.getAbsolutePath());
                    return null;
                }
            }
            temp = File.createTempFile("temp_package", ".tmp", parentFile);
            // 校验缓存文件是否可用
            if (!isFileReady(temp)) {
                UpgradeLogger.logWarn(TAG, "Package Info File Not Ready ! " + parentFile.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            UpgradeLogger.logWarn(TAG, e.getMessage());
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Deletes only when the file exists, and logs which of the three outcomes happened.
     */
    private void deleteFile(File targetFile) {
        if (targetFile.exists()) {
            if (targetFile.delete()) {
                UpgradeLogger.logDebug(TAG, "delete exist : " + targetFile.getPath() + " success");
            } else {
                UpgradeLogger.logDebug(TAG, "delete exist : " + targetFile.getPath() + " fail");
            }
        } else {
            UpgradeLogger.logDebug(TAG, "delete not exist : " + targetFile.getPath());
        }

    }

    /**
     * Removes <fileName>.zip and <fileName>.temp from the download directory without logging;
     * missing files are skipped.
     */
    private void deletePackageFiles(String fileName) {
        File targetFile = new File(UpdateManager.configuration.downloadDirectory + File.separator + fileName + ".zip");
        if (targetFile.exists()) {
            targetFile.delete();
        }
        File tempFile = new File(UpdateManager.configuration.downloadDirectory + File.separator + fileName + ".temp");
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * Parses the cached package-info JSON into an ItvPackage. A file that is missing or not ready
     * leaves info null. Any exception while reading or parsing is caught and also gives null.
     */
    public ItvPackage loadPackageInfo(Context context) {
        File file;
        ItvPackage info = null;
        try {
            file = getPackageInfoFile(context);
            if (isFileReady(file)) {
                String content = fileHelper.readFile(file);
                JSONObject json = new JSONObject(content);
                info = ItvPackage.fromJson(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.logError(TAG, e.getMessage());
            return null;
        }
        UpgradeLogger.logDebug(TAG, "update package info cache get success");
        return info;
    }

    /**
     * The path is <cacheDir>/upgrade/package, so the system may clear it along with the rest of
     * the app cache. Null comes back when getCacheDir returns null.
     */
    public File getPackageInfoFile(Context context) {
        // 读取缓存接口
        File filesDir = context.getCacheDir();
        if (filesDir == null) {
            // 无法读取缓存文件夹
            UpgradeLogger.logError(TAG, "Context Get FilesDir Is null! Reason : System Unknown");
            return null;
        }
        String packageInfoCachePath = filesDir.getAbsolutePath() + "/upgrade/package";
        return new File(packageInfoCachePath);
    }

    /**
     * The recovery image lives at <recoveryDir>/update.img; getRecoveryTempPackageFile adds .temp
     * to that name.
     */
    public File getRecoveryPackageFile() {
        String name = UpdateManager.configuration.recoveryDir + File.separator + "update.img";
        return new File(name);
    }

    public File getRecoveryTempPackageFile() {
        String name = UpdateManager.configuration.recoveryDir + File.separator + "update.img" + ".temp";
        return new File(name);
    }

    /**
     * Adds .zip only when the name has no ".zip" anywhere, so "app" becomes "app.zip" while
     * "app.zip" and "app.zip.part" stay unchanged.
     */
    public File getThirdZipPackageFile(String fileName) {
        String userPackage = UpdateManager.configuration.downloadDirectory + File.separator + fileName;
        if (!userPackage.contains(".zip")) {
            userPackage += ".zip";
        }
        Log.i(TAG, "getThirdZipPkg filePath = " + userPackage);
        return new File(userPackage);
    }

    /**
     * Uses the name as given, with no suffix added, inside the download directory.
     */
    public File getUpdatePackageFile(String fileName) {
        String updatePackage = UpdateManager.configuration.downloadDirectory + File.separator + fileName;
        Log.i(TAG, "getUpdatePackage filePath = " + updatePackage);
        return new File(updatePackage);
    }

    /**
     * Same folder and name as getUpdatePackageFile with ".temp" appended, so "app.apk" gives
     * "app.apk.temp".
     */
    public File getUpdateTempPackageFile(String fileName) {
        String tempApp = UpdateManager.configuration.downloadDirectory + File.separator + fileName + ".temp";
        return new File(tempApp);
    }

    public void destroy() {
        UpgradeLogger.logInfo(TAG, "destroy nothing");
    }

    /**
     * Delegates to FileIo, so ready means the file exists and is readable and writable.
     */
    public boolean isFileReady(File targetFile) {
        return fileHelper.isFileReady(targetFile);
    }

    public boolean isRecoveryPackageReady() {
        File file = getRecoveryPackageFile();
        return isFileReady(file);
    }

    public boolean isRecoveryTempPackageReady() {
        File file = getRecoveryTempPackageFile();
        return isFileReady(file);
    }

    /**
     * Records the upgrade outcome in <cacheDir>/upgrade/last_version as JSON with the keys
     * upgrade, lastVersion, startTime, u_type and file_size. A null package writes nothing.
     */
    public void saveLastVersionInfo(Context mContext, ItvPackage packageInfo, boolean success) {
        if (packageInfo == null) {
            return;
        }

        File targetFile = getLastVersionFile(mContext);
        JSONObject json = new JSONObject();
        // 记录json数据
        try {
            json.put("upgrade", success);
            // The lastVersion value comes from the configuration's channel field, not from
            // packageInfo.
            json.put("lastVersion", UpdateManager.configuration.channel);
            json.put("startTime", System.currentTimeMillis());
            // A missing update type is stored as an empty string, so the u_type key is always
            // written.
            String updateType = packageInfo.getUpdateType();
            if (!StringUtils.isNullOrEmpty(updateType)) {
                json.put("u_type", updateType);
            } else {
                json.put("u_type", "");
            }
            json.put("file_size", packageInfo.getSize());

            // 清空老旧的缓存文件
            if (targetFile != null && targetFile.exists()) {
                if (!targetFile.delete()) {
                    UpgradeLogger.logWarn(TAG, "TargetFile Delete Fail : " + targetFile.getAbsolutePath());
                }
            }

            targetFile = createTargetFile(targetFile);

        } catch (JSONException e) {
            UpgradeLogger.logError(TAG, e.getMessage());
            e.printStackTrace();
            return;
        }

        // Null here means there is no cache directory, or the file could not be created or made
        // ready.
        if (targetFile == null) {
            // 缓存文件夹无法创建新文件,缓存失败
            return;
        }

        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            // 创建父文件夹
            if (!parentFile.mkdirs()) {
                UpgradeLogger.logWarn(TAG, "Create LastAppInfo Parent File Fail Before Upgrade!");
            }
        }
        fileHelper.writeText(targetFile, json.toString());
    }

    /**
     * Writes the content to a temp file in the same folder, which is then renamed over
     * <cacheDir>/upgrade/package, so the target is replaced only after the new content is fully
     * written. Empty content or a failed temp file leaves the old file in place.
     */
    public void savePackageInfo(Context context, String content) {
        File targetFile = getPackageInfoFile(context);
        if (targetFile == null) {
            return;
        }
        // 创建文件的父目录
        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                UpgradeLogger.logError(TAG, "Mkdirs Fail! " + parentFile.getAbsolutePath());
            }
        }
        File tempFile = createTempFile(targetFile);
        fileHelper.replaceFileWithText(targetFile, tempFile, content);
    }

    /**
     * False for a null or empty name; otherwise the package file in the download directory must be
     * ready.
     */
    public boolean isUpdatePackageAvailable(String fileName) {
        if (StringUtils.isNullOrEmpty(fileName)) {
            return false;
        }
        File targetFile = getUpdatePackageFile(fileName);
        Log.i(TAG, "updatePackageAvailableAndExist targetFile =" + targetFile.getAbsolutePath());
        return isFileReady(targetFile);
    }

    public boolean isUpdateTempPackageAvailable(String fileName) {
        if (StringUtils.isNullOrEmpty(fileName)) {
            return false;
        }
        File targetFile = getUpdateTempPackageFile(fileName);
        return isFileReady(targetFile);
    }

    public boolean copyFile(File sourceFile, File targetFile) {
        return fileHelper.copyFile(sourceFile, targetFile);
    }

    /**
     * Returns the encrypted-package file, created empty if missing, or null when it cannot be made
     * ready.
     */
    public File getReadyEncryptedPackage(String fileName) {
        File targetFile = getEncryptedFileEnsured(fileName);
        return createTargetFile(targetFile);
    }

    /**
     * Creates the recovery temp file if needed and returns it, or null when it is not ready.
     */
    public File prepareRecoveryTempFile() {
        return createTargetFile(getRecoveryTempPackageFile());
    }

    /**
     * Same as prepareRecoveryTempFile, but for <fileName>.temp in the download directory.
     */
    public File prepareUpdateTempFile(String fileName) {
        return createTargetFile(getUpdateTempPackageFile(fileName));
    }

    /**
     * Removes every cached form of the package: the plain and temp files in the download
     * directory, the encrypted file, and the recovery image with its temp file. The encrypted file
     * is reached through both getEncryptedFile and getEncryptedFileEnsured, which build the same
     * path.
     */
    public void deleteAllPackageCache(String fileName) {
        UpgradeLogger.logDebug(TAG, "delete all package cache start");
        deleteUpdatePackage(fileName);
        deleteUpdateTempPackage(fileName);
        deleteEncryptedPackage(fileName);
        deleteEncryptedPackageFile(fileName);
        deleteRecoveryPackage();
        deleteRecoveryTempPackage();
    }

    /**
     * Covers less than deleteAllPackageCache: only the .zip and .temp forms and the encrypted
     * file, leaving the plain package and the recovery files.
     */
    public void deletePackage(String fileName) {
        deletePackageFiles(fileName);
        deleteEncryptedPackage(fileName);
    }

    /**
     * File.delete removes a directory only when it is empty, so this fails while any encrypted
     * file remains inside.
     */
    public void deleteEncryptDir() {
        String encryptDirPath = UpdateManager.configuration.downloadDirectory + File.separator + ENCRYPT_DIR + File.separator;
        File encryptDirFile = new File(encryptDirPath);
        if (encryptDirFile.isDirectory()) {
            if (encryptDirFile.delete()) {
                UpgradeLogger.logDebug(TAG, "delete encrypt dir : success");
            } else {
                UpgradeLogger.logDebug(TAG, "delete encrypt dir : fail");
            }
        }

    }

    public void deleteEncryptedPackage(String fileName) {
        File targetFile = getEncryptedFile(fileName);
        deleteFile(targetFile);
    }

    public void deleteEncryptedPackageFile(String fileName) {
        File targetFile = getEncryptedFileEnsured(fileName);
        deleteFile(targetFile);
    }

    /**
     * A missing file is logged and the delete still runs, which then reports failure.
     */
    public void deleteLastVersionInfo(Context context) {
        File targetFile = getLastVersionFile(context);
        if (targetFile == null) {
            return;
        }
        if (!targetFile.exists()) {
            UpgradeLogger.logDebug(TAG, "version cache file not exist");
        }
        if (targetFile.delete()) {
            UpgradeLogger.logDebug(TAG, "delete last app info cache success : " + targetFile.getAbsolutePath());
        } else {
            UpgradeLogger.logDebug(TAG, "delete last app info cache fail : " + targetFile.getAbsolutePath());
        }

    }

    /**
     * Names that contain the configured imageDirectory value are treated as encrypted files under
     * the encrypt folder; others as plain files in the download directory. The delete result is
     * only logged.
     */
    public void deleteOldThirdPartyPackage(String fileName) {
        File targetFile = null;
        if (fileName.contains(UpdateManager.configuration.imageDirectory)) {
            targetFile = getEncryptedFile(fileName);
        } else {
            targetFile = getUpdatePackageFile(fileName);
        }
        Log.i(TAG, "deleteOldThirdPartyPkg =" + targetFile.delete());
    }

    /**
     * Deletes every .apk in the download directory except the one whose name exactly equals
     * updatePackage; both the name and suffix checks are case-sensitive.
     */
    public void deleteOtherApks(String updatePackage) {
        Log.i(TAG, "deleteOtherApk fileName = " + updatePackage);
        File packageDir = new File(UpdateManager.configuration.downloadDirectory);
        if (packageDir.isDirectory()) {
            File[] chilren = packageDir.listFiles();
            for (int i = 0; i < chilren.length; i++) {
                File child = chilren[i];
                String name = child.getName();
                if (!name.equals(updatePackage) && child.getName().endsWith(".apk")) {
                    child.delete();
                }
            }
        }
    }

    /**
     * 当文件存在则删除recovery的包文件
     */
    public void deleteRecoveryPackage() {
        File targetFile = getRecoveryPackageFile();
        UpgradeLogger.logDebug(TAG, "deleteRecoveryPackageOnExist " + targetFile.getAbsolutePath());
        deleteFile(targetFile);
    }

    public void deleteRecoveryTempPackage() {
        File targetFile = getRecoveryTempPackageFile();
        UpgradeLogger.logDebug(TAG, "deleteRecoveryTempPackageOnExist " + targetFile.getAbsolutePath());
        deleteFile(targetFile);
    }

    /**
     * Renames the package to its path plus the current millisecond count, for example app.apk to
     * app.apk<millis>, then deletes both names. After a successful rename the first delete only
     * logs that the original is missing. If the rename failed, that delete removes the original
     * directly.
     */
    public void deleteUpdatePackage(String fileName) {
        File targetFile = getUpdatePackageFile(fileName);
        File deleteFile = new File(targetFile.getAbsolutePath() + System.currentTimeMillis());
        boolean ifDeletefile = targetFile.renameTo(deleteFile);
        Log.i(TAG, "renameTo=" + ifDeletefile);
        Log.i(TAG, "op=" + targetFile.getAbsolutePath());
        Log.i(TAG, "to=" + deleteFile.getAbsolutePath());
        if (ifDeletefile) {
            Log.i(TAG, "rename del file");
        }

        deleteFile(targetFile);
        deleteFile(deleteFile);
    }

    public void deleteUpdateTempPackage(String fileName) {
        File targetFile = getUpdateTempPackageFile(fileName);
        UpgradeLogger.logDebug(TAG, "deleteUpdateTempPackageOnExist " + targetFile.getAbsolutePath());
        deleteFile(targetFile);
    }

    /**
     * Ready check on the encrypted file; as a side effect, the encrypt folder is created if
     * missing.
     */
    public boolean hasEncryptedPackage(String fileName) {
        File targetFile = getEncryptedFile(fileName);
        return isFileReady(targetFile);
    }

    public boolean hasEncryptedPackageEnsured(String fileName) {
        File targetFile = getEncryptedFileEnsured(fileName);
        return isFileReady(targetFile);
    }

    /**
     * Builds <downloadDirectory>/encrypt/<fileName>, appending the configured imageDirectory to
     * the name when the name does not already contain it. It also creates any missing parent
     * folder, so even delete and has checks create it.
     */
    public File getEncryptedFile(String fileName) {
        String encryptDirPath = UpdateManager.configuration.downloadDirectory + File.separator + ENCRYPT_DIR;

        if (!fileName.contains(UpdateManager.configuration.imageDirectory)) {
            fileName += UpdateManager.configuration.imageDirectory;
        }
        String name = encryptDirPath + File.separator + fileName;

        File targetFile = new File(name);
        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        return targetFile;
    }

    /**
     * Builds the same path as getEncryptedFile and likewise creates a missing parent folder.
     */
    public File getEncryptedFileEnsured(String fileName) {
        String encryptDirPath = UpdateManager.configuration.downloadDirectory + File.separator + ENCRYPT_DIR;
        if (!fileName.contains(UpdateManager.configuration.imageDirectory)) {
            fileName += UpdateManager.configuration.imageDirectory;
        }
        String name = encryptDirPath + File.separator + fileName;

        File targetFile = new File(name);

        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        return targetFile;
    }

    /**
     * Returns the raw JSON text saved by saveLastVersionInfo. It gives null when the file is
     * missing or unreadable, or when the context has no cache directory.
     */
    public String loadLastVersion(Context context) {
        File targetFile = getLastVersionFile(context);
        String content = fileHelper.readFile(targetFile);
        return content;
    }

    /**
     * The path is <cacheDir>/upgrade/last_version, beside the package-info file; null when
     * getCacheDir returns null.
     */
    public File getLastVersionFile(Context context) {
        File filesDir = context.getCacheDir();
        if (filesDir == null) {
            // 无法读取缓存文件夹
            UpgradeLogger.logError(TAG, "Context Get FilesDir Is null! Reason : System Unknown");
            return null;
        }
        String lastVersionFilePath = filesDir.getAbsolutePath() + "/upgrade/last_version";
        return new File(lastVersionFilePath);
    }
}
