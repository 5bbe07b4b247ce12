package app.lifecycle;

import android.arch.lifecycle.LiveData;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import android.arch.core.util.Function;

/**
 * Transformation methods for {@link LiveData}.
 * <p>
 * These methods permit functional composition and delegation of {@link LiveData} instances.  The
 * transformations are calculated lazily, and will run only when the returned {@link LiveData} is
 * observed.  Lifecycle behavior is propagated from the input {@code source} {@link LiveData} to
 * the returned one.
 */
public class Transformations {

	/**
	 * Returns a {@code LiveData} mapped from the input {@code source} {@code LiveData} by applying
	 * {@code mapFunction} to each value set on {@code source}.
	 * <p>
	 * {@code mapFunction} will be executed on the main thread.
	 *
	 * @param source The {@code LiveData} to map
	 * @param mapFunction A function to apply to each value set on {@code source} in order to set
	 * it
	 *                    on the output {@code LiveData}
	 * @param <X> The generic type parameter of {@code source}
	 * @param <Y> The generic type parameter of the returned {@code LiveData}
	 * @return a LiveData mapped from {@code source} to type {@code <Y>} by applying
	 * {@code mapFunction} to each value set.
	 */
	@MainThread
	public static <X, Y> LiveData<Y> map(
			@NonNull LiveData<X> source,
			@NonNull final Function<X, Y> mapFunction) {
		// The source is observed through the mediator, so mapFunction runs only while the result
		// has active observers.
		final MediatorLiveData<Y> result = new MediatorLiveData<>();
		result.addSource(source, new Observer<X>() {
			@Override
			public void onChanged(@Nullable X x) {
				// Null values from the source are passed to mapFunction as well.
				result.setValue(mapFunction.apply(x));
			}
		});
		return result;
	}

	/**
	 * Returns a {@code LiveData} mapped from the input {@code source} {@code LiveData} by applying
	 * {@code switchMapFunction} to each value set on {@code source}.
	 * <p>
	 * The returned {@code LiveData} delegates to the most recent {@code LiveData} created by
	 * calling {@code switchMapFunction} with the most recent value set to {@code source}, without
	 * changing the reference. In this way, {@code switchMapFunction} can change the 'backing'
	 * {@code LiveData} transparently to any observer registered to the {@code LiveData} returned
	 * by
	 * {@code switchMap()}.
	 * <p>
	 * Note that when the backing {@code LiveData} is switched, no further values from the older
	 * {@code LiveData} will be set to the output {@code LiveData}.
	 * <p>
	 * {@code switchMapFunction} will be executed on the main thread.
	 *
	 * @param source The {@code LiveData} to map
	 * @param switchMapFunction A function to apply to each value set on {@code source} to create
	 * a
	 *                          new delegate {@code LiveData} for the returned one
	 * @param <X> The generic type parameter of {@code source}
	 * @param <Y> The generic type parameter of the returned {@code LiveData}
	 * @return a LiveData mapped from {@code source} to type {@code <Y>} by delegating
	 * interactions to the LiveData created by applying {@code switchMapFunction} to each
	 * value set
	 */
	@MainThread
	public static <X, Y> LiveData<Y> switchMap(
			@NonNull LiveData<X> source,
			@NonNull final Function<X, LiveData<Y>> switchMapFunction) {
		final MediatorLiveData<Y> result = new MediatorLiveData<>();
		result.addSource(source, new Observer<X>() {
			// Current backing LiveData. It is null until the first value arrives, or after
			// switchMapFunction returns null.
			LiveData<Y> mSource;

			@Override
			public void onChanged(@Nullable X x) {
				LiveData<Y> newLiveData = switchMapFunction.apply(x);
				// The early return is needed: re-adding the same LiveData with a new observer
				// would make addSource throw.
				if (mSource == newLiveData) {
					return;
				}
				if (mSource != null) {
					// The old source is removed before the new one is added, so no later value
					// from it reaches the result.
					result.removeSource(mSource);
				}
				mSource = newLiveData;
				// On null the result has no backing source and keeps its last value.
				if (mSource != null) {
					result.addSource(mSource, new Observer<Y>() {
						@Override
						public void onChanged(@Nullable Y y) {
							result.setValue(y);
						}
					});
				}
			}
		});
		return result;
	}
}
