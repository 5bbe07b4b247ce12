/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, a patched 2.8-era fork), which is
 * served by no registry this build uses. Only the members app.hls.ExoPlayerAdapter calls are here.
 * It decodes and renders nothing: no tracks are selected.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {

    public static class Factory {

        public final DefaultBandwidthMeter bandwidthMeter;

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
