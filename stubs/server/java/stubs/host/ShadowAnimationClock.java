/*
 * The host's part of the animation clock: on a device, frames pass between two looks at
 * AnimationUtils.currentAnimationTimeMillis, so an animation that reposts itself until its time
 * is up (a Gallery's fling, a Scroller) ends. Robolectric's paused clock stands still while the
 * main looper idles; here each look is one frame (16 ms) later than the one before, and never
 * earlier than the system clock.
 */
package stubs.host;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AnimationUtils.class)
public class ShadowAnimationClock {
    private static long last;

    @Implementation
    protected static long currentAnimationTimeMillis() {
        last = Math.max(SystemClock.uptimeMillis(), last + 16);
        return last;
    }
}
