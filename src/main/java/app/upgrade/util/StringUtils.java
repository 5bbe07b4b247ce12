/*
 * Text helpers for emptiness checks, case-insensitive comparison, parsing and code normalisation.
 * It also translates message keys by choosing a message table from the default locale's language.
 * UpgradeException uses translate to build its display text, and StreamUtils uses isNullOrEmpty
 * for its tags.
 */
package app.upgrade.util;

import android.content.Context;

import app.upgrade.ThaiTranslator;
import app.upgrade.UpgradeMessagesEn;
import app.upgrade.UpgradeMessagesZh;

import java.util.Locale;

/**
 * Class defines some methods to change the text case and translate the text
 * message.
 */
public class StringUtils {

    public static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Checks the input String is null or empty.
     * 
     * @param s
     *            String
     * 
     * @return true if the input String is null, empty or "null", otherwise
     *         return false.
     */
    public static boolean isNullOrEmpty(String s) {
        // The literal "null" counts as empty, so text built from a null value is treated as
        // missing.
        if (s == null || s.length() == 0 || s.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the trimmed, lower-cased string representation of the
     * given objects are equals.
     * 
     * @param o1
     *            an object
     * @param o2
     *            another object
     * 
     * @return true if the string representation of the given objects are
     *         equals; otherwise return false.
     */
    public static boolean equalsIgnoreCase(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }

        // Lowercasing with Locale.ENGLISH keeps the result the same on every device locale. For
        // example, " ZH " equals "zh".
        return o1.toString().trim().toLowerCase(Locale.ENGLISH)
                .equals(o2.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Translates the given text key to the corresponding text in the current
     * language.
     * 
     * @param aContext
     *            Context.
     * @param text
     *            text representing the key to identify the text in the
     *            current language.
     * 
     * @return text in the current language.
     */
    public static String translate(Context aContext, String text) {
        // Only the language of the device's default locale is used; the context is ignored.
        String language = Locale.getDefault().getLanguage();

        if (equalsIgnoreCase(language, "zh")) {
            return UpgradeMessagesZh.lookupText(text);
        } else if (equalsIgnoreCase(language, "th")) {
            return ThaiTranslator.lookupText(text);
        } else if (equalsIgnoreCase(language, "es")) {
            return UpgradeMessagesEn.lookupText(text);
        } else {
            return UpgradeMessagesEn.lookupText(text);
        }
    }

    /**
     * Removes the given pattern from the string, trims it and converts it to
     * upper case.
     * 
     * @param str
     * @param removePattern
     * @return the normalized string, or "" on error.
     */
    public static String normalizeCode(String str, String removePattern) {
        try {
            if (isNullOrEmpty(str)) {
                return str;
            }
            // With a null or empty pattern, str is returned unchanged, neither trimmed nor
            // upper-cased. Normalising " ab-12 " with "-" gives "AB12".
            if ((removePattern != null) && (!removePattern.equals(""))) {
                str = str.replace(removePattern, "").trim();
                if (isNullOrEmpty(str)) {
                    return str;
                } else {
                    str = str.toUpperCase(Locale.ENGLISH);
                }
            }
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if an exception occurs, which is then reported as "".
        return "";
    }

    /**
     * parse str to int
     * 
     * @param str
     * @param defaultValue
     * @return the parsed value, or defaultValue if it cannot be parsed.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {

        try {
            if (StringUtils.isNullOrEmpty(str)) {
                return defaultValue;
            }

            // parseInt does not trim, so " 5" returns defaultValue. So does a value outside the
            // int range such as "3000000000".
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return defaultValue;
        }

    }

}
