/*
 * Starts an OTA update through OtaUpgradeUtils. A package whose path starts with /cache goes
 * straight to OtaUpgradeUtils.installPackage. Any other package is addressed by its file name
 * under /udisk/: a recovery command file is written first, then the battery receiver is registered
 * and upgrade is called. The static helpers classify storage paths by Android API level, because
 * the SD and external-card mount points differ between API 15, 16 and 17 and above.
 */
package app.upgrade.install;

import android.content.Context;
import android.os.Build;

import app.upgrade.log.UpgradeLogger;
import app.upgrade.util.StringUtils;

import com.eltavan.update.OtaUpgradeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class OtaInstaller {
    public static final String TAG = "itvUpgrade";
    public static final int SDK_VERSION_17 = 17;
    public static final int SDK_VERSION_16 = 16;
    public static final int SDK_VERSION_15 = 15;

    public static final String SDCARD_PATH = "/sdcard";
    public static final String MNT_SD_PREFIX = "/mnt/sd";
    public static final String STORAGE_SD_PREFIX = "/storage/sd";
    public static final String EXTERNAL_STORAGE_SD_PREFIX = "/storage/external_storage/sd";

    public static final String SDCARD_EXTERNAL_PREFIX = "/sdcard/external_sdcard";
    public static final String EXTERNAL_STORAGE_SDCARD_PREFIX = "/storage/external_storage/sdcard";

    public OtaUpgradeUtils otaUtils = null;

    public Context context = null;

    public OtaInstaller(Context context) {
        this.context = context;
        otaUtils = new OtaUpgradeUtils(context);
    }

    /**
     * Creates /cache/recovery/command and its directory if they are missing, then overwrites the
     * file with two lines. For example, ota.zip with locale en_US gives
     * --update_package=/udisk/ota.zip and --locale=en_US. Returns false if creating or writing
     * fails, and the caller turns that into an exception.
     */
    private boolean writeRecoveryCommand(String packageFileName) {
        File recoveryCommandFile = new File("/cache/recovery/command");
        try {
            File commandFileDir = recoveryCommandFile.getParentFile();
            if (!commandFileDir.exists()) {
                commandFileDir.mkdirs();
            }
            if (!recoveryCommandFile.exists())
                recoveryCommandFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String command = "--update_package=";
        command += "/udisk/";
        command += packageFileName;
        command += "\n--locale=" + Locale.getDefault().toString();
        UpgradeLogger.logInfo(TAG, command);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(recoveryCommandFile);
            // getBytes uses the platform default charset.
            fout.write(command.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                    fout = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;
    }

    public static boolean isApiLevel15() {
        if (Build.VERSION.SDK_INT == SDK_VERSION_15) {
            return true;
        } else {
            return false;
        }
    }
 
    /**
     * True only below API 17, for paths under /sdcard that are not under /sdcard/external_sdcard,
     * e.g. /sdcard/update.zip on API 16.
     */
    public static boolean isLegacySdcardPath(String packageFileName) {
        boolean r = (Build.VERSION.SDK_INT < SDK_VERSION_17) &&
                packageFileName.startsWith(SDCARD_PATH) &&
                !packageFileName.startsWith(SDCARD_EXTERNAL_PREFIX);
        return r;
    }

    /**
     * API 15 and 16 check the /sdcard/external_sdcard prefix, and API 17 and above check
     * /storage/external_storage/sdcard. Below API 15 this always returns false.
     */
    public static boolean isExternalSdcardPath(String packageFileName) {
        if (Build.VERSION.SDK_INT == SDK_VERSION_15 && packageFileName.startsWith(SDCARD_EXTERNAL_PREFIX))
            return true;
        if (Build.VERSION.SDK_INT == SDK_VERSION_16 && packageFileName.startsWith(SDCARD_EXTERNAL_PREFIX))
            return true;
        if (Build.VERSION.SDK_INT >= SDK_VERSION_17 && packageFileName.startsWith(EXTERNAL_STORAGE_SDCARD_PREFIX))
            return true;
        return false;
    }

    /**
     * The contains check rejects card paths that share the SD prefix. For example, on API 17,
     * /storage/external_storage/sdcard1/u.zip starts with /storage/external_storage/sd but
     * contains sdcard, so it is rejected. Below API 15 this always returns false.
     */
    public static boolean isSdPath(String packageFileName) {
        if (Build.VERSION.SDK_INT == SDK_VERSION_15 && packageFileName.startsWith(MNT_SD_PREFIX)
                && !packageFileName.contains("sdcard"))
            return true;
        if (Build.VERSION.SDK_INT == SDK_VERSION_16 && packageFileName.startsWith(STORAGE_SD_PREFIX)
                && !packageFileName.contains("sdcard"))
            return true;
        if (Build.VERSION.SDK_INT >= SDK_VERSION_17 && packageFileName.startsWith(EXTERNAL_STORAGE_SD_PREFIX)
                && !packageFileName.contains("sdcard"))
            return true;
        return false;
    }

    /**
     * Throws when the file or its name is missing, or when the command file cannot be written.
     * Exceptions from the helper calls pass through to the caller.
     */
    public void installOtaPackage(File otaFile) throws Exception {
        if (null == otaFile) throw new Exception("upgrade fail!  OTA file is null");

        String filePath = otaFile.getPath();

        if (!StringUtils.isNullOrEmpty(filePath) && filePath.startsWith("/cache")) {
            OtaUpgradeUtils.installPackage(context, otaFile);
        } else {
            // Only the file name is kept: the package is looked for under /udisk/ with that name,
            // whatever directory otaFile came from.
            String otaFileName = otaFile.getName();

            if (StringUtils.isNullOrEmpty(otaFileName))
                throw new Exception("upgrade fail!  OTA file name is null");

            if (!writeRecoveryCommand(otaFileName))
                throw new Exception("upgrade fail!  OTA script file created fail");

            otaUtils.registerBattery();
            otaUtils.upgrade(new File("/udisk/" + otaFileName), null, 2);
        }
    }
}
