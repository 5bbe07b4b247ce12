/*
 * Fetches the detail of one content item by id from the "ContentDetail" endpoint and turns the
 * JSON reply into a VedioDetailInfo. The constructor fixes the id and group, and setParm adds the
 * id to the base parameters. onSuccess checks ResultCode, picks which detail object to parse,
 * attaches the group and reports to the callback. The three static builders each map one reply
 * shape (channel, series or single video) to a VedioDetailInfo and return null for a null object,
 * so other requests can reuse them.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.StreamType;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 内容详情
 *
 */
public class VedioDetailRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * Sent as the "id" parameter; fixed in the constructor and never blank once construction
     * returns.
     */
    public String id = null;
    /**
     * Parsed result; stays null until a successful reply is handled, and is not replaced if the
     * reply holds none of the three detail objects.
     */
    public VedioDetailInfo info = null;
    public GroupInfo group = null;

    public VedioDetailRetrofitRequest(GroupInfo group, String id) {
        this.id = id;
        // A blank id stops construction, since `throw null` raises a NullPointerException; the
        // group is not checked and may be null.
        if (StringUtils.isBlank(id)) {
            throw null;
        }
        this.group = group;

    }

    @Override
    public String setPath() {
        return "ContentDetail";
    }

    @Override
    public Map<String, String> setParm() {
        // Starts from the base class's parameter map so its shared parameters are kept, then adds
        // the content id.
        Map<String, String> retMap = super.setParm();
        retMap.put("id", id);
        return retMap;

    }

    @Override
    public void onFailure(Throwable error, String content) {

    }

    /**
     * @return the info
     */
    public VedioDetailInfo getInfo() {
        return info;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // A nonzero ResultCode ends handling here: the callback gets a PlayException with code 651
        // and the header from getErrorHeader, success is not reported, and info keeps its previous
        // value.
        int resultCode = json.getIntValue("ResultCode");
        if (resultCode != 0) {
            PlayException e = PlayException.createException(651, getErrorHeader(), resultCode);

            getCallback().failure(this, e);

            return;
        }
        JSONObject video = json.getJSONObject("VideoDetail");
        JSONObject series = json.getJSONObject("SeriesDetail");
        JSONObject channel = json.getJSONObject("ChannelDetail");

        // The order sets priority when the reply carries more than one object: channel first, then
        // series, then single video, so a reply with both ChannelDetail and VideoDetail yields a
        // live item. If none is present, success is still reported.
        if (channel != null) {
            info = buildLiveInfo(channel);
        }

        else if (series != null) {
            info = buildLinkVod(series);
        }

        else if (video != null) {
            info = buildVod(video);
        }

        // The group is copied onto the parsed item so callers can see which group it was opened
        // from; skipped when nothing was parsed.
        if (info != null) {

            info.setGroup(group);
        }

        getCallback().success(this);

    }

    public static VedioDetailInfo buildLiveInfo(JSONObject json) {
        if (json == null) return null;
        VedioDetailInfo _info = new VedioDetailInfo();
        // ChannelType 1 maps to VIRTUAL_LIVE, 2 to LIVE and 3 to COD; any other value, including a
        // missing field that getIntValue reads as 0, falls back to LIVE.
        switch (json.getIntValue("ChannelType")) {
            case 1: {
                _info.setType(ProgramKind.VIRTUAL_LIVE);
            }
            break;
            case 2: {
                _info.setType(ProgramKind.LIVE);

            }
            break;
            case 3: {
                _info.setType(ProgramKind.COD);
            }
            break;
            default: {
                _info.setType(ProgramKind.LIVE);
            }
        }

        _info.setId(StringUtils.nullIfLiteralNull(json.getString("ContentID")));
        _info.setCodID(StringUtils.nullIfLiteralNull(json.getString("CatalogID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));
        _info.setNumber(StringUtils.nullIfLiteralNull(json.getString("ChannelNumber")));
        _info.setDesc(StringUtils.nullIfLiteralNull(json.getString("Desc")));

        _info.setWatermarkUrl(StringUtils.nullIfLiteralNull(json.getString("WatermarkURI")));
        // A WatermarkPos of 0, or a missing field read as 0, becomes 3; any other value is kept,
        // so 5 stays 5.
        _info.setWatermarkPos((json.getIntValue("WatermarkPos") == 0) ? 3 : json.getIntValue("WatermarkPos"));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.getString("LogoURI")));
        _info.setAdUrl(StringUtils.nullIfLiteralNull(json.getString("AdURI")));
        _info.setSwitchUrl(StringUtils.nullIfLiteralNull(json.getString("SwitchURI")));

        // These flags are 1-means-true integers: only the value 1 sets a flag, so 0, 2 or a
        // missing key all give false.
        _info.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        _info.setFingerprint(json.getIntValue("IsFingerprint") == 1);
        _info.setEncryption(json.getIntValue("IsEncryption") == 1);

        _info.setLiveChannelType(StreamType.fromValue(json.getIntValue("LiveChannelType")));
        return _info;
    }

    /**
     * Builds a single on-demand item of kind VOD; unlike the channel builder it reads rating,
     * length, credits, trailer data, the free flag and subtitles.
     */
    public static VedioDetailInfo buildVod(JSONObject json) {
        if (json == null) return null;
        VedioDetailInfo _info = new VedioDetailInfo();
        _info.setType(ProgramKind.VOD);

        _info.setId(StringUtils.nullIfLiteralNull(json.getString("ContentID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));
        _info.setRating(json.getIntValue("Rating"));
        _info.setLength(json.getIntValue("Length"));
        _info.setReleaseDate(StringUtils.nullIfLiteralNull(json.getString("ReleaseDate")));
        _info.setLanguage(StringUtils.nullIfLiteralNull(json.getString("Language")));
        _info.setActor(StringUtils.nullIfLiteralNull(json.getString("Actor")));
        _info.setDirector(StringUtils.nullIfLiteralNull(json.getString("Director")));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.getString("ImageURI")));

        _info.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));

        _info.setDesc(StringUtils.nullIfLiteralNull(json.getString("Desc")));
        _info.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        _info.setHasTrailer(json.getIntValue("HasTrailer") == 1);
        _info.setTrailerLength(json.getIntValue("TrailerLength"));
        _info.setFree(json.getIntValue("IsFree") == 1);

        _info.setEncryption(json.getIntValue("IsEncryption") == 1);
        // The subtitle list is built from the SubtitleDetail array by SubtitleInfo.createFromJson.
        _info.setSubtitle(SubtitleInfo.createFromJson(json.getJSONArray("SubtitleDetail")));
        return _info;
    }

    /**
     * Builds a series item of kind LINK_VOD; SeriesCount becomes the child count, and TitlesTime
     * and TrailerTime are stored as read.
     */
    public static VedioDetailInfo buildLinkVod(JSONObject json) {
        if (json == null) return null;
        VedioDetailInfo _info = new VedioDetailInfo();
        _info.setType(ProgramKind.LINK_VOD);

        _info.setId(StringUtils.nullIfLiteralNull(json.getString("ContentID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));
        _info.setTitlesTime(json.getIntValue("TitlesTime"));
        _info.setTrailerTime(json.getIntValue("TrailerTime"));
        _info.setChildCount(json.getIntValue("SeriesCount"));
        _info.setRating(json.getIntValue("Rating"));
        _info.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));

        _info.setReleaseDate(StringUtils.nullIfLiteralNull(json.getString("ReleaseDate")));
        _info.setLanguage(StringUtils.nullIfLiteralNull(json.getString("Language")));
        _info.setActor(StringUtils.nullIfLiteralNull(json.getString("Actor")));
        _info.setDirector(StringUtils.nullIfLiteralNull(json.getString("Director")));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.getString("ImageURI")));

        _info.setDesc(StringUtils.nullIfLiteralNull(json.getString("Desc")));
        _info.setHasTrailer(json.getIntValue("HasTrailer") == 1);
        _info.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        _info.setEncryption(json.getIntValue("IsEncryption") == 1);
        _info.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));

        return _info;
    }
}
