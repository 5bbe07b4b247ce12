/*
 * Callback reporting that some setting was switched on or off.
 */
package app.media.client.core.playback.listener;

public interface OnToggleListener {
    void onToggle(boolean enabled);
}
