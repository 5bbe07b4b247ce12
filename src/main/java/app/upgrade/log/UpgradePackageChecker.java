/*
 * Decides whether an upgrade package already on the device can be reused, by comparing version
 * strings and file MD5s with the package description from the server. Shared state lives in static
 * fields of UpdateManager: errorHandler loads cached package info and resolves package files, and
 * configuration supplies the installed version. fileManager and installer are cancelled when the
 * cache is stale. isCacheUsable chains version checks with isLocalFileMatchingServer and the
 * encrypted-package check, while getPackageStatus and isSamePackage inspect the same cache in
 * other ways. The other methods are version and size helpers and the text builder for the upgrade
 * prompt.
 */
package app.upgrade.log;

import android.content.Context;
import android.text.TextUtils;

import app.update.config.UpdateManager;
import app.upgrade.UpgradeErrorCode;
import app.upgrade.error.NetworkException;
import app.upgrade.util.CryptoUtils;
import app.upgrade.util.NumberUtils;
import app.upgrade.util.StringUtils;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.util.Locale;
import java.util.regex.Pattern;

public class UpgradePackageChecker {
    public static final String TAG = "itvUpgrade";

    /**
     * Blank input returns 0 directly. Otherwise every non-digit is stripped before conversion, so
     * "2b" becomes "2" and yields 2.
     */
    private int parseVersionNumber(String str) {
        if (app.adverts.net.StringUtils.isBlank(str)) return 0;
        return app.adverts.net.StringUtils.toInt(Pattern.compile("[^0-9]").matcher(str)
                .replaceAll("").trim());
    }

    /**
     * Returns local minus remote for each of the three dot-separated parts. For example, remote
     * "1.2.3" and local "1.4.0t" drop the "t" and give {0, 2, -3}. Equal strings (including both
     * null), part counts other than three on either side, and any parse failure all give {0, 0,
     * 0}.
     */
    private int[] versionDifference(String remoteVersion, String localVersion) {
        try {
            if(TextUtils.equals(remoteVersion, localVersion)) {
                return new int[]{0, 0, 0};
            }
            remoteVersion = StringUtils.isNullOrEmpty(remoteVersion) ? "0.0.0" : remoteVersion;
            localVersion = StringUtils.isNullOrEmpty(localVersion) ? "0.0.0" : localVersion;

            // Version subtract
            if (localVersion.endsWith("t") || localVersion.endsWith("m")) {
                localVersion = localVersion.substring(0, localVersion.length() - 1);
            }
            if (remoteVersion.endsWith("t") || remoteVersion.endsWith("m")) {
                remoteVersion = remoteVersion.substring(0, remoteVersion.length() - 1);
            }

            String[] version = remoteVersion.split("\\.");
            String[] localVer = localVersion.split("\\.");
            if (version.length == 3 && localVer.length == 3)
                return new int[]{Integer.parseInt(localVer[0]) - Integer.parseInt(version[0]),
                        Integer.parseInt(localVer[1]) - Integer.parseInt(version[1]),
                        Integer.parseInt(localVer[2]) - Integer.parseInt(version[2])};
            else
                return new int[]{0, 0, 0};
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.logError(TAG, "Version Difference Get Error!");
            return new int[]{0, 0, 0};
        }
    }

    /**
     * Result of getPackageStatus. ZIP_EXIST is returned in preference to IMGS_EXIST when both
     * files exist.
     */
    public enum PackageStatus {
        IMGS_EXIST,
        ZIP_EXIST,
        NOT_EXIST;
    }

