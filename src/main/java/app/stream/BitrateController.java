/*
 * Holds downloaded TS segments for several bitrate renditions of one stream, keyed by sequence id.
 * For each sequence it picks which rendition's copy to hand out based on the byte amount passed as
 * diff. Downloaders call putSegment; readers call getSegment or takeNextSegment, which prefer the
 * highest bitrate that diff supports and, unless fixedMode is set, drop entries already passed.
 * renditions stays sorted by ascending bitrate and seqSizes by seqId, so index 0 is the lowest
 * bitrate and the earliest sequence. The mutating methods synchronize on this.
 */
package app.stream;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.hls.PlayProxyConfig;
import app.server.Logger2;
import app.server.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BitrateController {
    public QualityLevel level;
    public int totalDuration = 0;
    public boolean ready = false;
    public int errorCode = 0;
    public boolean enabled = false;
    /**
     * Last seqId handed out; putSegment drops segments at or below it, and getPendingCount counts
     * only later ones.
     */
    public int lastSeqId = -1;
    public ArrayList<Rendition> renditions = new ArrayList<Rendition>();
    public SparseIntArray seqSizes = new SparseIntArray(); //key 分片序号 , size:分片文件大小

    public long lastTime;
    public String url;
    /**
     * In fixedMode, cachedSeqId and seqOffset cache the result of findIndexForOffset so it is
     * recomputed only when the seqId argument changes.
     */
    public int cachedSeqId = 0;
    public int seqOffset = 0;
    /**
     * Bytes preceding the segment located by findIndexForOffset, or 0 when none was found.
     */
    public int skipCount = 0;
    /**
     * When true, reads leave segments in place and takeNextSegment addresses them by index plus
     * seqOffset; when false, reads consume and trim the queues.
     */
    public boolean fixedMode;
    public long startRealtime = SystemClock.elapsedRealtime();
    /**
     * Any value above -1 makes getSegment rotate through the renditions, ignoring diff.
     */
    public int testIndex = -1;

    /**
     * A url whose delay query parameter is non-empty gets newdelay set to 1 through
     * StringUtils.setQueryParameter before it is stored.
     */
    public BitrateController(String url, QualityLevel level) {
        if (!StringUtils.isEmpty(StringUtils.getQueryParameter(url, "delay"))) {
            url = StringUtils.setQueryParameter(url, "newdelay", "1");
        }

        this.url = url;
        this.level = level;
    }

    /**
     * Walks seqIds in ascending order, adding for each the size of its copy in the lowest-bitrate
     * rendition that has one. Returns the index of the first seqId whose running total exceeds
     * position and leaves the bytes before it in skipCount. For example, sizes 100, 200, 300 with
     * position 250 return index 1 with skipCount 100. If position is past the total, or nothing is
     * stored, it returns 0 with skipCount 0.
     */
    private int findIndexForOffset(int position) {
        int size = 0;
        //根据position计算fromIndex
        int renditionSize = renditions.size();
        int seqSize = seqSizes.size();
        for (int i = 0; i < seqSize; i++) {
            for (int j = 0; j < renditionSize; j++) {
                Rendition rendition = renditions.get(j);
                SparseArray<TsSegment> segs = rendition.segments;
                int id = seqSizes.keyAt(i);
                TsSegment seg = segs.get(id, null);
                if (seg != null) {
                    size += seg.size;
                    if (size > position) {
                        skipCount = size - seg.size;
                        return i;
                    }
                    // Only one rendition's size counts per seqId.
                    break;
                }
            }
        }

        skipCount = 0;
        return 0;
    }

    /**
     * Duplicate bitrates are ignored; re-sorting after each add keeps the ascending order that the
     * selection loops rely on.
     */
    public void addRendition(int bitrate, String url) {
        if (!hasRendition(bitrate)) {
            Rendition rendition = new Rendition(bitrate, url);
            renditions.add(rendition);
            Collections.sort(renditions, new RenditionComparator());
        }
    }

    public void putSegment(final Rendition rendition, int seqId, int size, int duration, String url,
                           byte[] data, byte[] key) {
        synchronized (this) {
            // Segments at or before the last one delivered are stale and discarded.
            if (seqId <= lastSeqId) {
                return;
            }

            int seq = rendition.segments.indexOfKey(seqId);
            // A repeated seqId for the same rendition keeps the first copy and is not counted into
            // totalSize twice.
            if (seq < 0) {
                rendition.segments.put(seqId, new TsSegment(seqId, size, duration, url, rendition.bitrate, data, key));
                rendition.totalSize += size;
            }

            seq = seqSizes.indexOfKey(seqId);
            // seqSizes keeps the size reported by whichever rendition delivered this seqId first.
            if (seq < 0) {
                seqSizes.put(seqId, size);
            }
        }
    }

    public void clear() {
        synchronized (this) {
            renditions.clear();
            seqSizes.clear();
        }
    }

    public boolean hasRendition(int bitrate) {
        for (Rendition rendition : renditions) {
            if (rendition.bitrate == bitrate) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans from the highest bitrate down to the first rendition that diff supports (diff*8 above
     * bitrate times bufferRatio). Reports whether that rendition holds any segment. Returns true
     * when no rendition qualifies, including an empty list.
     */
    public boolean isBitrateSufficient(int diff) {
        synchronized (this) {
            for (int i = renditions.size() - 1; i > -1; i--) {
                Rendition rendition = renditions.get(i);
                if ((diff * 8) > (rendition.bitrate * PlayProxyConfig.bufferRatio)) {
                    if (rendition.segments.size() == 0) {
                        return false;
                    }
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Largest accumulated byte total of any single rendition, or 0 with none.
     */
    public long getMaxTotalSize() {
        long totalSize = 0;
        for (Rendition rendition : renditions) {
            if (rendition.totalSize > totalSize) {
                totalSize = rendition.totalSize;
            }
        }

        return totalSize;
    }

    public ArrayList<Rendition> getRenditions() {
        return renditions;
    }

    /**
     * Returns the live map, not a copy; the lock covers only reading the reference.
     */
    public SparseIntArray getSeqSizes() {
        synchronized (this) {
            return seqSizes;
        }
    }

    public TsSegment getSegment(int seqId, int diff) {
        synchronized (this) {
            TsSegment result = null;
            // While retryCount is below errorCount, diff is forced to 0 so no bitrate qualifies
            // and the lowest rendition holding the segment is used; each such call increments
            // retryCount.
            if (PlayProxyConfig.retryCount < PlayProxyConfig.errorCount) {
                Logger2.debug(LogTags.TAG_GENERAL, String.format("lowTsNumber:%d, lowTsCount:%d",
                        PlayProxyConfig.retryCount, PlayProxyConfig.errorCount));
                diff = 0;
                PlayProxyConfig.retryCount = PlayProxyConfig.retryCount + 1;
            }

            int size = renditions.size();
            // Test mode wraps testIndex back to 0 past the last rendition and advances it every
            // call, returning that rendition's copy or null.
            if (testIndex > -1) {
                if (testIndex > (size - 1)) {
                    testIndex = 0;
                }

                Rendition rendition = renditions.get(testIndex);
                TsSegment seg = rendition.segments.get(seqId, null);
                if (seg != null) {
                    result = seg;
                }
                Logger2.debug(LogTags.TAG_GENERAL, String.format("ra(test) bitrate:%d", rendition.bitrate));
                testIndex++;
            } else {
                // Goes from the highest bitrate down, keeping the latest copy found. It stops at
                // the first supported bitrate once a copy is held, so the result comes from that
                // rendition or the nearest higher one that has the seqId. With no supported
                // bitrate, the loop ends on the lowest rendition holding the seqId.
                for (int i = size - 1; i > -1; i--) {
                    Rendition rendition = renditions.get(i);
                    TsSegment seg = rendition.segments.get(seqId, null);
                    if (seg != null) {
                        result = seg;
                    }

                    if ((diff * 8) > (rendition.bitrate * PlayProxyConfig.bufferRatio)) {
                        if (result != null) {
                            Logger2.debug(LogTags.TAG_GENERAL, String.format("ra bitrate:%d", rendition.bitrate));
                            break;
                        }
                        Logger2.debug(LogTags.TAG_GENERAL, String.format("ra bitrate:%d(no data)", rendition.bitrate));
                    }
                }
            }

            lastSeqId = seqId;
            // Drops every entry with a seqId below the requested one while keeping the requested
            // segment. indexOfKey is negative for a missing key, so nothing is trimmed in that
            // case.
            if (!fixedMode) {
                for (int i = 0; i < size; i++) {
                    Rendition rendition = renditions.get(i);
                    SparseArray<TsSegment> segments = rendition.segments;
                    int pos = segments.indexOfKey(seqId);
                    for (int j = 0; j < pos; j++) {
                        segments.removeAt(0);
                    }
                }

                int pos = seqSizes.indexOfKey(seqId);
                for (int j = 0; j < pos; j++) {
                    seqSizes.removeAt(0);
                }
            }

            if (result == null) {
                Logger2.warn(LogTags.TAG_GENERAL, "can't find the ts with the seqId");
            }
            return result;
        }
    }

    /**
     * Outside fixedMode, localIndex is 0, so each call takes the earliest queued seqId and removes
     * it from every rendition and from seqSizes. In fixedMode, entries stay and index is shifted
     * by seqOffset. Returns null when localIndex is past the queue, including when the queue is
     * empty.
     */
    public TsSegment takeNextSegment(int index, int diff, int seqId) {
        synchronized (this) {
            TsSegment result = null;
            int localIndex = 0;

            if (fixedMode) {
                if (seqId != cachedSeqId) {
                    seqOffset = findIndexForOffset(seqId);
                    cachedSeqId = seqId;
                }
                localIndex = index + seqOffset;
            }

            int seqSize = seqSizes.size();
            int size = renditions.size();

            if (localIndex >= seqSize) {
                return null;
            }

            search:
            {
                if (size > 0) {
                    // without a sufficient bitrate, the lowest rendition that has the segment is used
                    TsSegment fallback = null;
                    for (int i = size - 1; i > -1; i--) {
                        Rendition rendition = renditions.get(i);
                        int seqId1 = seqSizes.keyAt(localIndex);
                        result = rendition.segments.get(seqId1, null);
                        if (result != null) {
                            // Going down from the highest bitrate, the first supported rendition
                            // that holds the segment is returned at once.
                            if ((diff * 8) > (rendition.bitrate * PlayProxyConfig.bufferRatio)) {
                                break search;
                            }
                            fallback = result;
                        }
                    }
                    result = fallback;
                }
            }

            // lastSeqId advances even when no rendition had the segment, so putSegment rejects
            // later copies of it.
            lastSeqId = seqSizes.keyAt(localIndex);
            if (!fixedMode) {
                for (int i = 0; i < size; i++) {
                    Rendition rendition = renditions.get(i);
                    int seqId1 = seqSizes.keyAt(localIndex);
                    rendition.segments.remove(seqId1);
                }

                seqSizes.removeAt(localIndex);
            }

            return result;
        }
    }

    public int getSeqCount() {
        synchronized (this) {
            return seqSizes.size();
        }
    }

    /**
     * Counts queued seqIds after lastSeqId; before any read (-1), every queued seqId is pending.
     */
    public int getPendingCount() {
        if (lastSeqId == -1) {
            return seqSizes.size();
        }

        int count = 0;
        int size = seqSizes.size();
        for (int i = 0; i < size; i++) {
            int seqId = seqSizes.keyAt(i);
            if (seqId > lastSeqId) {
                count++;
            }
        }

        return count;
    }

    /**
     * Orders renditions by ascending bitrate.
     */
    public class RenditionComparator implements Comparator<Rendition> {
        @Override
        public int compare(Rendition r1, Rendition r2) {
            if (r1.bitrate > r2.bitrate) {
                return 1;
            } else if (r1.bitrate < r2.bitrate) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public class IntComparator implements Comparator<Integer> {

        @Override
        public int compare(Integer o1, Integer o2) {
            if (o1 > o2) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
