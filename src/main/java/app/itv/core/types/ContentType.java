/*
 * Lists content types, each with the string code "0", "1" or "2".
 */
package app.itv.core.types;

public enum ContentType {
    ALL("0"),
    VOD("1"),
    LIVE("2");
    
    public final String code;

    ContentType(String code) {
        this.code = code;
    }
    
}
