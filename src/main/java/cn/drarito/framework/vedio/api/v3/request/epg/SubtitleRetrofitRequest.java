/*
 * Fetches the subtitle tracks of one video by id and exposes the parsed list through getList after
 * the success callback.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import app.error.PlayException;

import java.util.List;
import java.util.Map;

public class SubtitleRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * 视频ID
     */
    public String id = null;

    public List<SubtitleInfo> subtitleList = null;

    /**
     * id is assigned before the check, but a blank one still makes the constructor throw
     * NullPointerException.
     */
    public SubtitleRetrofitRequest(String id) {
        super();
        this.id = id;
        if (StringUtils.isBlank(id))
            throw new NullPointerException();
    }

    public List<SubtitleInfo> getList() {
        return subtitleList;
    }

    @Override
    public void onSuccess(JSONObject data) {
        int code = data.getIntValue("ResultCode");

        // A non-zero ResultCode is reported as a PlayException built from 651 and the server code.
        if (code != 0) {
            PlayException error = PlayException.createException(651, getErrorHeader(), code);
            getCallback().failure(this, error);
            return;
        }

        // Any exception while building the list leaves subtitleList null, and the request still
        // reports success, so getList can return null after success.
        try {
            subtitleList = SubtitleInfo.createFromJson(data.getJSONArray("SubtitleList"));
        } catch (Exception t) {
            subtitleList = null;
        }
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        map.put("id", id);
        return map;
    }

    @Override
    public String setPath() {
        return "Subtitle";
    }
}
