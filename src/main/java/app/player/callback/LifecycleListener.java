package app.player.callback;

/**
 * Implemented by the player controller fragments, for the controls being shown and hidden.
 */
public interface LifecycleListener {
    void onShow();

    void onHide();
}
