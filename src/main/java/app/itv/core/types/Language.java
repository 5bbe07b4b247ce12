/*
 * Maps three-letter language codes to display names, each written in its own language, with
 * DEFUALT holding a null code as the fallback. findDisplayName returns "Default" for a null or
 * empty code, checked on the first pass of the loop, and also when no constant matches. Matching
 * is exact and case-sensitive, so "ENG" gives "Default".
 */
package app.itv.core.types;

import android.text.TextUtils;

public enum Language {
    DEFUALT(null,"Default"),
    AFRIKAANS("afr", "Afrikaans"),
    ARABIC("ara", "العربية"),
    BELARUSIAN("bel", "беларуская мова"),
    CATALAN("cat", "català"),
    CHINESE("chi", "中文"),
    DANISH("dan", "dansk"),
    DUTCH("dut", "Nederlands"),
    ENGLISH("eng", "English"),
    FRENCH("fre", "français"),
    GERMAN("ger", "Deutsch"),
    GREEK("gre", "ελληνικά"),
    HEBREW("heb", "עברית"),
    HINDI("hin", "हिन्दी"),
    INDONESIAN("ind", "Bahasa Indonesia"),
    ITALIAN("ita", "italiano"),
    JAPANESE("jpn", "にほんご"),
    KOREAN("kor", "한국어"),
    LATIN("lat", "latine"),
    MALAY("may", "bahasa Melayu"),
    MONGOLIAN("mon", "монгол"),
    NORWEGIAN("nor", "Norsk"),
    PORTUGUESE("por", "português"),
    RUSSIAN("rus", "русский язык"),
    SWEDISH("swe", "Svenska"),
    THAI("tha", "ไทย"),
    SPANISH("spa", "español");

    public String code;
    public String displayName;

    Language(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public static String findDisplayName(String code) {
        for (Language language : values()) {
            if (TextUtils.isEmpty(code)) {
                return DEFUALT.displayName;
            }
            if (code.equals(language.code)) {
                return language.displayName;
            }
        }
        return DEFUALT.displayName;
    }

}
