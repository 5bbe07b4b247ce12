/*
 * Loads the subtitle tracks of a video through SubtitleDAO, but only when the video kind is VOD or
 * COD. It puts a "Default" entry first and passes the list to the caller's callback. The caller
 * then picks a track with selectSubtitle, which builds a parser from the track URL, and asks
 * getSubtitleText for the line at a playback time. The public fields are shared state: subtitles
 * is filled later by the DAO callback, and parser is replaced on every selection.
 */
package app.itv.launcher.main.data;

import android.content.Context;

import app.itv.core.types.ProgramKind;
import app.launcher.data.TextUtils2;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SubtitleDAO;

import java.util.List;

public class SubtitleLoader {

    public Context context                 = null;

    public app.subtitle.SubtitleLoader parser = null;

    public List<SubtitleInfo> subtitles    = null;

    public ICallback callback              = null;

    public SubtitleLoader(Context context, VedioBaseInfo vedio, ICallback callback) {
        this.context  = context;
        this.callback = callback;

        // 只有VOD/COD才需要加载字幕, 其它模式直接过滤
        if (vedio.getType() == ProgramKind.VOD
                || vedio.getType() == ProgramKind.COD) {
            // For any other kind nothing is loaded, so the callback is never called and subtitles
            // stays null.
            loadSubtitles(vedio.getId());
        }
    }

    private void loadSubtitles(String productId) {
        SubtitleDAO.load(productId, new ICallback.AbsCallback() {
            @Override
            public void success(Object object) {
                // A null result ends quietly, without calling the caller's callback.
                if (object == null)
                    return;

                subtitles = (List)object;

                // 设置默认字幕
                if (subtitles != null && subtitles.size() > 0) {
                    // The Default entry is added only if the first entry is not already named
                    // Default. For example, [English, French] becomes [Default, English, French],
                    // and no second Default is added. The added entry has no URL set here.
                    if (!subtitles.get(0).getLanguageName().equals("Default")) {
                        SubtitleInfo defSubtitle = new SubtitleInfo();
                        defSubtitle.setLanguage("def");
                        defSubtitle.setLanguageName("Default");

                        subtitles.add(0, defSubtitle);
                    }

                    // The caller is told only about a non-empty list. An empty result is stored in
                    // subtitles but is never reported.
                    callback.success(subtitles);
                }
            }
        });
    }

    /**
     * 获取字幕信息
     */
    public String getSubtitleText(int subTime) {
        // With no track selected, or after a blank-URL selection, the result is an empty string.
        String text = "";
        if (parser != null)
            text = parser.getTextAt(subTime).toString();

        return text;
    }

    /**
     * 获取字幕列表
     */
    public List<SubtitleInfo> getSubtitleList() {
        if (subtitles != null)
            return subtitles;

        return null;
    }

    /**
     * 设置字幕信息
     */
    public void selectSubtitle(SubtitleInfo subtitleInfo) {
        if (subtitleInfo != null
                && !TextUtils2.isBlank(subtitleInfo.getUrl())) {
            // A new parser replaces the old one, so later getSubtitleText calls read the newly
            // chosen track.
            parser = app.subtitle.SubtitleLoader.load(context, subtitleInfo.getUrl());
        }
        else {
            parser = null;
        }
    }

}
