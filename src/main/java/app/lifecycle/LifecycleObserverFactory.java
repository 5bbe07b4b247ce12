/*
 * Turns any object into a GenericLifecycleObserver. Objects that already implement
 * FullLifecycleObserver or GenericLifecycleObserver are wrapped or returned as they are. For other
 * objects, the class is classified once and the result is cached. If a generated adapter class
 * exists for it, or if all of its observer supertypes have one, the adapter constructors are
 * collected and invoked with the object. Otherwise a reflective observer is used. The two static
 * maps are caches filled by computeObserverType and read by createLifecycleObserver.
 */
package app.lifecycle;

import android.arch.lifecycle.CompositeGeneratedAdaptersObserver;
import android.arch.lifecycle.FullLifecycleObserver;
import android.arch.lifecycle.FullLifecycleObserverAdapter;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.ReflectiveGenericLifecycleObserver;
import android.arch.lifecycle.SingleGeneratedAdapterObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class LifecycleObserverFactory {
    public static final int NO_GENERATED_ADAPTER = 1;
    public static final int HAS_GENERATED_ADAPTER = 2;

    public static Map<Class, Integer> adapterTypeCache = new HashMap<>();
    /**
     * Holds a list only for classes classified HAS_GENERATED_ADAPTER, so the lookup in
     * createLifecycleObserver after that check finds one.
     */
    public static Map<Class, List<Constructor<? extends GeneratedAdapter>>> adapterConstructors = new HashMap<>();

    /**
     * Each reflective failure is rethrown unchecked, including an exception from the adapter's own
     * constructor, which arrives wrapped in InvocationTargetException.
     */
    public static GeneratedAdapter createGeneratedAdapter(Constructor<? extends GeneratedAdapter> constructor,
                                                          Object object) {
        //noinspection TryWithIdenticalCatches
        try {
            return constructor.newInstance(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks for the adapter in the class's own package, named from the class name without its
     * package. Nested classes keep their outer names: com.a.Outer.Inner gives
     * com.a.Outer_Inner_LifecycleAdapter. A missing adapter class yields null. An adapter without
     * a constructor taking the observer class throws. The constructor is made accessible so
     * non-public adapters can be built.
     */
    @Nullable
    public static Constructor<? extends GeneratedAdapter> getAdapterConstructor(
            Class<?> klass) {
        try {
            Package aPackage = klass.getPackage();
            String name = klass.getCanonicalName();
            // A class in the default package gets an empty package name, and the full name is then
            // used without a prefix.
            final String fullPackage = aPackage != null ? aPackage.getName() : "";
            String adapterName = getAdapterClassName(fullPackage.isEmpty() ? name :
                    name.substring(fullPackage.length() + 1));

            @SuppressWarnings("unchecked")
            final Class<? extends GeneratedAdapter> aClass =
                    (Class<? extends GeneratedAdapter>) Class.forName(
                            fullPackage.isEmpty() ? adapterName : fullPackage + "." + adapterName);
            Constructor<? extends GeneratedAdapter> constructor =
                    aClass.getDeclaredConstructor(klass);
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            return constructor;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the name of the generated adapter class for the given class name.
     *
     * @param className class name without its package
     * @return generated adapter class name without its package
     */
    public static String getAdapterClassName(String className) {
        return className.replace(".", "_") + "_LifecycleAdapter";
    }

    /**
     * FullLifecycleObserver is checked before GenericLifecycleObserver when both apply. For
     * generated adapters, one constructor gives a SingleGeneratedAdapterObserver and several give
     * a CompositeGeneratedAdaptersObserver. Every adapter is built around the same object.
     */
    @NonNull
    public static GenericLifecycleObserver createLifecycleObserver(Object object) {
        if (object instanceof FullLifecycleObserver) {
            return new FullLifecycleObserverAdapter((FullLifecycleObserver) object);
        }
        if (object instanceof GenericLifecycleObserver) {
            return (GenericLifecycleObserver) object;
        }
        final Class<?> klass = object.getClass();
        //Determine generated impl
        if (getObserverType(klass) == HAS_GENERATED_ADAPTER) {
            List<Constructor<? extends GeneratedAdapter>> constructors =
                    adapterConstructors.get(klass);

            if (constructors.size() == 1) {
                GeneratedAdapter generatedAdapter = createGeneratedAdapter(
                        constructors.get(0), object);
                return new SingleGeneratedAdapterObserver(generatedAdapter);
            }
            GeneratedAdapter[] adapters = new GeneratedAdapter[constructors.size()];
            for (int i = 0; i < constructors.size(); i++) {
                adapters[i] = createGeneratedAdapter(constructors.get(i), object);
            }
            return new CompositeGeneratedAdaptersObserver(adapters);
        }
        return new ReflectiveGenericLifecycleObserver(object);
    }

    /**
     * Memoizes computeObserverType per class. The recursive checks on superclass and interfaces go
     * through here too, so each class in a hierarchy is classified once.
     */
    public static int getObserverType(Class<?> klass) {
        if (adapterTypeCache.containsKey(klass)) {
            return adapterTypeCache.get(klass);
        }
        int type = computeObserverType(klass);
        adapterTypeCache.put(klass, type);
        return type;
    }

    public static boolean isLifecycleObserver(Class<?> klass) {
        // A null class is false, which covers the null superclass of interfaces and of Object.
        return klass != null && LifecycleObserver.class.isAssignableFrom(klass);
    }

    public static int computeObserverType(Class<?> klass) {
        // Classes without a canonical name are handled by the reflective observer.
        if (klass.getCanonicalName() == null) {
            return NO_GENERATED_ADAPTER;
        }
        // A direct adapter wins, and its constructor alone is stored; inherited adapters are not
        // added.
        Constructor<? extends GeneratedAdapter> constructor = getAdapterConstructor(klass);
        if (constructor != null) {
            adapterConstructors.put(klass, Collections.<Constructor<? extends GeneratedAdapter>>singletonList(constructor));
            return HAS_GENERATED_ADAPTER;
        }

        // When ClassesInfoCache reports lifecycle methods on the class, the reflective observer is
        // chosen instead of combining inherited adapters.
        if (ClassesInfoCache.sInstance.hasLifecycleMethods(klass)) {
            return NO_GENERATED_ADAPTER;
        }

        Class<?> superclass = klass.getSuperclass();
        List<Constructor<? extends GeneratedAdapter>> adapterConstructors1 = null;
        if (isLifecycleObserver(superclass)) {
            if (getObserverType(superclass) == NO_GENERATED_ADAPTER) {
                return NO_GENERATED_ADAPTER;
            }
            // Copied so adding the interfaces' constructors leaves the superclass's cached list
            // untouched.
            adapterConstructors1 = new ArrayList<>(adapterConstructors.get(superclass));
        }

        for (Class<?> intrface : klass.getInterfaces()) {
            if (!isLifecycleObserver(intrface)) {
                continue;
            }
            if (getObserverType(intrface) == NO_GENERATED_ADAPTER) {
                return NO_GENERATED_ADAPTER;
            }
            if (adapterConstructors1 == null) {
                adapterConstructors1 = new ArrayList<>();
            }
            adapterConstructors1.addAll(adapterConstructors.get(intrface));
        }
        // A null list means the class has no observer supertype at all, so it falls back to
        // reflection.
        if (adapterConstructors1 != null) {
            adapterConstructors.put(klass, adapterConstructors1);
            return HAS_GENERATED_ADAPTER;
        }
        return NO_GENERATED_ADAPTER;
    }
}
