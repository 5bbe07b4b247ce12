/*
 * Lists playback kinds with integer codes and labels. fromCode scans for an exact code and returns
 * null, not NULL, for unknown codes such as 5.
 */
package app.itv.core.types;

public enum PlayType {
    NULL(0,""),
    VOD(1,"VOD"),
    LIVE(3,"LIVE"),
    PLAY_BACK(2,"PLAY_BACK"),
    AD(4,"AD");

    public final int code;
    public final String label;

    PlayType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public static PlayType fromCode(int code) {
        for (PlayType t : values()) if (t.code == code) return t;
        return null;
    }
}
