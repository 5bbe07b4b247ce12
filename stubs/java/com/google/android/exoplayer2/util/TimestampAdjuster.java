/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, a patched 2.8-era fork), which is
 * served by no registry this build uses. Only the members app.hls.ExoPlayerAdapter calls are here.
 * It decodes and renders nothing: the fork's two static fields are only kept.
 */
package com.google.android.exoplayer2.util;

public class TimestampAdjuster {

    public static long adjustTsTimestampPrevResult = Long.MIN_VALUE;
    public static long adjustTsTimestampPrevPts = Long.MIN_VALUE;
}
