/*
 * Subclasses must supply a non-null set of classes from d(); e() returns null unless overridden.
 */
package d.c.a;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Set;

public abstract class b_2 extends d.c.a.t.a_2 {

    @NonNull
    public abstract Set<Class<?>> d();

    @Nullable
    public d.c.a.s.l.b_2 e() {
        return null;
    }
}
