/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, a patched 2.8-era fork), which is
 * served by no registry this build uses. Only the members app.hls.ExoPlayerAdapter calls are here.
 * It decodes and renders nothing, but it loads what a player loads: for an HLS source the playlist
 * and then its segments in order over HTTP (a list without an end is reloaded every target
 * duration), for any other source the stream itself. prepare reports BUFFERING; READY follows once
 * media is loaded past the position, BUFFERING again when the position catches up with what is
 * loaded, ENDED at the end of a list that has one (or of a stream), and a failed load reports an
 * error. The position runs in real time while READY with playWhenReady set; seekTo moves it. The
 * duration is known (from the list) only for a list with an end, otherwise it is 0.
 */
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events are posted to the looper of the thread that created the player (the main looper if it
 * has none), as the real player does.
 */
public class SimpleExoPlayer {

    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoRendererEventListener> videoDebugListeners = new CopyOnWriteArrayList<>();
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady = false;
    /** the position when the clock last stood still or was set */
    private long positionMs = 0;
    /** the real time from which the clock runs, or -1 while it stands */
    private long playingSince = -1;
    /** media loaded from the start of the source */
    private long loadedMs = 0;
    /** the length of a source whose end was loaded, else -1 */
    private long endMs = -1;
    private float volume = 1f;
    private SurfaceHolder surfaceHolder;
    private Loading loading;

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

    public synchronized void prepare(MediaSource mediaSource) {
        cancelLoading();
        positionMs = 0;
        playingSince = -1;
        loadedMs = 0;
        endMs = -1;
        setState(Player.STATE_BUFFERING);
        if (mediaSource instanceof HlsMediaSource) {
            HlsMediaSource source = (HlsMediaSource) mediaSource;
            loading = new Loading(source.uri, source.dataSourceFactory.baseDataSourceFactory.userAgent, true);
        } else {
            ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
            loading = new Loading(source.uri, source.dataSourceFactory.userAgent, false);
        }
        loading.start();
    }

    public synchronized void stop() {
        cancelLoading();
        setState(Player.STATE_IDLE);
    }

    public synchronized void release() {
        cancelLoading();
        setState(Player.STATE_IDLE);
        listeners.clear();
        videoDebugListeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public synchronized long getCurrentPosition() {
        long position = playingSince < 0 ? positionMs : positionMs + now() - playingSince;
        return Math.min(position, Math.max(loadedMs, positionMs));
    }

    public synchronized long getDuration() {
        return Math.max(endMs, 0);
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        updateClock();
        notifyState();
    }

    public synchronized void seekTo(long positionMs) {
        this.positionMs = positionMs;
        updateClock();
        update();
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private void cancelLoading() {
        if (loading != null) {
            loading.canceled = true;
            loading.interrupt();
            loading = null;
        }
    }

    private void setState(int state) {
        positionMs = getCurrentPosition();
        this.state = state;
        updateClock();
        notifyState();
    }

    private void updateClock() {
        playingSince = playWhenReady && state == Player.STATE_READY ? now() : -1;
    }

    /** The state that the loaded media and the position call for, while a source is prepared. */
    private synchronized void update() {
        if (state == Player.STATE_IDLE) {
            return;
        }
        long position = getCurrentPosition();
        int next;
        if (endMs >= 0 && position >= endMs) {
            next = Player.STATE_ENDED;
        } else if (position < loadedMs) {
            next = Player.STATE_READY;
        } else {
            next = Player.STATE_BUFFERING;
        }
        if (next != state) {
            setState(next);
        }
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private synchronized void loaded(Loading from, long ms, boolean end) {
        if (from != loading) {
            return;
        }
        loadedMs += ms;
        if (end) {
            endMs = loadedMs;
        }
        update();
    }

    private synchronized void failed(Loading from, final IOException cause) {
        if (from != loading) {
            return;
        }
        cancelLoading();
        setState(Player.STATE_IDLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerError(new ExoPlaybackException(cause));
                }
            }
        });
    }

    /** Loads one source on its own thread and keeps the state in step with the position. */
    private class Loading extends Thread {
        final Uri uri;
        final String userAgent;
        final boolean hls;
        volatile boolean canceled;

        Loading(Uri uri, String userAgent, boolean hls) {
            super("ExoPlayer loading");
            setDaemon(true);
            this.uri = uri;
            this.userAgent = userAgent;
            this.hls = hls;
        }

        @Override
        public void run() {
            try {
                if (hls) {
                    loadPlaylist();
                } else {
                    loadStream();
                }
                while (!canceled) {
                    update();
                    Thread.sleep(50);
                }
            } catch (IOException e) {
                if (!canceled) {
                    failed(this, e);
                }
            } catch (InterruptedException e) {
                // canceled
            }
        }

        InputStream open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + ": " + url);
            }
            return connection.getInputStream();
        }

        byte[] read(String url) throws IOException {
            try (InputStream in = open(url)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }

        /**
         * Segments are loaded in list order, each once (by media sequence number), then the list
         * is reloaded after its target duration until it has an end.
         */
        void loadPlaylist() throws IOException, InterruptedException {
            long nextSequence = Long.MIN_VALUE;
            while (!canceled) {
                String playlist = new String(read(uri.toString()), StandardCharsets.UTF_8);
                long sequence = 0;
                long target = 2000;
                long duration = 0;
                boolean end = playlist.contains("#EXT-X-ENDLIST");
                String[] lines = playlist.split("\r?\n");
                int last = -1;
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].startsWith("#EXTINF:")) {
                        last = i;
                    }
                }
                for (int i = 0; i < lines.length && !canceled; i++) {
                    String line = lines[i].trim();
                    if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        sequence = Long.parseLong(line.substring(22).trim());
                    } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        target = Long.parseLong(line.substring(22).trim()) * 1000;
                    } else if (line.startsWith("#EXTINF:")) {
                        duration = (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        if (sequence >= nextSequence) {
                            read(resolve(uri.toString(), line));
                            nextSequence = sequence + 1;
                            loaded(this, duration, end && i > last);
                        }
                        sequence++;
                    }
                }
                if (end) {
                    return;
                }
                Thread.sleep(target);
            }
        }

        /** Reads the stream to its end; it counts as loaded ahead while it flows. */
        void loadStream() throws IOException {
            try (InputStream in = open(uri.toString())) {
                byte[] buffer = new byte[8192];
                if (in.read(buffer) > 0) {
                    loaded(this, Long.MAX_VALUE / 4, false);
                }
                while (!canceled && in.read(buffer) >= 0) {
                    // the data goes nowhere: nothing decodes it
                }
            }
            synchronized (SimpleExoPlayer.this) {
                if (!canceled) {
                    loadedMs = getCurrentPosition();
                    loaded(this, 0, true);
                }
            }
        }

        String resolve(String base, String url) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return url;
            }
            String path = base.indexOf('?') < 0 ? base : base.substring(0, base.indexOf('?'));
            if (url.startsWith("/")) {
                int slash = path.indexOf('/', path.indexOf("://") + 3);
                return (slash < 0 ? path : path.substring(0, slash)) + url;
            }
            return path.substring(0, path.lastIndexOf('/') + 1) + url;
        }
    }
}
