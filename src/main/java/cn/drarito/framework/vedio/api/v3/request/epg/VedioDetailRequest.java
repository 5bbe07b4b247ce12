/*
 * Requests the detail of one piece of content by id and turns the JSON reply into a single
 * VedioDetailInfo. The constructor fixes the id and the group. setParm adds the id to the base
 * parameters. onSuccess, called with the reply, checks ResultCode, picks one of three static
 * builders by which detail object is present, stamps the group on the result and reports to the
 * callback. getInfo is only meaningful after onSuccess has run; it stays null when the result code
 * is non-zero or the reply holds none of the three detail objects.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.StreamType;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;

import java.util.Map;

import org.json.JSONObject;

public class VedioDetailRequest extends AbsEpgRequest {
    private String id = null;
    private VedioDetailInfo info = null;
    /**
     * 频道所属组
     */
    private GroupInfo group = null;

    public VedioDetailRequest(GroupInfo group, String id) {
        this.id = id;
        // The id is stored first, then checked. The constructor throws NullPointerException
        // whenever StringUtils.isBlank(id) is true.
        if (StringUtils.isBlank(id)) {
            throw new NullPointerException();
        }
        this.group = group;
    }

    @Override
    public Map<String, String> setParm() {
        // Starts from the base class's map so its shared parameters are kept; put then adds the
        // id, replacing any base value under the same key.
        Map<String, String> map = super.setParm();
        map.put("id", id);
        return map;
    }

    public VedioDetailInfo getInfo() {
        return this.info;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {

        int result = jsonObject.optInt("ResultCode");
        // A non-zero ResultCode is reported as a PlayException with code 651 that carries the
        // server's result, and the method returns before assigning info, so getInfo keeps its
        // earlier value.
        if (result != 0) {
            PlayException e = PlayException.createException(651,
                    this.getErrorHeader(), result);
            this.getCallback().failure(this, e);
            return;
        }

        JSONObject vod = jsonObject.optJSONObject("VideoDetail");
        JSONObject linkVodJson = jsonObject.optJSONObject("SeriesDetail");
        JSONObject liveJson = jsonObject.optJSONObject("ChannelDetail");
        // The detail objects are checked in a fixed priority: a reply carrying both ChannelDetail
        // and VideoDetail is built as live content, and VideoDetail is used only when neither of
        // the other two is present.
        if (liveJson != null) {
            this.info = buildLiveInfo(liveJson);
        } else if (linkVodJson != null) {
            this.info = buildLinkVod(linkVodJson);
        } else if (vod != null) {
            this.info = buildVod(vod);
        }

        // When no detail object matched, info is not assigned and success is still reported, so
        // callers must check getInfo for null.
        if (this.info != null) {
            this.info.setGroup(this.group);
        }

        this.getCallback().success(this);
    }

    /**
     * Missing numeric keys read as 0 and missing booleans as false through optInt and optBoolean.
     * The integer flags become true only for the exact value 1, so 0, 2 or an absent key all give
     * false.
     */
    protected static VedioDetailInfo buildVod(JSONObject j) {
        if (j == null) {
            return null;
        }
        VedioDetailInfo vi = new VedioDetailInfo();
        vi.setType(ProgramKind.VOD);
        vi.setId(StringUtils.nullIfLiteralNull(j.optString("ContentID")));
        vi.setName(StringUtils.nullIfLiteralNull(j.optString("Name")));
        vi.setRating(j.optInt("Rating"));
        vi.setLength(j.optInt("Length"));
        vi.setReleaseDate(StringUtils.nullIfLiteralNull(j.optString("ReleaseDate")));
        vi.setLanguage(StringUtils.nullIfLiteralNull(j.optString("Language")));
        vi.setActor(StringUtils.nullIfLiteralNull(j.optString("Actor")));
        vi.setDirector(StringUtils.nullIfLiteralNull(j.optString("Director")));
        vi.setImageUrl(StringUtils.nullIfLiteralNull(j.optString("ImageURI")));
        vi.setForcedWatermark(j.optBoolean("IsForcedWatermark"));
        vi.setDesc(StringUtils.nullIfLiteralNull(j.optString("Desc")));

		/* 是否通过了授权 */
        vi.setPassAuth(j.optInt("IsParentalControl") == 1);

		/* 剧头是否有预告片 */
        vi.setHasTrailer(j.optInt("HasTrailer") == 1);

		/* 片头时长 */
        vi.setTrailerLength(j.optInt("TrailerLength"));

		/* 是否免费 */
        vi.setFree(j.optInt("IsFree") == 1);

		/* 是否加密 */
        vi.setEncryption(j.optInt("IsEncryption") == 1);

		/* 获取字幕列表 */
        vi.setSubtitle(SubtitleInfo.createFromJson(j
                .optJSONArray("SubtitleDetail")));
        return vi;
    }

    /**
     * Builds LINK_VOD info from SeriesDetail, with SeriesCount becoming the child count and
     * TitlesTime and TrailerTime copied as they are; unlike buildVod, it sets no length, free flag
     * or subtitle list.
     */
    protected static VedioDetailInfo buildLinkVod(JSONObject j) {
        if (j == null) {
            return null;
        }
        VedioDetailInfo vi = new VedioDetailInfo();
        vi.setType(ProgramKind.LINK_VOD);
        vi.setId(StringUtils.nullIfLiteralNull(j.optString("ContentID")));
        vi.setName(StringUtils.nullIfLiteralNull(j.optString("Name")));
        vi.setTitlesTime(j.optInt("TitlesTime"));
        vi.setTrailerTime(j.optInt("TrailerTime"));
        vi.setChildCount(j.optInt("SeriesCount"));
        vi.setRating(j.optInt("Rating"));
        vi.setForcedWatermark(j.optBoolean("IsForcedWatermark"));
        vi.setReleaseDate(StringUtils.nullIfLiteralNull(j.optString("ReleaseDate")));
        vi.setLanguage(StringUtils.nullIfLiteralNull(j.optString("Language")));
        vi.setActor(StringUtils.nullIfLiteralNull(j.optString("Actor")));
        vi.setDirector(StringUtils.nullIfLiteralNull(j.optString("Director")));
        vi.setImageUrl(StringUtils.nullIfLiteralNull(j.optString("ImageURI")));
        vi.setDesc(StringUtils.nullIfLiteralNull(j.optString("Desc")));

		/* 剧头是否有预告片 */
        vi.setHasTrailer(j.optInt("HasTrailer") == 1);

		/* 是否通过了授权 */
        vi.setPassAuth(j.optInt("IsParentalControl") == 1);

		/* 是否加密 */
        vi.setEncryption(j.optInt("IsEncryption") == 1);

        vi.setForcedWatermark(j.optBoolean("IsForcedWatermark"));
        return vi;
    }

    protected static VedioDetailInfo buildLiveInfo(JSONObject j) {
        if (j == null) {
            return null;
        }
        VedioDetailInfo vi = new VedioDetailInfo();
        // A missing ChannelType defaults to 2, which maps to LIVE; 1 gives VIRTUAL_LIVE, 3 gives
        // COD, and any other value also falls back to LIVE.
        int type = j.optInt("ChannelType", 2);
        switch (type) {
            case 2:
                vi.setType(ProgramKind.LIVE);
                break;
            case 1:
                vi.setType(ProgramKind.VIRTUAL_LIVE);
                break;
            case 3:
                vi.setType(ProgramKind.COD);
                break;
            default:
                vi.setType(ProgramKind.LIVE);
                break;
        }
        vi.setId(StringUtils.nullIfLiteralNull(j.optString("ContentID")));
        vi.setCodID(StringUtils.nullIfLiteralNull(j.optString("CatalogID")));
        vi.setName(StringUtils.nullIfLiteralNull(j.optString("Name")));
        vi.setNumber(StringUtils.nullIfLiteralNull(j.optString("ChannelNumber")));
        vi.setDesc(StringUtils.nullIfLiteralNull(j.optString("Desc")));
        vi.setWatermarkUrl(StringUtils.nullIfLiteralNull(j.optString("WatermarkURI")));
        // A WatermarkPos of 0, which is also what optInt returns when the key is absent, is
        // replaced by 3; any other value, such as 5, is kept.
        vi.setWatermarkPos(j.optInt("WatermarkPos") == 0 ? 3 : j
                .optInt("WatermarkPos"));
        // For channels the image comes from LogoURI, not from ImageURI as in the VOD builders.
        vi.setImageUrl(StringUtils.nullIfLiteralNull(j.optString("LogoURI")));
        vi.setAdUrl(StringUtils.nullIfLiteralNull(j.optString("AdURI")));
        vi.setSwitchUrl(StringUtils.nullIfLiteralNull(j.optString("SwitchURI")));

		/* 是否通过了授权 */
        vi.setPassAuth(j.optInt("IsParentalControl") == 1);

		/* 是否有指纹 */
        vi.setFingerprint(j.optInt("IsFingerprint") == 1);

		/* 是否加密 */
        vi.setEncryption(j.optInt("IsEncryption") == 1);

		/* 获取播放模式 */
        vi.setLiveChannelType(StreamType.fromValue(j.optInt("LiveChannelType")));

        return vi;
    }

    @Override
    public String setPath() {
        return "ContentDetail";
    }
}
