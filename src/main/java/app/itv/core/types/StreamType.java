/*
 * Lists stream types with integer values. fromValue matches exact values only and returns TYPE_HLS
 * for any value that does not match, so 5 or 0 yields TYPE_HLS rather than null. getValue returns
 * the public value field.
 */
package app.itv.core.types;

public enum StreamType {
    TYPE_HLS(1),
    TYPE_THIRD(4),
    TYPE_MULTI(8),
    TYPE_HLS_MULTI(9);

    public int value;

    private StreamType(int value) {
        this.value = value;
    }

    public static StreamType fromValue(int value) {
        if (value == TYPE_HLS.value) {
            return TYPE_HLS;
        } else if (value == TYPE_MULTI.value) {
            return TYPE_MULTI;
        } else if (value == TYPE_HLS_MULTI.value) {
            return TYPE_HLS_MULTI;
        } else if (value == TYPE_THIRD.value) {
            return TYPE_THIRD;
        } else {
            return StreamType.TYPE_HLS;
        }
    }

    public int getValue() {
        return this.value;
    }
}
