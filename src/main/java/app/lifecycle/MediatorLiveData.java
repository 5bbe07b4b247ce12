/*
 * Lets one LiveData follow several others. Each added source is wrapped in a MediatorSource that
 * subscribes with observeForever and forwards each new version of the source's value to the
 * caller's observer. onActive and onInactive plug and unplug all sources together, and addSource
 * plugs a new one at once if observers are already active.
 */
package app.lifecycle;

import android.arch.lifecycle.LiveData;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import android.arch.core.internal.SafeIterableMap;

import java.util.Map;

/**
 * {@link LiveData} which observes a set of source {@link LiveData} instances.
 * <p>
 * The sources are observed only while this instance has active observers.
 *
 * @param <T> The type of data hold by this instance
 */
public class MediatorLiveData<T> extends MutableLiveData<T> {
    /**
     * Keyed by the source LiveData, so each source holds a single wrapper.
     */
    public SafeIterableMap<LiveData<?>, MediatorSource<?>> sources = new SafeIterableMap<>();

    /**
     * Adding a source again with the same observer does nothing. With a different observer it
     * throws, and the original pairing stays in place.
     */
    @MainThread
    public <S> void addSource(@NonNull LiveData<S> source, @NonNull Observer<S> onChanged) {
        MediatorSource<S> e = new MediatorSource<>(source, onChanged);
        MediatorSource<?> existing = sources.putIfAbsent(source, e);
        if (existing != null && existing.observer != onChanged) {
            throw new IllegalArgumentException(
                    "This source was already added with the different observer");
        }
        if (existing != null) {
            return;
        }
        if (hasActiveObservers()) {
            e.plug();
        }
    }

    /**
     * Removing a source that was never added does nothing.
     */
    @MainThread
    public <S> void removeSource(@NonNull LiveData<S> toRemote) {
        MediatorSource<?> source = sources.remove(toRemote);
        if (source != null) {
            source.unplug();
        }
    }

    @CallSuper
    @Override
    public void onInactive() {
        for (Map.Entry<LiveData<?>, MediatorSource<?>> source : sources) {
            source.getValue().unplug();
        }
    }

    @CallSuper
    @Override
    public void onActive() {
        for (Map.Entry<LiveData<?>, MediatorSource<?>> source : sources) {
            source.getValue().plug();
        }
    }

    /**
     * version starts at -1, so the first value delivered from a source that already holds data is
     * forwarded.
     */
    public static class MediatorSource<V> implements Observer<V> {
        public final LiveData<V> liveData;
        public final Observer<V> observer;
        public int version = -1;

        public MediatorSource(LiveData<V> liveData, Observer<V> observer) {
            this.liveData = liveData;
            this.observer = observer;
        }

        public void plug() {
            liveData.observeForever(this);
        }

        public void unplug() {
            liveData.removeObserver(this);
        }

        @Override
        public void onChanged(@Nullable V v) {
            // Comparing versions skips repeated deliveries. For example, a source forwarded at
            // version 3, then unplugged and plugged again, redelivers version 3 to observeForever,
            // and that delivery is skipped.
            if (version != liveData.getVersion()) {
                version = liveData.getVersion();
                observer.onChanged(v);
            }
        }
    }
}
