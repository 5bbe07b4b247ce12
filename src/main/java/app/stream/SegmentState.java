/*
 * Per-sequence index and count state; create marks the counts and the low and high indices as
 * unset with -1, while first and last start at 0.
 */
package app.stream;

public class SegmentState {
    public int seqId;
    public int firstIndex;
    public int lastIndex;
    public int startCount;
    public int endCount;
    public int lowIndex;
    public int highIndex;

    public static SegmentState create(int seqId) {
        SegmentState state = new SegmentState();
        state.seqId = seqId;
        state.startCount = -1;
        state.endCount = -1;
        state.firstIndex = 0;
        state.lastIndex = 0;
        state.lowIndex = -1;
        state.highIndex = -1;
        return state;
    }
}
