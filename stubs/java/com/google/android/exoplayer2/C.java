/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, a patched 2.8-era fork), which is
 * served by no registry this build uses. Only the constant app.hls.ExoPlayerAdapter reads is here.
 */
package com.google.android.exoplayer2;

public final class C {

    /**
     * The value a player reports for a time or duration that is not known.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
