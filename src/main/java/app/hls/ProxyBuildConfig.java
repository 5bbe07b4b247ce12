/*
 * Compile-time build constants: a release build with debug off, a fixed application id and version
 * one.
 */
package app.hls;

public final class ProxyBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.playProxy";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

}
