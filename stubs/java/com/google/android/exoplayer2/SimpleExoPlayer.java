/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, a patched 2.8-era fork), which is
 * served by no registry this build uses. Only the members app.hls.ExoPlayerAdapter calls are here.
 * It decodes and renders nothing: prepare reports BUFFERING then READY to the listeners, and the position
 * advances with the clock while playWhenReady is set in READY; seekTo moves it. The duration is
 * unknown (0), as no media is read.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Events are posted to the looper of the thread that created the player (the main looper if it
 * has none), as the real player does.
 */
public class SimpleExoPlayer {

    private final Handler handler;
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final List<VideoRendererEventListener> videoDebugListeners = new ArrayList<>();
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady = false;
    private long positionMs = 0;
    private long playingSince = -1;
    private float volume = 1f;
    private SurfaceHolder surfaceHolder;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        positionMs = 0;
        playingSince = -1;
        setState(Player.STATE_BUFFERING);
        setState(Player.STATE_READY);
    }

    public void stop() {
        setState(Player.STATE_IDLE);
    }

    public void release() {
        setState(Player.STATE_IDLE);
        listeners.clear();
        videoDebugListeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public long getCurrentPosition() {
        return playingSince < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - playingSince;
    }

    public long getDuration() {
        return 0;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        updateClock();
        notifyState();
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        updateClock();
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    private void setState(int state) {
        positionMs = getCurrentPosition();
        this.state = state;
        updateClock();
        notifyState();
    }

    private void updateClock() {
        playingSince = playWhenReady && state == Player.STATE_READY ? SystemClock.elapsedRealtime() : -1;
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
