/*
 * A headless fragment, attached to an activity under a fixed tag, that forwards the activity's
 * lifecycle. Each lifecycle callback passes its event to the activity's LifecycleRegistry when the
 * activity exposes one. Create, start and resume also notify an optional LifecycleCallbacks first.
 * injectIfNeeded adds the fragment only when none is found under the tag, and get looks it up
 * afterwards.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class LifecycleFragment extends Fragment {
	/**
	 * Shared lookup key for injectIfNeeded and get.
	 */
	public static final String REPORT_FRAGMENT_TAG =
			"android.arch.lifecycle.LifecycleDispatcher" + ".report_fragment_tag";

	public LifecycleCallbacks lifecycleCallbacks;

	private void dispatchCreate(LifecycleCallbacks callbacks) {
		if (callbacks != null) {
			callbacks.onCreate();
		}
	}

	private void dispatchStart(LifecycleCallbacks callbacks) {
		if (callbacks != null) {
			callbacks.onStart();
		}
	}

	private void dispatchResume(LifecycleCallbacks callbacks) {
		if (callbacks != null) {
			callbacks.onResume();
		}
	}

	/**
	 * A LifecycleRegistryOwner is checked first. Otherwise a LifecycleOwner's lifecycle is driven
	 * only when it is a LifecycleRegistry, and any other activity is ignored.
	 */
	private void dispatch(Lifecycle.Event event) {
		Activity activity = getActivity();
		if (activity instanceof LifecycleRegistryOwner) {
			((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
			return;
		}

		if (activity instanceof LifecycleOwner) {
			Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
			if (lifecycle instanceof LifecycleRegistry) {
				((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
			}
		}
	}

	/**
	 * Returns null when no fragment has been added under the tag.
	 */
	public static LifecycleFragment get(Activity activity) {
		return (LifecycleFragment) activity.getFragmentManager()
				.findFragmentByTag(REPORT_FRAGMENT_TAG);
	}

	public static void injectIfNeeded(Activity activity) {
		FragmentManager manager = activity.getFragmentManager();
		if (manager.findFragmentByTag(REPORT_FRAGMENT_TAG) == null) {
			manager.beginTransaction().add(new LifecycleFragment(), REPORT_FRAGMENT_TAG)
					.commit();
			// Applies the add right away, so a call made straight after finds the fragment, and
			// get returns it instead of null.
			manager.executePendingTransactions();
		}
	}

	public void setLifecycleCallbacks(LifecycleCallbacks callbacks) {
		this.lifecycleCallbacks = callbacks;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Custom callbacks run before the registry sees the event; the same order holds for start
		// and resume.
		dispatchCreate(this.lifecycleCallbacks);
		dispatch(Lifecycle.Event.ON_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
		dispatchStart(this.lifecycleCallbacks);
		dispatch(Lifecycle.Event.ON_START);
	}

	@Override
	public void onResume() {
		super.onResume();
		dispatchResume(this.lifecycleCallbacks);
		dispatch(Lifecycle.Event.ON_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause, stop and destroy have no LifecycleCallbacks methods, so only the registry hears
		// of them.
		dispatch(Lifecycle.Event.ON_PAUSE);
	}

	@Override
	public void onStop() {
		super.onStop();
		dispatch(Lifecycle.Event.ON_STOP);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dispatch(Lifecycle.Event.ON_DESTROY);
		// Cleared after the last dispatch so the callbacks object is not held past destruction.
		lifecycleCallbacks = null;
	}

	public interface LifecycleCallbacks {
		void onCreate();

		void onStart();

		void onResume();
	}
}
