/*
 * Callback pair signalling that playback has started or has stopped.
 */
package app.media.client.core.playback.listener;

public interface OnPlaybackListener {
    void onStart();

    void onStop();
}
