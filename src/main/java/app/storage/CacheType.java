/*
 * Defines on-disk cache areas, each a subdirectory of the app cache directory with its own size
 * limit, and clears or trims them. getCacheRoot stores the root in a static field the first time
 * it is called. clearCaches, trimCaches and getCacheDir all resolve the root through it, so the
 * first Context passed decides the root for the process.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum CacheType {
    /**
     * The image cache lives in "image" with a limit of 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    IMAGE("image", 20 * 1024 * 1024);

    public String dirName;
    public long maxSize;
    public static File cacheRoot = null;

    private CacheType(String dirName, long maxSize) {
        this.dirName = dirName;
        this.maxSize = maxSize;
    }

    public static void clearCaches(Context context) {
        for (CacheType type : CacheType.values()) {
            File dir = new File(getCacheRoot(context), type.dirName);
            List<File> files = listFilesRecursive(dir);
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void trimCaches(Context context) {
        if (context == null)
            return;
        // 需要强制使用旧的归并排序
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        for (CacheType type : CacheType.values()) {
            try {
                File dir = new File(getCacheRoot(context), type.dirName);
                List<File> files = listFilesRecursive(dir);
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // Sorts newest first. Returning only the sign of the long difference
                        // avoids the overflow a cast to int could cause.
                        long diff = rhs.lastModified() - lhs.lastModified();
                        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                    }
                });

                long size = 0;
                for (File file : files) {
                    // A file is kept while the running total before it is at most maxSize, so the
                    // kept set can pass the limit by one file. For example, with a 20 MB limit and
                    // 15 MB already kept, a 10 MB file is still kept and every older file is
                    // deleted.
                    if (size <= type.maxSize) {
                        size += file.length();
                    } else {
                        file.delete();
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static File getCacheRoot(Context context) {
        if (cacheRoot != null)
            return cacheRoot;

        cacheRoot = context.getCacheDir();

        cacheRoot.mkdirs();

        return cacheRoot;
    }

    public File getCacheDir(Context context) {
        File cacheDir = new File(getCacheRoot(context), dirName);
        cacheDir.mkdirs();

        return cacheDir;
    }

    public static List<File> listFilesRecursive(File dir) {
        List<File> files = new ArrayList<File>();
        // Null, unreadable or unwritable input gives an empty list, and a plain file gives a list
        // holding just itself.
        if (dir == null || !dir.canWrite() || !dir.canRead())
            return files;
        if (dir.isFile()) {
            files.add(dir);
            return files;
        }
        String fn[] = dir.list();
        for (String f : fn) {
            File file = new File(dir, f);
            if (file.isFile()) {
                files.add(file);
            } else {
                files.addAll(listFilesRecursive(file));
            }
        }
        return files;
    }
}
