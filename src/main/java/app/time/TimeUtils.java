/*
 * String and integer helpers for time display. They parse compact "HHmmss" strings, format second
 * counts as clock text, and convert "HH:mm" to seconds of the day. currentTimeOfDaySeconds chains
 * server-adjusted time through DateFormats and that parser, while the half-hour checks use the
 * local clock.
 */
package app.time;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    /**
     * Needs at least six characters. A "00" hour is dropped: "001530" gives "15:30", while
     * "011530" gives "01:15:30".
     */
    public static String formatCompactTime(String value) {
        StringBuffer time = new StringBuffer(value.substring(0, 2));
        if (!time.toString().equals("00")) {
            time.append(":");
        } else {
            time = new StringBuffer();
        }
        return time.append(value.substring(2, 4)).append(":").append(value.substring(4, 6)).toString();
    }

    /**
     * Seconds are dropped, so a server time of 09:05:40 returns 32700.
     */
    public static int currentTimeOfDaySeconds() {
        String nowTime = DateFormats.hourMinuteFormat().format(ServerTime.getDate());
        return parseHourMinuteToSeconds(nowTime);
    }

    public static String formatHhMmSs(String value) {
        StringBuffer time = new StringBuffer(value.substring(0, 2));
        time.append(":").append(value.substring(2, 4)).append(":").append(value.substring(4, 6));
        return time.toString();
    }

    /**
     * The first field is total minutes, not capped at 59: 125000 ms gives "02:05", and 3725000 ms
     * gives "62:05".
     */
    public static String formatMillisAsMinutes(int progress) {
        int totalSeconds = progress / 1000;
        int hours = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(seconds)});
    }

    /**
     * Needs more than 12 characters; a 14-character "yyyyMMddHHmmss" value becomes "yyyy-MM-dd
     * HH:mm", with the seconds dropped. Twelve characters or fewer return null.
     */
    public static String formatDateTimeString(String time) {
        if (time == null || time.length() <= 12) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(time.substring(0, 4)).append("-").append(time.substring(4, 6)).append("-").append(time.substring(6, 8)).append(" ").append(time.substring(8, 10)).append(":").append(time.substring(10, 12));
        return result.toString();
    }

    /**
     * 3725 gives minutes 62 and hours 1, and the minute field becomes 62 % 60 = 2, so the result
     * is "01:02:05".
     */
    public static String formatSecondsHms(int seconds) {
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int minutes2 = hours > 0 ? minutes % 60 : minutes;
        return String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes2), Integer.valueOf(seconds % 60)});
    }

    /**
     * Below an hour only minutes and seconds are shown, e.g. 125 gives "02:05". From 3600 up, the
     * output matches formatSecondsHms.
     */
    public static String formatSecondsAuto(int seconds) {
        if (seconds >= 3600) {
            int minutes = seconds / 60;
            int hours = minutes / 60;
            int minutes2 = minutes % 60;
            return String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes2), Integer.valueOf(seconds % 60)});
        }
        int minutes3 = seconds / 60;
        int seconds2 = seconds % 60;
        return String.format("%02d:%02d", new Object[]{Integer.valueOf(minutes3), Integer.valueOf(seconds2)});
    }

    /**
     * "9:05" is padded to "09:05", and substring(3) skips the colon, so the result is 9*3600 +
     * 5*60 = 32700. Null returns 0, and non-numeric parts throw NumberFormatException.
     */
    public static int parseHourMinuteToSeconds(String ms) {
        int hours = 0;
        if (ms == null) {
            return 0;
        }
        if (ms.length() == 4) {
            ms = "0" + ms;
        }
        String h = ms.substring(0, 2);
        int hours2 = h != null ? Integer.valueOf(h).intValue() : 0;
        String s = ms.substring(3, ms.length());
        if (s != null) {
            hours = Integer.valueOf(s).intValue();
        }
        return (hours2 * 3600) + (hours * 60);
    }

    /**
     * Field 13 is Calendar.SECOND, so this is true during the second half of every local minute.
     */
    public static boolean isSecondsHalfPast() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(13) >= 30;
    }

    /**
     * Fields 12 and 13 are MINUTE and SECOND, so this is true only in the exact second of hh:00:00
     * or hh:30:00, local time.
     */
    public static boolean isOnHalfHourBoundary() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int minute = calendar.get(12);
        int second = calendar.get(13);
        if (minute == 0 && second == 0) {
            return true;
        }
        if (minute == 30 && second == 0) {
            return true;
        }
        return false;
    }

    public static int millisToSeconds(int millis) {
        return millis / 1000;
    }

    /**
     * Rounds up to whole minutes with a floor of 1: "61" gives 2, "120" gives 2, and both "30" and
     * "0" give 1. "null" or empty text gives 0, and other non-numeric text throws
     * NumberFormatException.
     */
    public static int toMinutesCeil(String durationSeconds) {
        if ("null".equals(durationSeconds)) {
            return 0;
        }
        if (TextUtils.isEmpty(durationSeconds)) {
            return 0;
        }
        int seconds = Integer.valueOf(durationSeconds).intValue();
        if (seconds >= 60) {
            return (seconds + 59) / 60;
        }
        return 1;
    }

    public static int longMillisToSeconds(Long timeMillis) {
        return (int) (timeMillis.longValue() / 1000);
    }

    /**
     * Wall-clock time in ms; the proxy stamps its timings with it.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
