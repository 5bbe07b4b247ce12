/*
 * Sends add, query, delete and clear operations on the viewing history, selected by a
 * RecordAction, and parses the query replies. request refuses to send without a login, while
 * setPath and setParm both switch on the action to pick the endpoint and the parameters. For a
 * query, onSuccess fills historyList when a content type was given, or historyInfo, codHistoryInfo
 * and possibly historyList when a single item was given; other actions only have their ResultCode
 * checked. The static builders turn history JSON into ViewHistoryInfo or CodHistoryInfo objects
 * linked to the item they describe.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.adverts.net.StringUtils;
import app.base.DebugMode;
import app.error.PlayException;
import app.itv.core.types.ContentType;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.time.DateFormats;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 观看记录
 *
 */
public class ViewHistoryRetrofitRequest extends AbsEpgRetrofitRequest {
    public RecordAction action = null;
    public ContentType type = null;
    public VedioDetailInfo info = null;
    /**
     * Playback position sent by ADD; setParm raises a negative value to 0 and writes the result
     * back into this field.
     */
    public int bookmark = 0;

    public ViewHistoryInfo historyInfo = null;
    public CodHistoryInfo codHistoryInfo = null;
    /**
     * Stays null until a query reply contains a list; each such reply then gets a fresh list.
     */
    public List<ViewHistoryInfo> historyList = null;

    public ViewHistoryRetrofitRequest(RecordAction action, ContentType type, VedioDetailInfo info, int bm) {
        this.action = action;
        this.type = type;
        this.info = info;
        bookmark = bm;
    }

    /**
     * @return the codHistoryInfo
     */
    public CodHistoryInfo getCodHistoryInfo() {
        return codHistoryInfo;
    }

    /**
     * @return the historyInfo
     */
    public ViewHistoryInfo getHistoryInfo() {
        return historyInfo;
    }

    /**
     * @return the historyList
     */
    public List<ViewHistoryInfo> getHistoryList() {
        return historyList;
    }

    /**
     * @return the type
     */
    public String getTypeId() {
        // Needs a non-null type, or a NullPointerException is thrown.
        return type.code;
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        // Without a login nothing is sent and the callback gets a failure.
        if (!ItvContext.isLogin()) {
            // The callback is assigned here because this path skips super.request.
            this.callback = callback;
            getCallback().failure(this, new IllegalStateException("not login"));
            return;
        }
        super.request(callback);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> retMap = super.setParm();
        // Switching on a null action throws a NullPointerException; each action adds its own
        // parameters to the base map.
        switch (action) {
            case ADD: {
                // Without an item, ADD returns null instead of a parameter map.
                if (info == null) return null;
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", info.getId());
                // A negative bookmark is raised to 0, so -30 is sent as "0", while 120 is sent as
                // "120".
                if (bookmark < 0) bookmark = 0;
                map.put("bm", String.valueOf(bookmark));
                // Channel-on-demand items also send the group id as "cid" and the parent id as
                // "codid", so both getGroup and getParent must be non-null for them.
                if (info.isChannelOnDemand()) {
                    map.put("cid", info.getGroup().getId());
                    map.put("codid", info.getParent().getId());
                }
                if (DebugMode.isDebug()) {
                    Log.d(ViewHistoryRetrofitRequest.class.getSimpleName(), "view history add " + map);
                }
                retMap.putAll(map);
            }
            break;
            case QUERY: {
                // A query by type sends "vt"; otherwise a query by item sends "id"; with neither,
                // only the base parameters go out.
                if (type != null) {
                    retMap.put("vt", type.code);
                } else if (info != null) {
                    retMap.put("id", info.getId());
                }
            }
            break;
            case DELETE: {
                // DELETE needs a non-null info.
                retMap.put("id", info.getId());
            }
            break;
            case CLEAR: {
                retMap.put("ct", type.code);
                // a clear also carries the view type, as a query does
                retMap.put("vt", type.code);
            }
            break;
            default: {

            }
            break;
        }

        return retMap;
    }

