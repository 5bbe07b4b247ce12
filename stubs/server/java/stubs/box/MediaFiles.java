/*
 * The phone's media store for the push tests: Android's media provider (authority "media"), which
 * Robolectric lacks, answering MediaStore queries with the files that a test put there, newest
 * first, in the columns that MediaStore gives.
 */
package stubs.box;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaFiles extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "date_added", "_data", "title", "_size"};
    private static final List<Object[]> rows = new ArrayList<>();
    private static final List<Uri> tables = new ArrayList<>();

    /** Puts a file into the media store under the given table (e.g. MediaStore.Video.Media.EXTERNAL_CONTENT_URI). */
    public static void add(Uri table, File file, String title) {
        if (rows.isEmpty()) {
            Robolectric.setupContentProvider(MediaFiles.class, "media");
        }
        tables.add(0, table);
        rows.add(0, new Object[] {rows.size() + 1, System.currentTimeMillis() / 1000, file.getPath(), title, file.length()});
    }

    public static void clear() {
        rows.clear();
        tables.clear();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < rows.size(); i++) {
            if (tables.get(i).equals(uri)) {
                cursor.addRow(rows.get(i));
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
