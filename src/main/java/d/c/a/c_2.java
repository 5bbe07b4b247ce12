/*
 * Offers static factories that each create a new c_2 and return the result of one inherited call
 * on it: g with a resource id, h with a target, i with a factory, or c with no argument.
 */
package d.c.a;

import android.support.annotation.NonNull;

/**
 * Passes itself as the first type argument of n, alongside the same TranscodeType.
 */
public final class c_2<TranscodeType> extends n<c_2<TranscodeType>, TranscodeType> {

    @SuppressWarnings("unchecked")
    @NonNull
    public static <TranscodeType> c_2<TranscodeType> k(int resourceId) {
        return new c_2<TranscodeType>().g(resourceId);

    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <TranscodeType> c_2<TranscodeType> l(@NonNull d.c.a.v.m.g_2<? super TranscodeType> target) {
        return new c_2<TranscodeType>().h(target);

    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <TranscodeType> c_2<TranscodeType> m(@NonNull d.c.a.v.m.j_2.a_2 factory) {
        return new c_2<TranscodeType>().i(factory);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <TranscodeType> c_2<TranscodeType> n() {
        return new c_2<TranscodeType>().c();
    }
}
