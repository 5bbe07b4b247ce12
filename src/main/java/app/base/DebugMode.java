/*
 * Keeps one process-wide debug flag in a static field and sets it from the app's debuggable
 * manifest flag, from a content provider row, or directly; isDebug returns whatever was written
 * last.
 */
package app.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;

import app.sync.SyncHelper;
import app.task.PooledTask;

/**
 * Maintains the debug/runtime environment mode. 调试模式，根据debug标志启用
 */
public class DebugMode {

    public static boolean debugEnabled;

    public static String debugTag;

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * The context is not read; this only touches SyncHelper and sets the pooled-task thread pool
     * size to 0.
     */
    public static void init(Context context) {
        SyncHelper.touch();
        PooledTask.setThreadPoolSize(0);
    }

    /**
     * Can only turn the flag on: once it is true, the manifest flag is not checked again.
     */
    public static void initDebug(Context context, String debugTag) {
        if (debugEnabled == false) {
            debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    /**
     * A row keyed debug sets the flag true for value 1 and false for any other value; with several
     * such rows the last wins, and a failing query leaves the flag unchanged.
     */
    public static void loadDebugFromProvider(Context context) {
        if(context == null){
            return;
        }
        Cursor cursor = null;
        try{
            Uri uri = Uri.parse("content://cn.drarito.client.log.provider/debug");
            cursor= context.getContentResolver().query(uri,null,null,null,null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String value  = cursor.getString(1);
                    if("debug".equals(key)){
                        if("1".equals(value)) {
                            debugEnabled = true;
                        }else{
                            debugEnabled = false;
                        }
                    }
                }
            }
        }catch (Exception e){

        }finally {
            if(cursor != null){
                cursor.close();
            }
        }


    }
    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }
}
