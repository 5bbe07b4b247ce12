package cn.drarito.framework.vedio.api.v3.bean;

/**
 * <P>
 * COD续播历史
 * </P>
 * A COD bookmark: the catalog and content the user watched last inside one COD item. It is a
 * ViewHistoryInfo, so it goes into the same history list; bookmark, platform, viewTime and
 * vedioInfo come from the superclass.
 */
public class CodHistoryInfo extends ViewHistoryInfo {

    public static final long serialVersionUID = 1L;

    private String catalogId = null;  //目录id
    private String catalogName = null;  //目录名称
    private String codId = null;  //cod id
    private String codName = null;  //cod名称
    private String contentId = null;  //内容id
    private String contentName = null;  //内容名称

    public String getCatalogId() {
        return catalogId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public void setCodId(String codId) {
        this.codId = codId;
    }

    public void setCodName(String codName) {
        this.codName = codName;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }
}
