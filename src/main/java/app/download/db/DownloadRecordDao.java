/*
 * Stores and reads per-thread download progress in the record_task table, matched by url and
 * thread id. Rows are written by insertThreads, changed by updateCompleteSize and resetStartFlags,
 * read by queryThreads and exists, and removed by deleteThread and deleteByUrl. All of these lock
 * the instance, so calls through the same object run one at a time. Each method opens the
 * database, runs its statement and closes it again. On failure it prints a stack trace or stays
 * silent, and returns an empty or default result.
 */
package app.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class DownloadRecordDao {

    public Context context;
    /**
     * Shared instance created lazily by getInstance; the constructor is public, so other instances
     * can also exist beside it.
     */
    public static DownloadRecordDao instance;

    /**
     * Builds a new helper on each call; getReadableDatabase normally returns a writable database,
     * which the write methods here rely on. Returns null if opening fails, and the caller's next
     * call on it then throws inside its own try block, where it is caught.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = new DownloadDbHelper(context).getReadableDatabase();
        } catch (Exception e) {

        }
        return sqLiteDatabase;
    }

    public DownloadRecordDao(Context context) {
        this.context = context;
    }

    /**
     * Keeps the context from the first call; contexts passed once the instance exists are ignored.
     */
    public static DownloadRecordDao getInstance(Context context) {
        if (null == instance) {
            instance = new DownloadRecordDao(context);
        }
        return instance;
    }


    /**
     * 插入线程信息
     */
    public synchronized void insertThreads(List<ThreadInfo> threads) {
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            // Rows are inserted one at a time without a transaction, so if one fails the loop
            // stops and the rows already stored stay; every row starts with is_start 0.
            for (ThreadInfo thread : threads) {
                String sql = "insert into " +
                        "record_task(thread_id,start_pos, end_pos,compelete_size,url,is_start) " +
                        "values (?,?,?,?,?," +
                        "?)";
                Object[] bindArgs = {
                        thread.getThreadId(),
                        thread.getStartPos(),
                        thread.getEndPos(),
                        thread.getCompleteSize(),
                        thread.getUrl(),
                        0};
                database.execSQL(sql, bindArgs);
            }
        } catch (Exception e) {

        } finally {
            if (null != database) {
                database.close();
            }
        }
    }

    /**
     * 查询线程信息
     */
    public synchronized List<ThreadInfo> queryThreads(String url) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        List<ThreadInfo> threads = new ArrayList<>();
        try {
            database = openDatabase();
            // The column indices 0 to 4 read below follow the order of this select list.
            String sql = "select " +
                    "thread_id, start_pos, end_pos," +
                    "compelete_size,url,is_start from " +
                    "record_task where url=?";
            cursor = database.rawQuery(sql, new String[]{url});
            while (cursor.moveToNext()) {
                int threadId = cursor.getInt(0);
                int startPos = cursor.getInt(1);
                int endPos = cursor.getInt(2);
                int compeleteSize = cursor.getInt(3);
                cursor.getInt(4);
                ThreadInfo thread = new ThreadInfo(threadId, startPos, endPos, compeleteSize, cursor.getString(4));
                threads.add(thread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != database) {
                database.close();
            }
            if (null != cursor) {
                cursor.close();
            }
        }
        // Empty when no rows match the url or when the query fails.
        return threads;
    }

    /**
     * 更新线程信息
     */
    public synchronized void updateCompleteSize(
            int threadId,
            int completeSize,
            String url,
            boolean isStart) {
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            // is_start is part of the match, so only rows for this thread and url whose stored
            // flag equals isStart (1 for true, 0 for false) get the new size; if none match,
            // nothing changes.
            String sql =
                    "update " +
                            "record_task " +
                            "set " +
                            "compelete_size=? " +
                            "where " +
                            "thread_id=? and url=? " +
                            "and" +
                            " is_start=?";
            Object[] bindArgs = {
                    completeSize,
                    threadId,
                    url,
                    isStart ? 1 : 0};
            database.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * 把所有记录的is_start字段设置为 0
     */
    public synchronized void resetStartFlags() {
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            // Clears the flag on every row, whatever its url.
            String sql1 = "update record_task set is_start=?";
            Object[] bindArgs1 = {0};
            database.execSQL(sql1, bindArgs1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * 删除该url下该线程的下载记录
     */
    public synchronized void deleteThread(String url, int threadId) {
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            // Removes the rows for this thread id under this url; other threads of the same url
            // keep their progress.
            String sql = "delete from record_task where thread_id=? and url=?";
            Object[] bindArgs = {threadId, url};
            database.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != database) {
                database.close();
            }
        }
    }
    /**
     * 删除该url的所有下载记录
     */
    public synchronized void deleteByUrl(String url) {
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            // Removes every thread row for the url in one statement.
            database.delete("record_task", "url=?", new String[]{url});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != database) {
                database.close();
            }
        }
    }

    /**
     * 该url没有下载记录时返回true
     */
    public boolean exists(String url) {
        // Takes the same instance lock as the synchronized methods.
        synchronized (this) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            int result = -1;
            try {
                database = openDatabase();
                String sql = "select count(*) " + " from " + "record_task " + "where " + "url=?";
                cursor = database.rawQuery(sql, new String[]{url});
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != database) {
                    database.close();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
            // True only for a count of 0: three matching rows give false, and a failed open or
            // query leaves result at -1, which also gives false.
            return result == 0;
        }
    }


}
