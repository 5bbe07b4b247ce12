package app.hls;

import android.content.Context;

import java.io.File;

/**
 * Entry of the offline download: sets the task directory, loads the saved tasks once and starts
 * the download thread.
 */
public class DownloadApi {

    public static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        File dir = new File(context.getFilesDir(), "m3u8tasks");
        dir.mkdirs();
        TaskManager.rootDir = dir.getPath();
        TaskManager.loadTasks();
        M3u8Downloader.getInstance().start(context);
        initialized = true;
    }
}
