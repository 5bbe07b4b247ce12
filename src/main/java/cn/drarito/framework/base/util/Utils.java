/*
 * Small reflection and package helpers that turn most lookup failures into null instead of
 * exceptions. getSystemProperty chains tryClassForName, tryGetMethod and tryInvoke to call the
 * static get(String) of android.os.SystemProperties, and returns null if any step fails.
 */
package cn.drarito.framework.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utils {
    public static String getSystemProperty(String key) {
        String str = null;
        Class<?> androidSystemPropClass = Utils.tryClassForName("android.os.SystemProperties");
        if (androidSystemPropClass != null) {
            Method getMethod = Utils.tryGetMethod(androidSystemPropClass, "get", String.class);
            if (getMethod != null) {
                str = Utils.tryInvoke(getMethod, null, key);
            }
        }
        return str;
    }

    public static String getVersionName(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = null;
        // Returned when the package lookup fails; a null versionName is returned as null.
        String verName = "Unknow";
        try {
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            verName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
    
    public static Class<?> tryClassForName(String className)
    {
        try
        {
            Class clazz = Class.forName(className);
            return clazz;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Method tryGetMethod(Class<?> clazz, String methodName, Class<?>... types) {
        try {
        	// getDeclaredMethod finds only methods declared on clazz itself, not inherited ones.
        	return clazz.getDeclaredMethod(methodName, types);
        } catch (Exception ex) {
            /**
             * ignored
             */
            return null;
        }
    }
    
    public static <T> T tryInvoke(Method method, Object receiver, Object... args) {
        try {
            // The cast to T is unchecked, so a wrong type surfaces as a ClassCastException at the
            // caller's assignment.
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException ex) {
            // Exceptions thrown by the invoked method itself propagate wrapped, while access or
            // argument errors fall through to null.
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            /**
             * ignored
             */
        }
        return null;
    }
}
