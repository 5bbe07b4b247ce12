/*
 * Keeps a clock offset so the app's time follows the server. setOffset stores local seconds minus
 * server seconds, and every getter subtracts that offset from local seconds. For example, local
 * 1000 and server 990 give offset 10, and a later local 1005 then reads as 995. Resolution is
 * whole seconds, so getMillis always ends in 000.
 */
package app.time;

import java.util.Date;

public class ServerTime {
    // Difference in seconds between the local clock and the server clock
    public static long offset = 0;

    public static synchronized void setOffset(long serverTime) {
        offset = currentUnixSeconds() - serverTime;
    }

    public static Date now() {
        return getDate();
    }

    public static synchronized long currentUnixSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static long getOffset() {
        return offset;
    }

    public static void resetOffset() {
        offset = 0L;
    }

    public static synchronized Date getDate() {
        return new Date(getServerSeconds() * 1000);
    }

    public static synchronized int getSecondsInt() {
        return (int) getServerSeconds();
    }

    public static synchronized long getMillis() {
        return getServerSeconds() * 1000;
    }

    public static synchronized long getServerSeconds() {
        return currentUnixSeconds() - offset;
    }
}
