/*
 * Fetches the SubSeriesDetails of one id, with limit and skip fixed at 0. Each entry becomes a
 * LINK_VOD_CHILD VedioDetailInfo, taking its index from VolID and its subtitles from
 * SubTitleDetails, and is appended to list. A nonzero ResultCode ends in a 651 PlayException
 * failure; otherwise success is reported, and list is left unchanged when the array is missing.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesRequest extends AbsEpgRequest {

    private String id = null;

    /**
     * Never cleared, so each successful reply appends after any earlier entries.
     */
    private List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

    /**
     * id is refused with NullPointerException when StringUtils.isBlank(id) holds.
     */
    public SeriesRequest(String id) {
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
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        parm.put("id", id);
        parm.put("limit", "0");
        parm.put("skip", "0");
        return parm;
    }

    @Override
    public void onSuccess(JSONObject data) {
        int code = data.optInt("ResultCode");
        if (code != 0) {
            PlayException exception = PlayException.createException(651, getErrorHeader(), code);
            getCallback().failure(this, exception);
            return;
        }

        JSONArray array = data.optJSONArray("SubSeriesDetails");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                VedioDetailInfo info = new VedioDetailInfo();
                info.setId(StringUtils.nullIfLiteralNull(jo.optString("ContentID")));

                info.setType(ProgramKind.LINK_VOD_CHILD);

                info.setName(StringUtils.nullIfLiteralNull(jo.optString("Name")));

                // VolID becomes the index; an absent value gives 0.
                info.setIndex(jo.optInt("VolID"));

                info.setLength(jo.optInt("Length"));

                info.setForcedWatermark(jo.optBoolean("IsForcedWatermark"));

                // Only an IsParentalControl value of 1 sets passAuth.
                boolean isPassAuth = jo.optInt("IsParentalControl") == 1;
                info.setPassAuth(isPassAuth);

                info.setSubtitle(SubtitleInfo.createFromJson(jo.optJSONArray("SubTitleDetails")));
                list.add(info);
            }
        }
        getCallback().success(this);
    }

    @Override
    public String setPath() {
        return "SubSeriesDetail";
    }
}
