package app.base;

/**
 * Tracks runtime state of the device.
 */
public class RuntimeState {

    /**
     * Token to authorize session.
     */
    public static String sessionToken;

    /**
     * The device ID
     */
    public static String deviceId;

    /**
     * 重试上限
     */
    public static int retryLimit = 5;

    /**
     * apk版本号
     */
    public static String appVersion;

}
