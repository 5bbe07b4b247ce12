/*
 * Holds the English user-facing strings for the upgrade flow, one per constant, and resolves a
 * string key to its text by matching constant names without regard to case. A key such as
 * UpgradeErrorKeys.PACKAGE_DOWNLOAD_FAIL_KEY thus yields the text of PACKAGE_DOWNLOAD_FAIL.
 * UpgradeMessagesZh declares the same constant names in the same order, so one key works in either
 * language.
 */
package app.upgrade;

import android.text.TextUtils;

import java.util.Locale;

public enum UpgradeMessagesEn {

    PACKAGE_INFO_REQUEST_FAIL("Connection to server failed!"),
    PACKAGE_DOWNLOAD_FAIL("Failed to download the update package!"),
    PACKAGE_DOWNLOAD_STOP("The download of the update package has been stopped!"),
    PACKAGE_DECOMPRESSION_FAIL("Failed to decompress the update package!"),
    PACKAGE_DECOMPRESSION_STOP("The decompression of the update package has been stopped!"),
    PACKAGE_VERIFY_FAIL("Upgrade failed. Please contact the customer service!"),
    PACKAGE_RECOVERY_FAIL("System update failed!"),

    TITLE_MAIN("STB update"),
    CONTENT_MAIN("Please select an update method"),
    BUTTON_POSITIVE_MAIN("Local"),
    BUTTON_NEGATIVE_MAIN("Cancel"),
    BUTTON_NEUTRAL_MAIN("Online"),

    TITLE_TIPS("Notice"),
    BUTTON_POSITIVE_TIPS("Confirm"),
    BUTTON_NEGATIVE_TIPS("Cancel"),
    BUTTON_LATER_TIPS("Later"),

    TITLE_REQUEST("Network Notice"),
    CONTENT_REQUEST("Acquiring update information"),
    HAVE_A_NEW_UPGRADE_PACKAGE("Version upgrade is available for your application."),
    CURRENT_VERSION("Current Version : "),
    NEW_VERSION("New version : "),
    NOTICE("Upgrade Notes:"),
    IS_THE_LATEST_VERSION(" is already the latest version"),

    TITLE_DOWNLOAD("Download Notice"),
    TITLE_RECONNECT("Network Reconnection..."),

    TITLE_CHECK("Verification Notice"),
    CONTENT_PACKAGE_CHECKING("Verifying update package, please wait"),
    CONTENT_CONNECT_DOWNLOAD("Connecting to resource..."),
    CONTENT_DOWNLOAD("Downloading update package:"),
    CONTENT_NETWORK_FAULT_DOWNLOAD("A network error has occurred, attempting to re-establish the connection"),
    BUTTON_BACKGROUND_DOWNLOAD("Background Download"),
    BUTTON_CANCEL_DOWNLOAD("Cancel Download"),
    NETWORK_STATUS_UNAVAILABLE("No network available"),

    TITLE_LIST("File List"),
    TITLE_LIST_STATUS("Update Package List Searching..."),
    TITLE_LIST_RESULT_START("Update Package List("),
    TITLE_LIST_RESULT_END("items)"),
    CONTENT_LIST_STATUS("Searching for update package, please wait..."),
    CONTENT_LIST_RESULT("No applicable installation package was found"),
    CONTENT_ENCRYPT_PACKAGE_FIND("Encrypted update package detected"),
    PLEASE_WAIT("Please wait"),
    EXTERNAL_STORAGE_DEVICE_AVAILABLE("External storage device is not available!"),

    TITLE_DECRYPT("Decompression Notice"),
    TITLE_DECRYPT_OFFLINE("Update Installation  Decompressing files..."),
    CONTENT_DECRYPT("Decompressing update files, please wait"),
    BUTTON_BACKGROUND_DECRYPT("Background Download"),
    BUTTON_CANCEL_DECRYPT("Cancel Download"),

    TITLE_RECOVERY("System Update"),
    BUTTON_POSITIVE_RECOVERY("Update"),
    /**
     * Ends with a space, and CONTENT_RECOVERY_END begins with one, leaving room for a seconds
     * count between the two fragments.
     */
    CONTENT_RECOVERY_START("System will restart in "),
    CONTENT_KEY_DOWN_RECOVERY_START("After selecting update, system will restart to complete the process:"),
    CONTENT_RECOVERY_END(" seconds to complete the update"),
    CONTENT_NOTICE_RECOVERY("\nFor avoiding any update errors, please do not unplug, or interrupt the STB's power supply or internet connection while updating\nUpdate may take a while, please wait patiently for the automatic system reboot after the completion of the process");

    /**
     * Public and non-final, so any caller can replace the text; lookupText returns whatever the
     * field holds at that moment.
     */
    public String text = null;

    private UpgradeMessagesEn(String text) {
        this.text = text;
    }

    /**
     * Scans constants in declaration order and returns the text of the first whose name equals key
     * ignoring case, or null if none does. Names are unique, so at most one can match. Example:
     * "package_verify_fail" equals the lowered name of PACKAGE_VERIFY_FAIL and gives "Upgrade
     * failed. Please contact the customer service!". key must not be null, since toLowerCase is
     * called on it.
     */
    public static String lookupText(String key) {
        for (UpgradeMessagesEn item : UpgradeMessagesEn.values()) {
            if (TextUtils.equals(key.toLowerCase(Locale.ENGLISH), item.name().toLowerCase(Locale.ENGLISH))) {
                return item.text;
            }
        }
        return null;
    }

}