    /**
     * 离线包是否可用，上次缓存的包是否存在，如果存在判断是否比服务器上的新
     *
     * @param context : Context
     * @param icp : The package retrieved from server
     * @return Boolean if the offline package is available
     */
    public boolean isCacheUsable(Context context, ItvPackage icp) {
        String versionCache;
        String versionLocal;
        String versionServer;

        boolean isCacheNewest;
        boolean isCacheUsable;
        boolean isLocalImgsExist = false;

        // With no cached package info, the MD5 match of the downloaded file alone decides
        // usability.
        ItvPackage cachePackage = UpdateManager.errorHandler.loadPackageInfo(context);
        if (cachePackage == null) {
            // Cache file not exist, check with local files
            return isLocalFileMatchingServer(icp);
        } else {
            versionCache = cachePackage.getVersion();
            versionServer = icp.getVersion();

            // A storeName of "3" takes the installed version from upgradeType; any other value
            // takes it from authToken.
            if("3".equals(UpdateManager.configuration.storeName)) {
                versionLocal = UpdateManager.configuration.upgradeType;
            } else {
                versionLocal = UpdateManager.configuration.authToken;
            }

            UpgradeLogger.logDebug(TAG,"versionCache " + versionCache);
            UpgradeLogger.logDebug(TAG,"versionLocal " + versionLocal);
            UpgradeLogger.logDebug(TAG,"versionServer " + versionServer);

            // isVersionChanged(a, b) is false when b is blank or equals a. So the cache is refused
            // when its version is blank or equals the installed one; the next check does the same
            // for the server version.
            if (!isVersionChanged(versionLocal, versionCache)) {
                return false;
            }

            if (!isVersionChanged(versionLocal, versionServer)) {
                return false;
            }

            // The server version is already known to be non-blank. This is true when server and
            // cache versions match per StringUtils.equalsIgnoreCase or are exactly equal.
            isCacheNewest = StringUtils.equalsIgnoreCase(
                    versionServer, versionCache) || !isVersionChanged(
                    versionCache, versionServer);

            // A stale cache cancels any running download and install. The package is then deleted
            // under the server package's name, not the cache's.
            if (!isCacheNewest) {
                UpgradeLogger.logInfo(TAG,
                        "package info cache not newest,delete all");
                if (UpdateManager.fileManager != null) {
                    UpdateManager.fileManager.cancel();
                }
                if (UpdateManager.installer != null) {
                    UpdateManager.installer.cancel();
                }
                UpdateManager.errorHandler.deletePackage(icp.getName());
                return false;
            }

            isCacheUsable = isLocalFileMatchingServer(icp);

            String cachePackageFullName = cachePackage.getName();
            isLocalImgsExist = UpdateManager.errorHandler.hasEncryptedPackage(cachePackageFullName);

            // isCacheNewest is always true here, since the false case returned above. So the cache
            // counts as usable when either the downloaded file's MD5 matches or an encrypted
            // package exists under the cached name.
            if (isCacheNewest) {
                isCacheUsable = isCacheUsable || isLocalImgsExist;
            }

            return isCacheNewest && isCacheUsable;
        }
    }

    /**
     * True when the downloaded file's MD5 equals the server MD5 ignoring case. It
     * returns false when both are missing or anything throws.
     */
    public boolean isLocalFileMatchingServer(ItvPackage icp) {
        String serverMd5;
        String localFileMd5;
        try {
            serverMd5 = icp.getMd5();
            // The downloaded file is looked up by name plus suffix, for example "pkg" + ".zip".
            String localFileFullName = icp.getName()
                    + icp.getSuffix();

            localFileMd5 = CryptoUtils.md5Of(UpdateManager.errorHandler.getUpdatePackageFile(localFileFullName));

            serverMd5 = StringUtils.isNullOrEmpty(serverMd5)
                    ? null : serverMd5.toLowerCase(Locale.ENGLISH);

            localFileMd5 = StringUtils.isNullOrEmpty(localFileMd5)
                    ? null : localFileMd5.toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.logError(TAG, e.getMessage());
            return false;
        }

        // Both MD5s are lowercased with Locale.ENGLISH above, so the comparison is
        // case-insensitive even before equalsIgnoreCase.
        return !StringUtils.isNullOrEmpty(serverMd5)
                || !StringUtils.isNullOrEmpty(localFileMd5)
                ? StringUtils.equalsIgnoreCase(serverMd5, localFileMd5)
                : false;
    }

    /**
     * Throws on the first null or empty parameter. Passing no parameters never throws.
     */
    public void checkNecessaryParams(String... params) throws NetworkException {
        for (String s : params) {
            if (TextUtils.isEmpty(s)) {
                UpgradeLogger.logError(TAG, "Necessary Parameters Checked Contains Null!!!");
                throw new NetworkException(UpgradeErrorCode.ExcBis,"package_info_request_fail");
            }
        }
    }

