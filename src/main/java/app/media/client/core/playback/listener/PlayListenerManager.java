/*
 * Keeps one registry per kind of playback event and fans each event out to the listeners in it.
 * Registration goes through addListener, which rejects nulls and duplicates, so each listener
 * object is called at most once per event; removal ignores null. Every notify method iterates over
 * a copy of its list, so a listener may add or remove listeners during a callback without
 * disturbing the loop. Each callback runs in its own try/catch, so one failing listener is logged
 * and the rest still run. Listeners run on whatever thread calls the notify method.
 */
package app.media.client.core.playback.listener;

import android.util.Log;

import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayListenerManager {
    /**
     * Each list is wrapped with Collections.synchronizedList so that add, remove, contains and the
     * copy made by the notify methods each lock the list.
     */
    public List<OnPositionListener> positionListeners = Collections.synchronizedList(new ArrayList<>());
    public List<OnErrorListener> errorListeners = Collections.synchronizedList(new ArrayList<>());
    public List<OnBufferListener> bufferListeners = Collections.synchronizedList(new ArrayList<>());
    public List<OnVedioChangeListener> vedioChangeListeners = Collections.synchronizedList(new ArrayList<>());
    public List<OnCompleteListener> completeListeners = Collections.synchronizedList(new ArrayList<>());
    public List<OnUrlRequestCompleteListener> urlRequestCompleteListeners = Collections.synchronizedList(new ArrayList<>());

    // Adds the listener once; null is ignored
    private final void addListener(List list, Object listener) {
        // contains uses equals, so a listener equal to one already registered is also skipped.
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Removes the first element equal to listener; a listener that was never registered is a
     * no-op.
     */
    private final void removeListener(List list, Object listener) {
        if (listener != null) {
            list.remove(listener);
        }
    }

    public final void addOnBufferListener(OnBufferListener listener) {
        addListener(bufferListeners, listener);
    }

    public final void addOnCompleteListener(OnCompleteListener listener) {
        addListener(completeListeners, listener);
    }

    public final void addOnErrorListener(OnErrorListener listener) {
        addListener(errorListeners, listener);
    }

    public final void addOnPositionListener(OnPositionListener listener) {
        addListener(positionListeners, listener);
    }

    public final void addOnUrlRequestCompleteListener(OnUrlRequestCompleteListener listener) {
        addListener(urlRequestCompleteListeners, listener);
    }

    public final void addOnVedioChangeListener(OnVedioChangeListener listener) {
        addListener(vedioChangeListeners, listener);
    }

    public void notifyBuffer(int percent) {
        // Iterating a copy means a callback that registers or unregisters listeners cannot cause a
        // ConcurrentModificationException; listeners added during this pass are first called on
        // the next notify.
        for (OnBufferListener listener : new ArrayList<>(bufferListeners)) {
            try {
                listener.onBuffer(percent);
            } catch (Exception e) {
                Log.e(PlayListenerManager.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    public void notifyComplete(VedioBaseInfo vedio) {
        // Same copy-and-catch pattern as notifyBuffer, used by every notify method in this class.
        for (OnCompleteListener listener : new ArrayList<>(this.completeListeners)) {
            try {
                listener.onComplete(vedio);
            } catch (Exception e) {
                Log.e(PlayListenerManager.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    public void notifyError(PlayException error) {
        for (OnErrorListener listener : new ArrayList<>(errorListeners)) {
            try {
                listener.onError(error);
            } catch (Exception e) {
                Log.e(PlayListenerManager.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    public void notifyPosition(int position, int duration, int bufferPosition) {
        for (OnPositionListener listener : new ArrayList<>(positionListeners)) {
            try {
                listener.onPosition(position, duration, bufferPosition);
            } catch (Exception e) {
                Log.e(PlayListenerManager.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    public void notifyUrlReady(VedioBaseInfo vedio, PlayUrl.UrlInfo urlInfo) {
        for (OnUrlRequestCompleteListener listener : new ArrayList<>(urlRequestCompleteListeners)) {
            try {
                listener.onUrlRequestComplete(vedio, urlInfo);
            } catch (Exception e) {
                Log.e(PlayListenerManager.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    public void notifyVedioChanged(VedioBaseInfo vedio) {
        for (OnVedioChangeListener listener : new ArrayList<>(vedioChangeListeners)) {
            try {
                listener.onVedioChange(vedio);
            } catch (Exception e) {
                Log.e(PlayListenerManager.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Removal matches by equals, mirroring the duplicate check in addListener.
     */
    public final void removeOnBufferListener(OnBufferListener listener) {
        removeListener(bufferListeners, listener);
    }

    public final void removeOnCompleteListener(OnCompleteListener listener) {
        removeListener(completeListeners, listener);
    }

    public final void removeOnErrorListener(OnErrorListener listener) {
        removeListener(errorListeners, listener);
    }

    public final void removeOnPositionListener(OnPositionListener listener) {
        removeListener(positionListeners, listener);
    }

    public final void removeOnUrlRequestCompleteListener(OnUrlRequestCompleteListener listener) {
        removeListener(urlRequestCompleteListeners, listener);
    }

    public final void removeOnVedioChangeListener(OnVedioChangeListener listener) {
        removeListener(vedioChangeListeners, listener);
    }
}
