/*
 * Lists the states a player can be in, from stopped to network error.
 */
package app.itv.core.types;

public enum PlayerState {
    STOP,PLAYING,PAUSE,ERROR,NO_SIGNAL,NET_ERROR;

}
