package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.StreamType;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import d.a.a.e_2;

import java.util.Map;

/**
 * 内容详情
 *
 */
public class VedioDetailRetrofitRequest extends AbsEpgRetrofitRequest {
    public String id = null;
    public VedioDetailInfo info = null;
    public GroupInfo group = null;

    /**
     * Blank ids are rejected with `throw null`, which raises a NullPointerException. The id field
     * is assigned before the check, but the object never escapes on failure.
     */
    public VedioDetailRetrofitRequest(GroupInfo group, String id) {
        this.id = id;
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
        // Takes the shared parameters from the base class and adds only the content id.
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
    public void onSuccess(e_2 json) {
        // A non-zero ResultCode is reported as error 651 with the server code. It returns without
        // touching info, so info keeps whatever it held before.
        int resultCode = json.L0("ResultCode");
        if (resultCode != 0) {
            PlayException e = PlayException.createException(651, getErrorHeader(), resultCode);

            getCallback().failure(this, e);

            return;
        }
        e_2 video = json.O0("VideoDetail");
        e_2 series = json.O0("SeriesDetail");
        e_2 channel = json.O0("ChannelDetail");

        // Only one detail is built, in this order: channel, then series, then plain video. If the
        // response has more than one, the later ones are ignored.
        if (channel != null) {
            info = buildLiveInfo(channel);
        }

        else if (series != null) {
            info = buildLinkVod(series);
        }

        else if (video != null) {
            info = buildVod(video);
        }

        // The group is attached only when one of the three details was present and built.
        if (info != null) {

            info.setGroup(group);
        }

        // Success is reported even when no detail object came back, so callers must allow
        // getInfo() to return null.
        getCallback().success(this);

    }

    public static VedioDetailInfo buildLiveInfo(e_2 json) {
        if (json == null) return null;
        VedioDetailInfo _info = new VedioDetailInfo();
        // ChannelType 1 maps to virtual live, 2 to live and 3 to COD. Any other value, including
        // an absent one read as 0, falls back to live.
        switch (json.L0("ChannelType")) {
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

        _info.setId(StringUtils.nullIfLiteralNull(json.V0("ContentID")));
        _info.setCodID(StringUtils.nullIfLiteralNull(json.V0("CatalogID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.V0("Name")));
        _info.setNumber(StringUtils.nullIfLiteralNull(json.V0("ChannelNumber")));
        _info.setDesc(StringUtils.nullIfLiteralNull(json.V0("Desc")));

        _info.setWatermarkUrl(StringUtils.nullIfLiteralNull(json.V0("WatermarkURI")));
        // A WatermarkPos of 0 or absent becomes position 3, and other values pass through. For
        // example, 0 gives 3 and 2 gives 2.
        _info.setWatermarkPos((json.L0("WatermarkPos") == 0) ? 3 : json.L0("WatermarkPos"));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.V0("LogoURI")));
        _info.setAdUrl(StringUtils.nullIfLiteralNull(json.V0("AdURI")));
        _info.setSwitchUrl(StringUtils.nullIfLiteralNull(json.V0("SwitchURI")));

        // Each flag is true only for exactly 1, so absent or any other number reads as false.
        _info.setPassAuth(json.L0("IsParentalControl") == 1);
        _info.setFingerprint(json.L0("IsFingerprint") == 1);
        _info.setEncryption(json.L0("IsEncryption") == 1);

        _info.setLiveChannelType(StreamType.fromValue(json.L0("LiveChannelType")));
        return _info;
    }

    /**
     * Always typed as VOD, with no VideoType check, unlike the list request's buildVod. Returns
     * null for a null node.
     */
    public static VedioDetailInfo buildVod(e_2 json) {
        if (json == null) return null;
        VedioDetailInfo _info = new VedioDetailInfo();
        _info.setType(ProgramKind.VOD);

        _info.setId(StringUtils.nullIfLiteralNull(json.V0("ContentID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.V0("Name")));
        _info.setRating(json.L0("Rating"));
        _info.setLength(json.L0("Length"));
        _info.setReleaseDate(StringUtils.nullIfLiteralNull(json.V0("ReleaseDate")));
        _info.setLanguage(StringUtils.nullIfLiteralNull(json.V0("Language")));
        _info.setActor(StringUtils.nullIfLiteralNull(json.V0("Actor")));
        _info.setDirector(StringUtils.nullIfLiteralNull(json.V0("Director")));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.V0("ImageURI")));

        _info.setForcedWatermark(json.B0("IsForcedWatermark"));

        _info.setDesc(StringUtils.nullIfLiteralNull(json.V0("Desc")));
        _info.setPassAuth(json.L0("IsParentalControl") == 1);
        _info.setHasTrailer(json.L0("HasTrailer") == 1);
        _info.setTrailerLength(json.L0("TrailerLength"));
        _info.setFree(json.L0("IsFree") == 1);

        _info.setEncryption(json.L0("IsEncryption") == 1);
        _info.setSubtitle(SubtitleInfo.createFromJson(json.N0("SubtitleDetail")));
        return _info;
    }

    /**
     * Builds the series entry. SeriesCount becomes the child count, and TitlesTime and TrailerTime
     * are copied as read.
     */
    public static VedioDetailInfo buildLinkVod(e_2 json) {
        if (json == null) return null;
        VedioDetailInfo _info = new VedioDetailInfo();
        _info.setType(ProgramKind.LINK_VOD);

        _info.setId(StringUtils.nullIfLiteralNull(json.V0("ContentID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.V0("Name")));
        _info.setTitlesTime(json.L0("TitlesTime"));
        _info.setTrailerTime(json.L0("TrailerTime"));
        _info.setChildCount(json.L0("SeriesCount"));
        _info.setRating(json.L0("Rating"));
        _info.setForcedWatermark(json.B0("IsForcedWatermark"));

        _info.setReleaseDate(StringUtils.nullIfLiteralNull(json.V0("ReleaseDate")));
        _info.setLanguage(StringUtils.nullIfLiteralNull(json.V0("Language")));
        _info.setActor(StringUtils.nullIfLiteralNull(json.V0("Actor")));
        _info.setDirector(StringUtils.nullIfLiteralNull(json.V0("Director")));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.V0("ImageURI")));

        _info.setDesc(StringUtils.nullIfLiteralNull(json.V0("Desc")));
        _info.setHasTrailer(json.L0("HasTrailer") == 1);
        _info.setPassAuth(json.L0("IsParentalControl") == 1);
        _info.setEncryption(json.L0("IsEncryption") == 1);
        _info.setForcedWatermark(json.B0("IsForcedWatermark"));

        return _info;
    }
}
