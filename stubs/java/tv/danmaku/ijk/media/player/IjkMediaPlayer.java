/*
 * Stand-in for ijkplayer (tv.danmaku.ijk.media.player, a patched fork), which no registry serves.
 * Only the members app.hls.IjkPlayerV2, MulticastIjkPlayer and M3u8Proxy use are here; the app
 * never picks this player at run time. It decodes nothing and has no native library:
 * prepareAsync reports prepared to the listener, the position runs with the clock between start
 * and pause and seekTo moves it, the duration is unknown (0), and there is no multicast info.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler;
    private final Map<String, Object> options = new HashMap<>();
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private String dataSource;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private boolean looping;
    private boolean playing;
    private long positionMs;
    private long playingSince = -1;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private int audioIdentifier;
    private String fccUrl;

    /**
     * Nothing to load: the stand-in has no native part.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void prepareAsync() {
        positionMs = 0;
        playingSince = -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void start() {
        if (!playing) {
            playing = true;
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    public void pause() {
        positionMs = getCurrentPosition();
        playing = false;
        playingSince = -1;
    }

    public void stop() {
        pause();
    }

    public void reset() {
        pause();
        positionMs = 0;
        dataSource = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        reset();
        onPreparedListener = null;
        onInfoListener = null;
        onErrorListener = null;
        onCompletionListener = null;
    }

    public void seekTo(long msec) {
        positionMs = msec;
        if (playing) {
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    public long getCurrentPosition() {
        return playingSince < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - playingSince;
    }

    public long getDuration() {
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    /**
     * Multicast statistics as JSON; without a receiver there are none.
     */
    public String _getMulticastInfo() {
        return "{}";
    }

    public void _setAudioIdentifier(int audioIdentifier) {
        this.audioIdentifier = audioIdentifier;
    }

    public void _setFccUrl(String fccUrl) {
        this.fccUrl = fccUrl;
    }

    public void resetLostRate() {
    }
}
