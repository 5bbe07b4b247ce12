/*
 * Callback receiving playback position, total duration and buffered position as ints.
 */
package app.media.client.core.playback.listener;

public interface OnPositionListener {
    void onPosition(int position, int duration, int bufferPosition);
}
