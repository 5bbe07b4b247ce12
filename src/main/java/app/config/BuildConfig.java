package app.config;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.drarito.mobile.yc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yuncheng";
  public static final int VERSION_CODE = 400200806;
  public static final String VERSION_NAME = "400.10.2020080601a";
}
