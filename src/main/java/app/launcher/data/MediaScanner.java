/*
 * Reads the device's MediaStore for audio, images and videos, newest first, turning each row into
 * a PhotoModel; images are filtered by file size and videos get a thumbnail path from a second
 * query per row. It also runs a connection prompt loop: checkAccess shows an exit dialog when
 * SmartManager has no devices and a password dialog otherwise. The exit dialog's confirm and both
 * password outcomes call checkAccess again. The static context set by checkAccess is shared by
 * promptConnect and the callbacks, so checkAccess must run first, with an Activity.
 */
package app.launcher.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.dialog.ConfirmDialog;
import app.dialog.ConnectionHelper;
import app.dialog.NetworkDisconnectDialog;
import app.model.PhotoModel;

import cn.drarito.mobile.tv.R;

import java.io.File;
import java.util.ArrayList;

public class MediaScanner {

    /**
     * Set by checkAccess and read by promptConnect and the dialog callbacks; it must be an
     * Activity, since both dialog paths cast it.
     */
    public static Context context;
    /**
     * The five columns imageFromCursor reads; the audio and video queries pass null instead and so
     * receive every column.
     */
    public static String[] PROJECTION = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.SIZE
    };

    public static Context getContext() {
        return context;
    }

    /**
     * Sorts newest first on date_added, named here through the image constant. An empty cursor
     * leaves the loop at once, and a null cursor skips it, both giving an empty list.
     */
    public static ArrayList<PhotoModel> queryAudio(Context context) {
        ArrayList<PhotoModel> audioTitles = new ArrayList<PhotoModel>();
        PhotoModel audio;
        Cursor cursor = null;

        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        cursor = context.getContentResolver().query(audioUri, null, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                audio = audioFromCursor(cursor);
                if (audio != null) {
                    audioTitles.add(audio);
                    Log.d("moon", "-" + audio.toString());
                }
                cursor.moveToNext();
            }
        }

        return audioTitles;
    }

    /**
     * Rows that fail imageFromCursor's size check are left out, so the list can be shorter than
     * the cursor.
     */
    public static ArrayList<PhotoModel> queryImages(Context context) {
        ArrayList<PhotoModel> imageTitles = new ArrayList<PhotoModel>();
        PhotoModel image;
        Cursor cursor = null;

        Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        cursor = context.getContentResolver().query(imgUri, PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                image = imageFromCursor(cursor);
                if (image != null) {
                    imageTitles.add(image);
                    Log.d("moon", "-" + image.toString());
                }
                cursor.moveToNext();
            }
        }

        return imageTitles;
    }

    /**
     * For each video the thumbnails table is queried by VIDEO_ID, and the first match's file path
     * becomes the thumb id, or null when none exists; each thumbnail cursor is closed before the
     * next row.
     */
    public static ArrayList<PhotoModel> queryVideos(Context context) {
        ArrayList<PhotoModel> videoTitles = new ArrayList<PhotoModel>();
        PhotoModel video;
        Cursor cursor = null;

        Uri videoListUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        cursor = contentResolver.query(videoListUri, null, null,
                null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                video = videoFromCursor(cursor);
                if (video != null) {
                    // The id goes through Integer.parseInt and back to text, so a non-numeric id
                    // throws out of this method.
                    String[] mediaColumns = {"" + Integer.parseInt(video.getId()) };
                    Uri videoThumbnailUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                    Cursor rstCursor = contentResolver.query(videoThumbnailUri, null,
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=?", mediaColumns, null);
                    if (rstCursor != null && rstCursor.moveToFirst()) {
                        String videoThumbnailPath = rstCursor.getString(rstCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                        video.setThumbId(videoThumbnailPath);
                    } else {
                        video.setThumbId(null);
                    }
                    if (rstCursor != null) {
                        rstCursor.close();
                    }
                    videoTitles.add(video);
                    Log.d("moon", "-" + video.toString());
                }
                cursor.moveToNext();
            }
        }
        return videoTitles;
    }

    /**
     * Does nothing when already connected. Otherwise it shows an exit dialog when no devices are
     * known, or asks for the password when some are; confirming and both password outcomes come
     * back here until a connection exists.
     */
    public static void checkAccess(Context cxt) {
        context = cxt;
        if (!SmartManager.getInstance().isConnected()) {
            if (SmartManager.getInstance().getDeviceList().size() <= 0) {
                NetworkDisconnectDialog dialog = DialogFactory.createExitDialog((Activity) context, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onCancel(ConfirmDialog confirmDialog) {
                    }

                    @Override
                    public void onConfirm(ConfirmDialog confirmDialog) {
                        confirmDialog.cancel();
                        checkAccess(getContext());
                    }
                });
                dialog.setBackCancelable(false);
                dialog.show();
            } else {
                promptConnect();
            }
        }
    }


    /**
     * Reads columns by their literal names, which match the MediaStore constants in PROJECTION; it
     * never returns null.
     */
    public static PhotoModel audioFromCursor(Cursor cursor) {
        PhotoModel audio = new PhotoModel();

        audio.setId(cursor.getString(cursor.getColumnIndex("_id")));
        audio.setDateAdded(cursor.getString(cursor.getColumnIndex("date_added")));
        audio.setBucketName(cursor.getString(cursor.getColumnIndex("_data")));
        audio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        audio.setSize(cursor.getString(cursor.getColumnIndex("_size")));
        return audio;
    }

    /**
     * Keeps only entries whose path is a regular file of at least 10 * 1000 = 10,000 bytes: a
     * 9,999-byte file returns null, a 10,000-byte one is kept.
     */
    public static PhotoModel imageFromCursor(Cursor cursor) {
        PhotoModel image = new PhotoModel();
        image.setId(cursor.getString(cursor.getColumnIndex("_id")));
        image.setDateAdded(cursor.getString(cursor.getColumnIndex("date_added")));
        String imagePath = cursor.getString(cursor.getColumnIndex("_data"));
        File imageFile = new File(imagePath);
        if (imageFile.isFile() && imageFile.length() >= 10 * 1000) {
            image.setBucketName(imagePath);
            image.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            image.setSize(cursor.getString(cursor.getColumnIndex("_size")));
            return image;
        } else {
            return null;
        }
    }

    public static PhotoModel videoFromCursor(Cursor cursor) {
        PhotoModel video = new PhotoModel();

        video.setId(cursor.getString(cursor.getColumnIndex("_id")));
        video.setDateAdded(cursor.getString(cursor.getColumnIndex("date_added")));
        video.setBucketName(cursor.getString(cursor.getColumnIndex("_data")));
        video.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        video.setSize(cursor.getString(cursor.getColumnIndex("_size")));
        return video;
    }

    /**
     * Both outcomes call checkAccess again: success rechecks the state, and failure first shows
     * the connect error toast, so the prompt returns until connected.
     */
    public static void promptConnect() {
        DialogFactory.showPasswordDialog((Activity) context, new ConnectionHelper.ConnectCallback() {
            @Override
            public void onConnected() {
                checkAccess(getContext());
            }

            @Override
            public void failure(Throwable throwable) {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.stb_connect_error),
                        Toast.LENGTH_LONG).show();
                checkAccess(getContext());
            }
        });
    }
}
