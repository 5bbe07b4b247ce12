package cn.drarito.framework.vedio.api.v3.bean;

import app.adverts.net.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <P>
 * 字幕信息
 * </P>
 * One subtitle track of a VOD/COD item or a schedule entry. It is held inside VedioDetailInfo and
 * VedioScheduleInfo, which are Serializable, so this class must be too.
 */
public class SubtitleInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * Keys of one subtitle element (SubtitleList, SubtitleDetail, SubTitleDetail,
     * SubTitleDetails). The EPG documentation available here does not name them; these are
     * assumed and must be checked against a real response.
     */
    private static final String KEY_LANGUAGE = "Language";
    private static final String KEY_LANGUAGE_NAME = "LanguageName";
    private static final String KEY_URL = "Url";

    private String language = null;  //语言代码
    private String languageName = null;  //语言名称 (显示用)
    private String url = null;  //字幕文件地址

    public SubtitleInfo() {
    }

    /**
     * Builds one SubtitleInfo per JSON object in the array. A null or empty array gives an empty
     * list, never null, and the list is a new ArrayList, so callers may add to it (the loader
     * inserts a "Default" entry at index 0). Elements that are not objects are skipped. The text
     * "null" counts as missing; a missing language or name becomes "" (callers compare
     * languageName without a null check), a missing name falls back to the language code, and a
     * missing url stays null.
     */
    public static List<SubtitleInfo> createFromJson(JSONArray array) {
        List<SubtitleInfo> subtitles = new ArrayList<SubtitleInfo>();
        if (null == array) {
            return subtitles;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == json) {
                continue;
            }
            SubtitleInfo info = new SubtitleInfo();
            String language = StringUtils.nullIfLiteralNull(json.getString(KEY_LANGUAGE));
            String languageName = StringUtils.nullIfLiteralNull(json.getString(KEY_LANGUAGE_NAME));
            info.setLanguage(null == language ? "" : language);
            info.setLanguageName(StringUtils.isBlank(languageName) ? info.getLanguage() : languageName);
            info.setUrl(StringUtils.nullIfLiteralNull(json.getString(KEY_URL)));
            subtitles.add(info);
        }
        return subtitles;
    }

    /**
     * The same for the legacy async-http requests, which parse with org.json.
     */
    public static List<SubtitleInfo> createFromJson(org.json.JSONArray array) {
        return createFromJson(null == array ? null : JSONArray.parseArray(array.toString()));
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getUrl() {
        return url;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
