/*
 * Holds string keys for upgrade failure stages. Each value is the lowercase form of a message
 * constant name, so lookupText in either message enum resolves it.
 */
package app.upgrade;

public class UpgradeErrorKeys {

    public static final String PACKAGE_INFO_REQUEST_FAIL_KEY = "package_info_request_fail";
    public static final String PACKAGE_DOWNLOAD_FAIL_KEY  = "package_download_fail";
    public static final String PACKAGE_DECOMPRESSION_FAIL_KEY = "package_decompression_fail";
    public static final String PACKAGE_VERIFY_FAIL_KEY    = "package_verify_fail";
    public static final String PACKAGE_RECOVERY_FAIL_KEY  = "package_recovery_fail";

}
