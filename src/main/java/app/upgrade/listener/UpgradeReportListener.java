/*
 * Receives one report per call as an int action plus status code, version, message and extras
 * strings.
 */
package app.upgrade.listener;

public interface UpgradeReportListener {

    void onReport(int action, String statusCode, String version, String message,
                  String extras);

}
