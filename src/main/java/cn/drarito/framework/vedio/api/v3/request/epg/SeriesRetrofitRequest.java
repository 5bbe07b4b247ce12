/*
 * Fetches the episode list of one series by content id. Each SubSeriesDetails entry is appended to
 * list as a LINK_VOD_CHILD VedioDetailInfo with its index, length and subtitles, and then success
 * is signalled.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 剧集请求
 */
public class SeriesRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * 内容ID
     */
    public String id = null;
    /**
     * 分集列表
     */
    public List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

    /**
     * A blank id throws NullPointerException, so every request carries an id.
     */
    public SeriesRetrofitRequest(String id) {
        super();
        if (StringUtils.isBlank(id))
            throw new NullPointerException();
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<VedioDetailInfo> getList() {
        return list;
    }

    @Override
    public void onSuccess(JSONObject data) {
        int code = data.getIntValue("ResultCode");
        // A non-zero ResultCode is reported as a PlayException built from 651 and the server code,
        // and nothing is parsed.
        if (code != 0) {
            PlayException error = PlayException.createException(651, getErrorHeader(), code);
            getCallback().failure(this, error);
            return;
        }
        JSONArray array = data.getJSONArray("SubSeriesDetails");
        // list is appended to without clearing, so a second successful response on the same object
        // adds its episodes after the earlier ones. A missing array still reports success with
        // list unchanged.
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                VedioDetailInfo info = new VedioDetailInfo();
                info.setId(StringUtils.nullIfLiteralNull(json.getString("ContentID")));
                info.setType(ProgramKind.LINK_VOD_CHILD);
                info.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));
                // VolID becomes the episode index; a missing value reads as 0.
                info.setIndex(json.getIntValue("VolID"));
                info.setLength(json.getIntValue("Length"));
                info.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));
                info.setPassAuth(json.getIntValue("IsParentalControl") == 1);
                info.setSubtitle(SubtitleInfo.createFromJson(json.getJSONArray("SubTitleDetails")));
                list.add(info);
            }
        }
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> options = super.setParm();
        options.put("id", id);
        // limit and skip are always sent as 0 for this request.
        options.put("limit", "0");
        options.put("skip", "0");
        return options;
    }

    @Override
    public String setPath() {
        return "SubSeriesDetail";
    }

}
