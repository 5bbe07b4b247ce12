/*
 * Receives the outcome of a load: a failure, a resulting File, or a decoded Bitmap.
 */
package app.io.callback;

import android.graphics.Bitmap;

import java.io.File;

public interface LoadCallback {

    void onFailure();
    void onFile(File file);
    void onBitmap(Bitmap bitmap);
}
