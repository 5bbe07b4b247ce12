/*
 * Runs a keyword search and turns each VideoList entry into a VedioDetailInfo in list. setParm
 * sends the keyword, its type and the paging values. onSuccess checks ResultCode, then maps each
 * entry's fields and video type. An unknown video type turns the whole response into a failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.text.TextUtils;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * 返回的记录最大条数
     */
    public int _limit = 0;
    /**
     * 跳过的记录个数
     */
    public int _skip = 0;
    /**
     * 关键字类型
     */
    public int _kt = 1;

    /**
     * The search keyword. It stays null when the constructor receives an empty one, and setParm
     * then sends an empty string.
     */
    public String _k;

    /**
     * Null until a response with at least one entry arrives. An absent or empty VideoList leaves
     * it null while still reporting success.
     */
    public List<VedioDetailInfo> list = null;


    /**
     * kt is stored unchanged, while limit and skip remain 0 with this constructor.
     */
    public SearchRetrofitRequest(String k, int kt) {
        super();
        if (!TextUtils.isEmpty(k)) {
            this._k = k;
        }
        this._kt = kt;
    }

    public SearchRetrofitRequest(String k, int limit, int skip, int kt) {
        this(k, kt);
        _limit = limit;
        _skip = skip;
    }


    public List<VedioDetailInfo> getList() {
        return list;
    }

    @Override
    public void onSuccess(JSONObject data) {
        // A non-zero ResultCode is reported as a PlayException built from 651 and the server code,
        // and nothing is parsed.
        int code = data.getIntValue("ResultCode");
        if (code != 0) {
            PlayException error = PlayException.createException(651, getErrorHeader(), code);
            getCallback().failure(this, error);
            return;
        }
        try {
            JSONArray array = data.getJSONArray("VideoList");
            if (array != null) {
                int size = array.size();
                if (size <= 0) {
                    getCallback().success(this);
                    return;
                }
                // A fresh list is made for each response, so results never accumulate across
                // calls. On an unknown VideoType the list keeps the entries mapped before it.
                list = new ArrayList<VedioDetailInfo>();
                for (int i = 0; i < size; i++) {
                    JSONObject json = array.getJSONObject(i);
                    VedioDetailInfo info = new VedioDetailInfo();
                    info.setId(StringUtils.nullIfLiteralNull(json.getString("ContentID")));
                    info.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));
                    info.setRating(json.getIntValue("Rating"));
                    info.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));
                    info.setImageUrl(StringUtils.nullIfLiteralNull(json.getString("ImageURI")));
                    info.setDesc(StringUtils.nullIfLiteralNull(json.getString("Desc")));
                    info.setLength(json.getIntValue("Length"));
                    // Only a value of 1 sets passAuth; any other value or a missing field gives
                    // false.
                    info.setPassAuth(json.getIntValue("IsParentalControl") == 1);
                    // VideoType 0, 1 and 2 map to VOD, LINK_VOD and LINK_VOD_CHILD. Any other
                    // value throws JSONException, which the catch below reports through
                    // the failure callback.
                    switch (json.getIntValue("VideoType")) {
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
        } catch (JSONException e) {
            getCallback().failure(this, e);
            return;
        }
        getCallback().success(this);
    }

    @Override
    public String setPath() {
        return "Search";
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        // kt, limit and skip are always sent, including when they are 0.
        map.put("kt", String.valueOf(_kt));
        map.put("limit", String.valueOf(_limit));
        map.put("skip", String.valueOf(_skip));
        // The keyword is encoded with the single-argument URLEncoder.encode, which uses the
        // platform default charset. A null keyword becomes an empty string.
        map.put("k", _k == null ? "" : URLEncoder.encode(_k));
        return map;
    }

}
