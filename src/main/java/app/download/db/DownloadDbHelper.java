/*
 * Creates the SQLite database that holds download tasks and per-thread progress records, and can
 * empty a named table. onCreate builds both tables the first time the database file is created;
 * onUpgrade does nothing, so raising the version leaves existing tables unchanged.
 */
package app.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DownloadDbHelper extends SQLiteOpenHelper {
    public DownloadDbHelper(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("create table download_task(_id integer PRIMARY KEY AUTOINCREMENT, file_name char, file_location char,file_md5 char,url char)");
        database.execSQL("create table record_task(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char,is_start integer)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public final void clearTable(String tableName) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // AUTOINCREMENT ids start at 1, so the condition _id>0 matches every row and the whole
            // table is emptied; the database is closed afterwards either way.
            database.delete(tableName, "_id>?", new String[]{"0"});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != database) {
                database.close();
            }
        }
    }
}
