package cn.drarito.update.tool;

import android.os.Environment;

/**
 * Device checks for the upgrade tool.
 */
public class SystemUtil {

    /**
     * True when the external storage is mounted read-write.
     */
    public static boolean isSDAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
