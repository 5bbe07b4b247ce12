/*
 * Fixed build constants: the application identifier, build type, debug flag, and version code and
 * name, all compile-time values.
 */
package app.smart.config;

public final class SmartConfig {
    public static final String applicationId = "cn.drarito.framework.smart";
    public static final String buildType = "release";
    public static final boolean debug = false;
    public static final int versionCode = 1;
    public static final String versionName = "1.0";
}
