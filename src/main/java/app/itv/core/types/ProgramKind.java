/*
 * Lists program kinds, each with a code, a category and a label. fromCode returns null for codes
 * that no kind uses, such as 4. resolveCategory maps each kind to the constant for its category:
 * LINK_VOD_CHILD (category 0) gives VOD, VIRTUAL_LIVE gives LIVE, and any category other than 0 or
 * 1 gives COD.
 */
package app.itv.core.types;

public enum ProgramKind {

    VOD(0, 0, "VOD"),
    LINK_VOD(1, 0, "LINK_VOD"),
    SCHEDULE(2, 0, "SCHEDULE"),
    LINK_VOD_CHILD(3, 0, "LINK_VOD_CHILD"),

    VIRTUAL_LIVE(5, 1, "VIRTUAL_LIVE"),
    LIVE(6, 1, "LIVE"),

    COD(7, 2, "COD");

    /** 分类：0=VOD，1=LIVE，2=COD */
    public final int category;

    public final int code;
    public final String label;

    ProgramKind(int code, int category, String label) {
        this.code = code;
        this.category = category;
        this.label = label;
    }

    public static ProgramKind fromCode(int code) {
        for (ProgramKind t : values()) if (t.code == code) return t;
        return null;
    }

    /** 归入大类，未定义 category 时返回 {@link #COD} */
    public ProgramKind resolveCategory() {
        if (category == 0) return VOD;
        if (category == 1) return LIVE;
        return COD;
    }
}