    @Override
    public String setPath() {
        // DELETE and CLEAR share "ClearViewHistory" and differ only in their parameters ("id"
        // versus "ct" and "vt"); any other action throws IllegalAccessError.
        switch (action) {
            case ADD: {
                return "ViewHistory";
            }
            case QUERY: {
                return "GetViewHistory";
            }

            case CLEAR:
            case DELETE: {
                return "ClearViewHistory";
            }
            default: {
                throw new IllegalAccessError("UserAction Error");
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
    }

    @Override
    public void onSuccess(JSONObject json) {
        int resultCode = json.getIntValue("ResultCode");
        // On an error code the callback gets a PlayException with code 651 and none of the result
        // fields change.
        if (resultCode != 0) {
            PlayException e = PlayException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, e);
            return;
        }

        // Only QUERY replies are parsed; ADD, DELETE and CLEAR report success on a ResultCode of 0
        // alone.
        if (action == RecordAction.QUERY) {
            if (type != null) {
                // Query by type: each ContentList entry is parsed by
                // FavoriteRetrofitRequest.buildVedioDetailInfo, and entries that give null are
                // skipped.
                JSONArray channelList = json.getJSONArray("ContentList");
                if (channelList != null) {
                    historyList = new ArrayList<ViewHistoryInfo>();
                    for (int i = 0; i < channelList.size(); i++) {
                        JSONObject j = channelList.getJSONObject(i);
                        VedioDetailInfo cinfo = FavoriteRetrofitRequest.buildVedioDetailInfo(j);
                        if (cinfo != null) {
                            // Per entry, a CODViewhistory object yields a CodHistoryInfo in the
                            // same list. Otherwise SeriesViewhistory yields a series record with
                            // the series bookmark, and failing that Viewhistory yields a plain
                            // record.
                            JSONObject cod = j.getJSONObject("CODViewhistory");
                            JSONObject video = null;
                            ViewHistoryInfo _info = null;
                            if (cod == null) {
                                video = j.getJSONObject("SeriesViewhistory");
                                if (video == null) {
                                    video = j.getJSONObject("Viewhistory");
                                    _info = buildViewHistory(cinfo, video);
                                } else {
                                    _info = buildViewHistory(cinfo, video, true);
                                }
                                if (_info != null) historyList.add(_info);
                            } else {
                                CodHistoryInfo chinfo = buildCodHistory(cinfo, cod);
                                if (chinfo != null) historyList.add(chinfo);
                            }

                        }
                    }
                }
            } else if (info != null) {
                // Query by item: COD history and plain or series history are read independently,
                // so one reply can set both codHistoryInfo and historyInfo.
                JSONObject cod = json.getJSONObject("CODViewHistory");
                if (cod != null) {
                    codHistoryInfo = buildCodHistory(info, cod);
                }

                JSONObject video = json.getJSONObject("Viewhistory");
                if (video != null) {
                    historyInfo = buildViewHistory(info, video);
                } else {
                    // Read only when Viewhistory is absent; a series record also brings a
                    // per-episode list from ViewHistoryList.
                    video = json.getJSONObject("SeriesViewHistory");
                    if (video != null) {
                        historyInfo = buildViewHistory(info, video, true);
                        JSONArray channelList = video.getJSONArray("ViewHistoryList");

                        if (channelList != null) {
                            historyList = new ArrayList<ViewHistoryInfo>();
                            for (int i = 0; i < channelList.size(); i++) {
                                try {
                                    JSONObject _video = channelList.getJSONObject(i);

                                    // Episodes with a blank ContentID are skipped, and so are
                                    // entries that throw JSONException. Each kept episode becomes
                                    // a LINK_VOD_CHILD whose parent is the queried item.
                                    String id = StringUtils.nullIfLiteralNull(_video.getString("ContentID"));
                                    if (StringUtils.isBlank(id)) continue;
                                    VedioDetailInfo _vedio = new VedioDetailInfo();
                                    _vedio.setType(ProgramKind.LINK_VOD_CHILD);
                                    _vedio.setParent(info);
                                    _vedio.setId(id);

                                    ViewHistoryInfo vhi = buildViewHistory(_vedio, _video);
                                    if (vhi != null) historyList.add(vhi);
                                } catch (JSONException e) {
                                    continue;
                                }
                            }

                        }
                    }
                }
            }
        }
        getCallback().success(this);

    }

    public static ViewHistoryInfo buildViewHistory(VedioDetailInfo info, JSONObject json) {
        return buildViewHistory(info, json, false);
    }

    /**
     * Returns null if either argument is null.
     */
    public static ViewHistoryInfo buildViewHistory(VedioDetailInfo info, JSONObject json, boolean series) {
        if (info == null || json == null) return null;
        ViewHistoryInfo viewHistoryInfo = new ViewHistoryInfo();
        viewHistoryInfo.setPlatform(StringUtils.nullIfLiteralNull(json.getString("PlatformName")));
        // A missing or unparseable ViewTime leaves the view time unset, because any exception from
        // parsing is swallowed.
        try {
            String time = StringUtils.nullIfLiteralNull(json.getString("ViewTime"));
            if (!StringUtils.isBlank(time))
                viewHistoryInfo.setViewTime(DateFormats.compactDateTimeFormat().parse(time));
        } catch (Exception ignore) {
        }
        viewHistoryInfo.setBookmark(json.getIntValue("Bookmark"));

        // For series records Bookmark is overwritten by SeriesBookmark, and SeriesIndex gives the
        // episode index; Bookmark 300 with SeriesBookmark 45 stores 45.
        if (series) {
            viewHistoryInfo.setBookmark(json.getIntValue("SeriesBookmark"));
            viewHistoryInfo.setBookmarkIndex(json.getIntValue("SeriesIndex"));
        }

        viewHistoryInfo.setVedioInfo(info);

        return viewHistoryInfo;

    }

    /**
     * Unlike buildViewHistory there is no null check: json must be non-null, while cinfo is stored
     * as given, even when null.
     */
    public static CodHistoryInfo buildCodHistory(VedioDetailInfo cinfo, JSONObject json) {
        CodHistoryInfo chinfo = new CodHistoryInfo();

        chinfo.setBookmark(json.getIntValue("Bookmark"));
        chinfo.setCatalogId(StringUtils.nullIfLiteralNull(json.getString("CatalogId")));
        chinfo.setCatalogName(StringUtils.nullIfLiteralNull(json.getString("CatalogName")));
        chinfo.setCodId(StringUtils.nullIfLiteralNull(json.getString("CODId")));
        chinfo.setCodName(StringUtils.nullIfLiteralNull(json.getString("CODName")));
        chinfo.setContentId(StringUtils.nullIfLiteralNull(json.getString("ContentId")));
        chinfo.setContentName(StringUtils.nullIfLiteralNull(json.getString("ContentName")));
        chinfo.setPlatform(StringUtils.nullIfLiteralNull(json.getString("PlatformName")));

        try {
            String time = StringUtils.nullIfLiteralNull(json.getString("ViewTime"));
            if (!StringUtils.isBlank(time))
                chinfo.setViewTime(DateFormats.compactDateTimeFormat().parse(time));
        } catch (Exception ignore) {
        }
        chinfo.setVedioInfo(cinfo);
        return chinfo;
    }
}
