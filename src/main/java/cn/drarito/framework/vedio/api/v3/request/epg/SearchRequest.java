/*
 * Sends a keyword search with a type, a result limit and a skip count, and turns each VideoList
 * item of the reply into a VedioDetailInfo held in list. A nonzero ResultCode, a missing VideoList
 * or an unsupported VideoType ends in the failure callback. Otherwise success is reported, and
 * list stays null when the reply has no items.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.text.TextUtils;

import app.adverts.net.StringUtils;
import app.itv.core.types.ProgramKind;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest extends AbsEpgRequest {

    /**
     * Sent as limit and skip; both stay 0 unless the four-argument constructor sets them.
     */
    private int _limit = 0;

    private int _skip = 0;

    private int _kt = 1;

    private String _k;

    /**
     * 获得搜索的结果
     */
    private List<VedioDetailInfo> list = null;

    /**
     * 查询关键字，查询条件
     *
     * @param k  关键字
     * @param kt 类型
     */
    public SearchRequest(String k, int kt) {
        // An empty or null keyword leaves _k null, and setParm then puts null for k.
        if (!TextUtils.isEmpty(k))
            this._k = k;
        this._kt = kt;
    }

    /**
     * 查询关键字，查询条件
     *
     * @param k     关键字
     * @param kt    类型
     * @param limit 个数限制
     * @param skip  跳过的条数
     */
    public SearchRequest(String k, int limit, int skip, int kt) {
        // Delegates keyword and type handling to the two-argument constructor, then overwrites the
        // limit and skip defaults.
        this(k, kt);
        this._limit = limit;
        this._skip = skip;
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        parm.put("kt", String.valueOf(_kt));
        parm.put("limit", String.valueOf(_limit));
        parm.put("skip", String.valueOf(_skip));
        parm.put("k", _k);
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
        try {

            // getJSONArray throws JSONException when VideoList is absent or is not an array, and
            // that exception reaches the failure callback below.
            JSONArray videoList = data.getJSONArray("VideoList");
            if (null != videoList) {
                int len = videoList.length();
                // An empty array reports success before list is created, so getList then returns
                // null.
                if (len <= 0) {
                    getCallback().success(this);
                    return;
                }
                else {
                    // list is assigned before the loop, so a JSONException raised partway through
                    // leaves the entries parsed so far in it.
                    list = new ArrayList<VedioDetailInfo>();
                    for (int i = 0; i < len; i++) {
                        JSONObject videoObject = videoList.optJSONObject(i);
                        VedioDetailInfo info = new VedioDetailInfo();

                        info.setId(StringUtils.nullIfLiteralNull(videoObject.optString("ContentID")));
                        info.setName(StringUtils.nullIfLiteralNull(videoObject.optString("Name")));
                        info.setRating(videoObject.optInt("Rating"));
                        info.setForcedWatermark(videoObject.optBoolean("IsForcedWatermark"));
                        info.setImageUrl(StringUtils.nullIfLiteralNull(videoObject.optString("ImageURI")));
                        info.setDesc(StringUtils.nullIfLiteralNull(videoObject.optString("Desc")));
                        info.setLength(videoObject.optInt("Length"));

                        // Only an IsParentalControl value of 1 sets passAuth.
                        boolean isPassAuth = videoObject.optInt("IsParentalControl") == 1;
                        info.setPassAuth(isPassAuth);

                        // VideoType 0, 1 and 2 map to VOD, LINK_VOD and LINK_VOD_CHILD. Any other
                        // value throws JSONException, which ends in the failure callback.
                        switch (videoObject.optInt("VideoType")) {
                            case 0:
                                info.setType(ProgramKind.VOD);
                                break;
                            case 1:
                                info.setType(ProgramKind.LINK_VOD);
                                break;
                            case 2:
                                info.setType(ProgramKind.LINK_VOD_CHILD);
                                break;
                            default:
                                throw new JSONException("IllegalAccess VideoType!!!");
                        }
                        list.add(info);
                    }
                }
            }
        } catch (JSONException e1) {
            getCallback().failure(this, e1);
            return;
        }

        getCallback().success(this);
    }

    /**
     * Null until a reply with at least one item has been parsed.
     */
    public List<VedioDetailInfo> getList() {
        return list;
    }

    @Override
    public String setPath() {
        return "Search";
    }
}
