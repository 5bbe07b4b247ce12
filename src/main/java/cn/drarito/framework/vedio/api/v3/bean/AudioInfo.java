/*
 * Turns a JSON array of audio-language code strings into AudioInfo entries by matching each code
 * against the Language enum; createFromJson drives the loop and getLanguageType does the lookup. A
 * matched entry copies the enum's code and displayName into alAbbr and alName, while alID is left
 * for callers to set.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import app.itv.core.types.Language;
import app.adverts.net.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioInfo {

    public Language audioType;
    public String alAbbr;
    public String alName;
    public int alID;

    /**
     * Returns a new list on every call, and the list is empty when codes is null. Entries follow
     * array order, so duplicate codes give duplicate entries.
     */
    public static List<AudioInfo> createFromJson(JSONArray codes) {
        List<AudioInfo> audioInfoList = new ArrayList<AudioInfo>();
        if (null != codes) {
            AudioInfo info = null;
            for (int i = 0; i < codes.length(); i++) {
                try {
                    info = new AudioInfo();
                    String code = codes.getString(i);
                    info.setAudioType(getLanguageType(code));
                    if (null != info.getAudioType()) {
                        info.setAlAbbr(info.getAudioType().code);
                        info.setAlName(info.getAudioType().displayName);
                    } else {
                        // Setting info to null here is what keeps an unmatched code out of the
                        // list at the check below.
                        info = null;//找不到对应的语音码的直接抛弃
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null != info) {
                    audioInfoList.add(info);
                }
            }
        }
        return audioInfoList;
    }

    public String getAlAbbr() {
        return alAbbr;
    }

    public int getAlID() {
        return alID;
    }

    public String getAlName() {
        return alName;
    }

    public Language getAudioType() {
        return audioType;
    }

    public void setAlAbbr(String alAbbr) {
        this.alAbbr = alAbbr;
    }

    public void setAlID(int alID) {
        this.alID = alID;
    }

    public void setAlName(String alName) {
        this.alName = alName;
    }

    public void setAudioType(Language audioType) {
        this.audioType = audioType;
    }

    /**
     * A blank or null code gives null. Otherwise the code is compared case-sensitively with each
     * Language's code in enum order; the first match wins, and null is returned if none matches.
     */
    public static Language getLanguageType(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (Language language : Language.values()) {
            if (code.equals(language.code)) {
                return language;
            }
        }
        return null;
    }

}