    /**
     * Compares numerically part by part, treating a missing part as 0. For example, "1.10" vs
     * "1.9" compares 10 with 9 and returns true. "1.0" vs "1" finds all parts equal and returns
     * false, as does any pair of equal versions. Null is treated as "", whose single part parses
     * to 0.
     */
    public boolean isNewerVersion(String version_A, String version_B) {
        String[] a = (version_A == null ? "" : version_A).split("\\.");
        String[] b = (version_B == null ? "" : version_B).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseVersionNumber(a[i]) : 0;
            int y = i < b.length ? parseVersionNumber(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * Divides by 1048576 (bytes per MiB) through NumberUtils, then intValue truncates toward zero.
     * For example, 3670016 bytes is 3.5 MiB and returns 3. A negative precision is passed as 0,
     * and non-positive byte counts return 0.
     */
    public int toMegabytes(long bytes, int precision) {
        if (bytes <= 0) return 0;
        return Double.valueOf(NumberUtils.divideToDouble(bytes,
                1048576L, precision >= 0 ? precision : 0, 6)).intValue();
    }

    /**
     * True only when version2 is non-blank and differs from version1. A null version1 with a
     * non-blank version2 therefore counts as changed.
     */
    public boolean isVersionChanged(String version1, String version2) {
        return !app.adverts.net.StringUtils.isBlank(version2) && !version2.equals(version1);
    }

    /**
     * True when any part differs. versionDifference catches its own errors, so unparsable input or
     * a part count other than three reads as no difference.
     */
    public boolean hasVersionDifference(String remoteVersion, String localVersion) {
        try {
            int result[] = versionDifference(remoteVersion, localVersion);

            return  result[0] != 0 || result[1] != 0 || result[2] != 0;
        } catch (Exception e) {
            UpgradeLogger.logError(TAG, "Version Compare Unequal Error!");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Without cached package info, the result is NOT_EXIST even if files are present. The zip is
     * checked by the new package's name and the encrypted package by the cached package's name.
     */
    public PackageStatus getPackageStatus(Context context, ItvPackage newPackage) {
        // Cache exists
        ItvPackage cachePackage = UpdateManager.errorHandler.loadPackageInfo(context);
        if (cachePackage == null) {
            return PackageStatus.NOT_EXIST;
        }
        boolean packageExist = isNormalPackageExist(newPackage);
        UpgradeLogger.logDebug(TAG, "normal package exist : " + packageExist);
        String cachePackageFullName = cachePackage.getName();
        boolean encryptedImgsExist = UpdateManager.errorHandler.hasEncryptedPackage(cachePackageFullName);
        UpgradeLogger.logDebug(TAG, "encrypt package exist : " + encryptedImgsExist);
        if (packageExist) {
            return PackageStatus.ZIP_EXIST;
        } else if (encryptedImgsExist) {
            return PackageStatus.IMGS_EXIST;
        }
        return PackageStatus.NOT_EXIST;
    }


    /**
     * If the normal package exist
     *
     * @param newPackage : New package to check
     * @return Boolean if the package exist
     */
    public boolean isNormalPackageExist(ItvPackage newPackage) {
        return UpdateManager.errorHandler.getThirdZipPackageFile(newPackage.getName()).exists();
    }

    /**
     * If the package to update is identical with the package cached,
     * compare size, md5 and url.
     *
     * @param context The application context.
     * @param newPackage The new package's bean.
     * @return If the package cached is of the same version.
     */
    public boolean isPackageIdentical(Context context, ItvPackage newPackage) {
        UpgradeLogger.logInfo(TAG, "package size,url,md5 compare");
        ItvPackage oldPackage = UpdateManager.errorHandler.loadPackageInfo(context);
        return isSamePackage(oldPackage, newPackage);
    }


    /**
     * MD5s compare case-sensitively here, unlike in isLocalFileMatchingServer, and two null values
     * count as equal.
     */
    public boolean isSamePackage(ItvPackage oldPackage, ItvPackage newPackage) {
        // Size, MD5 and URL are checked in that order, and the first mismatch returns false.
        if (oldPackage == null || newPackage == null) {
            return false;
        }
        // Compare size, md5 and url
        int oldApkSize = oldPackage.getSize();
        int newApkSize = newPackage.getSize();
        UpgradeLogger.logDebug(TAG,
                "size " + oldApkSize + " : "
                        + newApkSize);

        if (oldApkSize != newApkSize)
            return false;

        String oldApkMd5 = oldPackage.getMd5();
        String newApkMd5 = newPackage.getMd5();
        UpgradeLogger.logDebug(TAG,
                "md5 " + oldApkMd5 + " : " + newApkMd5);

        if (!TextUtils.equals(oldApkMd5, newApkMd5))
            return false;

        String oldApkUrl = oldPackage.getUrl();
        String newApkUrl = newPackage.getUrl();
        UpgradeLogger.logDebug(TAG,
                "address " + oldApkUrl + " : " + newApkUrl);

        if (!TextUtils.equals(oldApkUrl, newApkUrl))
            return false;
        return true;
    }

    public String buildUpgradeMessage(Context context,
                                      ItvPackage bean) {
        StringBuffer sb = new StringBuffer();
        sb.append(StringUtils.translate(context, "have_a_new_upgrade_package"));
        sb.append("\n\r\r");
        String localVersion = UpdateManager.configuration.authToken;
        // This strips one trailing "t" or "m" as versionDifference does. authToken is used
        // even when storeName is "3".
        if (localVersion.endsWith("t") || localVersion.endsWith("m")) {
            localVersion = localVersion.substring(0, localVersion.length() - 1);
        }
        sb.append(StringUtils.translate(context, "current_version") + localVersion);
        sb.append("\n\r\r");
        sb.append(StringUtils.translate(context, "new_version") + bean.getVersion());
        sb.append("\n");
        sb.append(StringUtils.translate(context, "notice"));
        sb.append("\n\r\r");
        // Each "\r\n" in the description gets "\r\r" appended, matching the "\n\r\r" separators
        // used above. A null description contributes an empty string.
        String data01 = bean.getDescription() == null ? "" : bean.getDescription().replace("\r\n", "\r\n\r\r");
        if (StringUtils.isNullOrEmpty(data01)) {
            data01 = "";
        }

        sb.append(data01);

        return sb.toString();
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void release() {
    }

}
