/*
 * Integer constants; UpgradeApi passes MODE_UPDATE as the executor selector for both queries and
 * reports.
 */
package app.upgrade.http;

public class RequestCodes {
    public static final int MODE_UPDATE = 10;

    public static final int MODE_REPORT = 20;
}
