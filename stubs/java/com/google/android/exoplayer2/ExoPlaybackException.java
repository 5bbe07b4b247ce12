/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, a patched 2.8-era fork), which is
 * served by no registry this build uses. Only the members app.hls.ExoPlayerAdapter calls are here.
 * It decodes and renders nothing: the error of a failed load, with its cause.
 */
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
