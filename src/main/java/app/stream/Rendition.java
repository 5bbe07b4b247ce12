/*
 * One bitrate variant of a stream, holding its segments keyed by seqId and a byte total that
 * BitrateController adds to as segments arrive.
 */
package app.stream;

import android.util.SparseArray;

public class Rendition {
    public int bitrate;
    public String url;
    public String name;
    public int totalSize = 0;
    public int lastSeqId = -1;
    public SparseArray<TsSegment> segments = new SparseArray<TsSegment>();

    public Rendition(int bitrate, String url) {
        this.bitrate = bitrate;
        this.url = url;
    }
}
