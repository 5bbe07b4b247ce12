/*
 * Player implementation choices, each with a fixed integer code from 0 to 3.
 */
package app.stream;

public enum PlayerType {
    MediaPlayer(0),
    ExoPlayer(1),
    IjkPlayer(2),
    IjkPlayerV2(3);

    public final int value;

    PlayerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
