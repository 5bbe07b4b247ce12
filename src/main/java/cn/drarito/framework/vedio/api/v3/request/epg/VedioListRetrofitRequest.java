/*
 * Loads the items of one group from the "ContentList" endpoint and collects them as
 * VedioDetailInfo objects. The constructor requires a group with a nonblank id, which setParm
 * sends as "id". onSuccess empties the list, checks ResultCode, then appends the videos from
 * VideoList followed by the channels from ChannelList, tags each with the group and reports
 * success. The two instance builders parse list entries, and buildVod reads the group's
 * channel-on-demand info to decide the free flag.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.crypto.TripleDesCrypto;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.StreamType;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 视频列表
 *
 */
public class VedioListRetrofitRequest extends AbsEpgRetrofitRequest {
    public GroupInfo group = null;
    /**
     * Holds the results of the latest reply; it is cleared at the start of every onSuccess, so a
     * later reply replaces earlier results instead of extending them.
     */
    public List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

    /**
     * 设置资源组
     */
    public VedioListRetrofitRequest(GroupInfo group) {
        // A null group or blank group id throws a NullPointerException via `throw null`, so
        // setParm can read group.getId() without a check.
        if (group == null || StringUtils.isBlank(group.getId())) {
            throw null;
        }
        this.group = group;
    }

    @Override
    public String setPath() {
        return "ContentList";
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> retMap = super.setParm();

        retMap.put("id", group.getId());
        return retMap;
    }

    @Override
    public void onFailure(Throwable error, String content) {

    }

    @Override
    public void onSuccess(JSONObject json) {
        // Cleared before the ResultCode check, so an error reply leaves the list empty.
        list.clear();
        int resultCode = json.getIntValue("ResultCode");
        if (resultCode != 0) {
            PlayException e = PlayException.createException(651, getErrorHeader(), resultCode);

            getCallback().failure(this, e);
            return;
        }

        // Videos are added before channels, so all video entries come first in the final list.
        JSONArray videoList = json.getJSONArray("VideoList");
        if (videoList != null) {
            for (int i = 0; i < videoList.size(); i++) {
                JSONObject _json = videoList.getJSONObject(i);

                VedioDetailInfo _info = buildVod(_json);
                if (_info != null) {
                    // Videos get their position in VideoList as their number, so the third entry
                    // gets "2". A null entry is skipped but still uses up an index, leaving a gap
                    // in the numbers.
                    _info.setNumber(String.valueOf(i));
                    _info.setGroup(group);
                    list.add(_info);

                }
            }
        }

        JSONArray channelList = json.getJSONArray("ChannelList");
        if (channelList != null) {
            for (int i = 0; i < channelList.size(); i++) {
                JSONObject _json = channelList.getJSONObject(i);

                // Channels keep the ChannelNumber from the reply as their number instead of a list
                // position.
                VedioDetailInfo _info = buildLive(_json);
                if (_info != null) {
                    _info.setGroup(group);
                    list.add(_info);
                }
            }
        }
        getCallback().success(this);

    }

    public VedioDetailInfo buildLive(JSONObject json) {
        if (json == null) return null;

        VedioDetailInfo _info = new VedioDetailInfo();
        _info.setId(StringUtils.nullIfLiteralNull(json.getString("ContentID")));
        _info.setCodID(StringUtils.nullIfLiteralNull(json.getString("CatalogID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));

        _info.setNumber(StringUtils.nullIfLiteralNull(json.getString("ChannelNumber")));

        // List channels always get a rating of -1 rather than one read from the reply.
        _info.setRating(-1);
        _info.setDesc(StringUtils.nullIfLiteralNull(json.getString("Desc")));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.getString("LogoURI")));

        _info.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        _info.setFingerprint(json.getIntValue("IsFingerprint") == 1);
        _info.setFree(json.getIntValue("IsFree") == 1);
        _info.setEncryption(json.getIntValue("IsEncryption") == 1);

        _info.setHlsPlayDrm(json.getIntValue("HlsPlayDrm") == 1);
        _info.setMultPlayDrm(json.getIntValue("MultPlayDrm") == 1);

        // MultiPlayUrl is stored only after TripleDesCrypto.decryptWithLoginKey; a blank or
        // missing value leaves the URL unset.
        String multiPlayUrl = json.getString("MultiPlayUrl");
        if (!StringUtils.isBlank(multiPlayUrl)) {
            _info.setMutiPlayUrl(TripleDesCrypto.decryptWithLoginKey(multiPlayUrl));
        }
        _info.setLiveChannelType(StreamType.fromValue(json.getIntValue("LiveChannelType")));

        // Same mapping as the detail request: 1 gives VIRTUAL_LIVE, 2 LIVE, 3 COD, and anything
        // else LIVE.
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

        return _info;
    }

    public VedioDetailInfo buildVod(JSONObject json) {
        if (json == null) return null;
        VedioDetailInfo _info = new VedioDetailInfo();
        _info.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));
        _info.setId(StringUtils.nullIfLiteralNull(json.getString("ContentID")));
        _info.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));
        _info.setRating(json.getIntValue("Rating"));
        _info.setDesc(StringUtils.nullIfLiteralNull(json.getString("Desc")));
        _info.setLength(json.getIntValue("Length"));
        _info.setImageUrl(StringUtils.nullIfLiteralNull(json.getString("ImageURI")));

        _info.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        _info.setEncryption(json.getIntValue("IsEncryption") == 1);

        int videoType = json.getIntValue("VideoType");

        // VideoType 0 and 2 give VOD and 1 gives LINK_VOD; any other value gives VOD. For 0 and 2
        // the group's channel-on-demand free flag, when present, takes precedence over IsFree.
        // LINK_VOD items get no free flag here, and the default case always uses IsFree.
        switch (videoType) {
            case 0: {
                _info.setType(ProgramKind.VOD);
                if (group != null && group.getChannelOnDemandInfo() != null) {
                    _info.setFree(group.getChannelOnDemandInfo().isFree());
                } else {
                    _info.setFree(json.getIntValue("IsFree") == 1);
                }
            }
            break;
            case 1: {
                _info.setType(ProgramKind.LINK_VOD);
            }
            break;
            case 2: {
                _info.setType(ProgramKind.VOD);
                if (group != null && group.getChannelOnDemandInfo() != null) {
                    _info.setFree(group.getChannelOnDemandInfo().isFree());
                } else {
                    _info.setFree(json.getIntValue("IsFree") == 1);
                }
            }
            break;
            default: {
                _info.setType(ProgramKind.VOD);
                _info.setFree(json.getIntValue("IsFree") == 1);
            }
        }

        return _info;
    }

    /**
     * @return the group
     */
    public GroupInfo getGroup() {
        return group;
    }

    /**
     * @return the list
     */
    public List<VedioDetailInfo> getList() {
        return list;
    }

}
