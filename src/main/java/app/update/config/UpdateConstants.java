/*
 * Compile-time constants for the update module: a package name, a debug flag set to false, and
 * version and build-type values.
 */
package app.update.config;

/**
 * Update constant classes...
 *
 */
public final class UpdateConstants
{

    public static final String PACKAGE_NAME = "cn.drarito.update";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 1;

    public static final String VERSION_NAME = "1.0";

    public static final String BUILD_TYPE = "release";
}
