/*
 * Requests the programme schedule of one channel for one yyyyMMdd day and turns the response into
 * VedioScheduleInfo entries in scheduleList. onSuccess parses the server entries and drops those
 * wholly outside the day. It then rewrites the end timestamps of inner entries from their
 * neighbours. For live channels it also fills the gaps before and after the schedule with
 * 30-minute placeholder slots and sorts everything by start timestamp. On failure,
 * createFailSchedules builds a day of 48 placeholder slots and stores it in the static NONET_CACHE
 * keyed by ScheduleDAO.key(id, date). A successful response may also reset the shared ServerTime
 * offset before the callback hears of success.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.itv.core.types.PlayType;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;
import app.time.DateFormats;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 节目单
 */
public class ScheduleRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * Shared by every instance and synchronized for that reason. It holds the placeholder lists
     * built by createFailSchedules, keyed by ScheduleDAO.key(id, date). This class only puts a
     * list when the key is absent, so the first list built for a key is the one returned
     * afterwards.
     */
    public static Map<String, List<VedioScheduleInfo>> NONET_CACHE = Collections.synchronizedMap(new HashMap<String, List<VedioScheduleInfo>>());

    /**
     * 节点ID
     */
    public String id = null;
    /**
     * 所属分组
     */
    public GroupInfo group = null;
    /**
     * 日期格式 yyyyMMdd
     */
    public String date = null;
    /**
     * 本次返回的直播信息。包括节目单信息的归属对象，直播信息。
     */
    public VedioDetailInfo vedioInfo = null;
    /**
     * 本次返回的节目单信息
     */
    public List<VedioScheduleInfo> scheduleList = new ArrayList<VedioScheduleInfo>();

    /**
     * A blank id throws NullPointerException, and _vedio must not be null because its group is
     * read. vedioInfo is kept only when _vedio is a VedioDetailInfo; otherwise it stays null until
     * onSuccess builds one from the response.
     */
    public ScheduleRetrofitRequest(VedioBaseInfo _vedio, String id, String date) {
        super();
        if (StringUtils.isBlank(id))
            throw new NullPointerException();
        if (_vedio instanceof VedioDetailInfo) {
            vedioInfo = (VedioDetailInfo) _vedio;
        }
        this.id = id;
        this.group = _vedio.getGroup();
        this.date = date;
    }

    /**
     * Builds one placeholder slot for the given interval: live type, empty name, marked
     * self-created and displayable, but not usable and not available for playback. Its parent is
     * vedioInfo, which may still be null.
     */
    private VedioScheduleInfo buildFailDisplayScheduInfo(Date start, Date end) {
        VedioScheduleInfo info = new VedioScheduleInfo();
        info.setParent(vedioInfo);
        info.setName("");
        info.setScheduleType(PlayType.LIVE);
        info.setStartTime(start);
        info.setStartTimestamp(getTimeStamp(start));
        info.setEndTime(end);
        info.setEndTimestamp(getTimeStamp(end));
        info.setOwnCreate(true);
        info.setDisp(true);
        info.setUse(false);
        info.setPlayback(false);
        return info;
    }

    /**
     * Builds the same placeholder as buildFailDisplayScheduInfo but appends it straight to
     * scheduleList. onSuccess uses it to fill gaps and sorts the list afterwards.
     */
    private void buildScheduInfo(Date start, Date end) {
        VedioScheduleInfo info = new VedioScheduleInfo();
        info.setParent(vedioInfo);
        info.setName("");
        info.setScheduleType(PlayType.LIVE);
        info.setStartTime(start);
        info.setStartTimestamp(getTimeStamp(start));
        info.setEndTime(end);
        info.setEndTimestamp(getTimeStamp(end));
        info.setOwnCreate(true);
        info.setDisp(true);
        info.setUse(false);
        info.setPlayback(false);
        scheduleList.add(info);
    }

    /**
     * Divides epoch milliseconds by 1000 and truncates to int, so it matches the int
     * StartTimestamp and EndTimestamp values read from the server.
     */
    private int getTimeStamp(Date date) {
        return (int) (date.getTime() / 1000);
    }

    /**
     * Returns the cached placeholder day for this id and date, building it first if it is absent.
     * Building needs an eight-character date; with any other date and no cached list, the result
     * is null. A date with non-digit parts makes Integer.valueOf throw NumberFormatException.
     */
    public List<VedioScheduleInfo> createFailSchedules() {
        String key = ScheduleDAO.key(id, date);
        if (!NONET_CACHE.containsKey(key) && !StringUtils.isBlank(date) && date.length() == 8) {
            Calendar calendar = Calendar.getInstance();
            // Sets local midnight of the requested day. Calendar months are zero-based, hence the
            // minus one.
            calendar.set(Integer.valueOf(date.substring(0, 4)), Integer.valueOf(date.substring(4, 6)) - 1, Integer.valueOf(date.substring(6, 8)), 0, 0, 0);
            // This local list shadows the field, so the request's own scheduleList is left
            // untouched.
            List<VedioScheduleInfo> scheduleList = new ArrayList<>();
            // 48 slots of 30 minutes cover 24 hours: the first runs from 00:00 to 00:30 and the
            // last from 23:30 to the next midnight.
            for (int i = 0; i < 48; i++) {
                Date start = calendar.getTime();
                calendar.add(Calendar.MINUTE, 30);
                VedioScheduleInfo info = buildFailDisplayScheduInfo(start, calendar.getTime());
                scheduleList.add(info);
            }
            NONET_CACHE.put(key, scheduleList);
        }
        return NONET_CACHE.get(key);
    }

    public String getDate() {
        return date;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public VedioDetailInfo getInfo() {
        return vedioInfo;
    }

    public List<VedioScheduleInfo> getScheduleList() {
        return scheduleList;
    }

    public VedioDetailInfo getVedioInfo() {
        return vedioInfo;
    }

    @Override
    @Deprecated
    public void onFailure(Throwable t) {
        // Fills NONET_CACHE before the base class handles the failure, so the placeholder day is
        // already cached by then.
        createFailSchedules();
        super.onFailure(t);
    }

    @Override
    public void onSuccess(JSONObject data) {
        // A non-zero ResultCode is reported as a PlayException built from 651 and the server code,
        // and nothing else is parsed.
        int code = data.getIntValue("ResultCode");
        if (code != 0) {
            PlayException error = PlayException.createException(651, getErrorHeader(), code);
            getCallback().failure(this, error);
            return;
        }
        Calendar calendar = Calendar.getInstance();
        JSONObject channel = data.getJSONObject("Channel");
        // Replaces vedioInfo with the channel built from the response, dropping any object given
        // to the constructor. A null result skips everything below and ends in the failure
        // callback.
        vedioInfo = VedioDetailRetrofitRequest.buildLiveInfo(channel);
        if (vedioInfo != null) {
            vedioInfo.setGroup(group);
            JSONArray programArray = data.getJSONArray("ScheduleList");
            // The previous entries are cleared only when the response holds at least one entry. An
            // absent or empty ScheduleList keeps whatever scheduleList already held.
            if (programArray != null && programArray.size() > 0) {
                scheduleList.clear();
                for (int i = 0; i < programArray.size(); i++) {
                    JSONObject json = programArray.getJSONObject(i);
                    VedioScheduleInfo program = new VedioScheduleInfo();
                    program.setId(StringUtils.nullIfLiteralNull(json.getString("ScheduleID")));
                    program.setType(ProgramKind.SCHEDULE);
                    program.setName(StringUtils.nullIfLiteralNull(json.getString("Name")));
                    program.setStartTimestamp(json.getIntValue("StartTimestamp"));
                    program.setEndTimestamp(json.getIntValue("EndTimestamp"));
                    program.setDisp(json.getIntValue("DispFlag") == 1);
                    program.setUse(json.getIntValue("Status") == 1);
                    program.setWatermarkUrl(StringUtils.nullIfLiteralNull(json.getString("WatermarkURI")));
                    program.setWatermarkPos(json.getIntValue("WatermarkPos"));
                    // Server codes 1 to 4 map to VOD, LIVE, PLAY_BACK and AD; any other value
                    // becomes PlayType.NULL.
                    switch (json.getIntValue("ScheduleType")) {
                        case 1:
                            program.setScheduleType(PlayType.VOD);
                            break;
                        case 2:
                            program.setScheduleType(PlayType.LIVE);
                            break;
                        case 3:
                            program.setScheduleType(PlayType.PLAY_BACK);
                            break;
                        case 4:
                            program.setScheduleType(PlayType.AD);
                            break;
                        default:
                            program.setScheduleType(PlayType.NULL);
                            break;
                    }
                    try {
                        String splitDate = json.getString("StartDate");
                        String sTime = json.getString("StartTime");
                        // StartDate and StartTime are concatenated and parsed together. If parsing
                        // fails, the entry is skipped.
                        Date start = DateFormats.compactDateTimeFormat().parse(splitDate + sTime);
                        program.setStartTime(start);
                        calendar.setTime(program.getStartTime());
                        // The end Date is the start Date plus the timestamp difference in seconds.
                        // For example, a start of 20:00 with timestamps 1800 apart gives an end of
                        // 20:30.
                        calendar.add(Calendar.SECOND, program.getEndTimestamp() - program.getStartTimestamp());
                        program.setEndTime(calendar.getTime());
                    } catch (ParseException ignore) {
                        continue;
                    }
                    program.setSubtitle(SubtitleInfo.createFromJson(json.getJSONArray("SubTitleDetail")));
                    program.setParent(vedioInfo);
                    scheduleList.add(program);
                }
            }
            // Trimming and gap filling run only for an eight-character date; otherwise the parsed
            // entries stay as they are.
            if (!StringUtils.isBlank(date) && date.length() == 8) {
                // end is 23:59:59 and start is 00:00:00 of the requested day, both in local time.
                calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 23, 59, 59);
                Date end = calendar.getTime();
                calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 0, 0, 0);
                Date start = calendar.getTime();

                if (scheduleList != null && !scheduleList.isEmpty()) {
                    // Each entry is judged by its start and end against the day's bounds. An entry
                    // that starts inside the day but ends after it matches no branch and is kept
                    // unchanged.
                    for (int i = 0; i < scheduleList.size(); i++) {
                        VedioScheduleInfo schedule = scheduleList.get(i);
                        // Entries that start before the day but end inside it are kept. After a
                        // removal the index is decremented, so the entry shifted into this slot is
                        // not skipped.
                        if (schedule.getStartTime().before(start)) {
                            // 当天开始前已结束的节目移除
                            if (schedule.getEndTime().before(start)) {
                                scheduleList.remove(i--);
                            }
                        } else if (!schedule.getEndTime().after(end)) {
                            // 当天内的节目，用相邻节目的开始时间修正结束时间
                            if (i > 0 && i < scheduleList.size() - 1) {
                                VedioScheduleInfo befor = scheduleList.get(i - 1);
                                VedioScheduleInfo after = scheduleList.get(i + 1);
                                befor.setEndTimestamp(schedule.getStartTimestamp());
                                schedule.setEndTimestamp(after.getStartTimestamp());
                            }
                        } else if (schedule.getStartTime().after(end)) {
                            // 当天结束后才开始的节目移除
                            scheduleList.remove(i--);
                        }
                    }
                }
                // Placeholder gaps are added only for live channels. With an empty list both
                // bounds stay at midnight, so the trailing loop alone fills the whole day.
                if (ProgramKind.LIVE == vedioInfo.getType()) {
                    Date scheduleStart = start;
                    Date scheduleEnd = scheduleStart;
                    if (scheduleList != null && !scheduleList.isEmpty()) {
                        scheduleStart = scheduleList.get(0).getStartTime();
                        scheduleEnd = scheduleList.get(scheduleList.size() - 1).getEndTime();
                    }
                    // 节目单前后的空档按30分钟补齐
                    if (scheduleStart.after(start)) {
                        // Steps 30 minutes from midnight and clamps the last step to the first
                        // programme's start. For example, a first start of 06:10 gives 00:00–00:30
                        // up to 05:30–06:00, then 06:00–06:10. The loop ends only when start
                        // equals scheduleStart exactly.
                        while (start.getTime() != scheduleStart.getTime()) {
                            calendar.setTime(start);
                            calendar.add(Calendar.MINUTE, 30);
                            Date end2 = calendar.getTime();
                            if (end2.after(scheduleStart))
                                end2 = scheduleStart;
                            buildScheduInfo(start, end2);
                            start = end2;
                        }
                    }
                    if (scheduleEnd.before(end)) {
                        // Steps the same way from the last programme's end and clamps the final
                        // slot to 23:59:59. For example, a last end of 22:45 gives 22:45–23:15,
                        // 23:15–23:45 and 23:45–23:59:59.
                        while (scheduleEnd.getTime() != end.getTime()) {
                            calendar.setTime(scheduleEnd);
                            calendar.add(Calendar.MINUTE, 30);
                            Date start2 = calendar.getTime();
                            if (start2.after(end))
                                start2 = end;
                            buildScheduInfo(scheduleEnd, start2);
                            scheduleEnd = start2;
                        }
                    }
                    // Orders by ascending start timestamp, so placeholders appended at the end
                    // take their place before or after the server entries.
                    Collections.sort(scheduleList, new Comparator<VedioScheduleInfo>() {
                        @Override
                        public int compare(VedioScheduleInfo lhs, VedioScheduleInfo rhs) {
                            return lhs.getStartTimestamp() - rhs.getStartTimestamp();
                        }
                    });
                }
            }

            // The server time is applied only when it is positive and the offline state is ONLINE.
            // The offset is then reset only if its magnitude exceeds 315360000, or if the server
            // clock is more than five minutes ahead of the device clock in seconds.
            int serverTime = data.getIntValue("ServerTime");
            if (serverTime > 0) {
                if (LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
                    if (Math.abs(ServerTime.getOffset()) > 315360000L || serverTime > System.currentTimeMillis() / 1000 + 5 * 60) {
                        ServerTime.setOffset(serverTime);
                    }
                }
            }

            getCallback().success(this);
        } else {
            // Reached only when no channel could be built from the response; any parsed schedule
            // is not reported.
            getCallback().failure(this, new RuntimeException("vedio info is error"));
        }
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
    }

    @Override
    public Map<String, String> setParm() {
        // Adds the channel id; date is omitted from the query when it is blank.
        Map<String, String> options = super.setParm();
        options.put("id", id);
        if (!StringUtils.isBlank(date))
            options.put("date", date);
        return options;
    }

    /**
     * Replaces the list object. Later onSuccess calls clear and fill this same object.
     */
    public void setScheduleList(List<VedioScheduleInfo> scheduleList) {
        this.scheduleList = scheduleList;
    }

    @Override
    public void onFailure(Throwable t, String msg) {
        // Routes the two-argument failure to onFailure(Throwable), so it also builds the
        // placeholder cache.
        onFailure(t);
    }

    @Override
    public String setPath() {
        return "Schedule";
    }

}
