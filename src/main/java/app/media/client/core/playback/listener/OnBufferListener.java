/*
 * Callback for buffering progress; VodController reports 0 when starting and 100 when finishing.
 */
package app.media.client.core.playback.listener;

public interface OnBufferListener {
    void onBuffer(int percent);
}
