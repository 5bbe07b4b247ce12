/*
 * Factory methods, each of which returns a new SimpleDateFormat for one fixed pattern.
 * SimpleDateFormat keeps mutable state, and a fresh instance per call means callers never share
 * one across threads. Most patterns pin Locale.ENGLISH, so month names and digits do not follow
 * the device language. The weekday and am/pm patterns use the default locale, so those words do
 * follow the device.
 */
package app.time;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
    public static SimpleDateFormat hourMinuteFormat() {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    }

    public static SimpleDateFormat hourMinuteSecondFormat() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * HH is the 24-hour field, so the output pairs a 24-hour hour with the locale's marker, e.g.
     * "14:05:09" plus the afternoon marker.
     */
    public static SimpleDateFormat hourMinuteSecondAmPmFormat() {
        return new SimpleDateFormat("HH:mm:ss a", Locale.getDefault());
    }

    public static SimpleDateFormat compactTimeFormat() {
        return new SimpleDateFormat("HHmmss", Locale.ENGLISH);
    }

    public static SimpleDateFormat monthNameFormat() {
        return new SimpleDateFormat("MMMM", Locale.ENGLISH);
    }

    public static SimpleDateFormat slashDateFormat() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
    }

    public static SimpleDateFormat monthDayFormat() {
        return new SimpleDateFormat("MM.dd", Locale.ENGLISH);
    }

    public static SimpleDateFormat monthDayTimeFormat() {
        return new SimpleDateFormat("MM.dd HH:mm", Locale.ENGLISH);
    }

    /**
     * Renders the zone as a sign and four digits, e.g. "+0800".
     */
    public static SimpleDateFormat zoneOffsetFormat() {
        return new SimpleDateFormat("Z", Locale.ENGLISH);
    }

    public static SimpleDateFormat minuteSecondFormat() {
        return new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    }

    public static SimpleDateFormat compactDateTimeFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    }

    public static SimpleDateFormat compactDateFormat() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    }

    public static SimpleDateFormat dashDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * EEEE gives the full weekday name in the device language.
     */
    public static SimpleDateFormat weekdayDateFormat() {
        return new SimpleDateFormat("yyyy.MM.dd EEEE", Locale.getDefault());
    }

    public static SimpleDateFormat weekdayDateTimeFormat() {
        return new SimpleDateFormat("yyyy.MM.dd EEEE HH:mm", Locale.getDefault());
    }

    public static SimpleDateFormat dashDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    public static SimpleDateFormat dashDateTimeMillisFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    }

    public static SimpleDateFormat underscoreDateFormat() {
        return new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);
    }
}
