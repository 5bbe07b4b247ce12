/*
 * Fixed constants describing a release, non-debug build of the adverts module.
 */
package app.adverts;

public final class AdvertsBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.client.adverts";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
}
