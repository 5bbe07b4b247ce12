/*
 * Callback receiving the PlayException after VodController.onError has ended playback.
 */
package app.media.client.core.playback.listener;

import app.error.PlayException;

public interface OnErrorListener {
    void onError(PlayException error);
}
