/*
 * Requests one day's programme schedule for a channel id and turns the JSON reply into
 * VedioScheduleInfo entries. onSuccess parses the channel with VedioDetailRequest.buildLiveInfo
 * and builds entries from ScheduleList. It then drops entries lying wholly outside the yyyyMMdd
 * day and, for live channels, pads the uncovered start and end of the day with 30-minute
 * placeholder entries before sorting by start timestamp. It may also reset ServerTime's offset
 * from the reply. On request failure, a 48-slot placeholder day is built, or reused, from a static
 * cache that all instances share, keyed by ScheduleDAO.key(id, date).
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.error.PlayException;
import app.itv.core.types.PlayType;
import app.itv.core.types.ProgramKind;
import app.time.DateFormats;
import app.time.ServerTime;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleRequest extends AbsEpgRequest {

    /**
     * Shared by every instance and filled at most once per key by createFailSchedules; later calls
     * with the same key get back the same list object.
     */
    private static Map<String, List<VedioScheduleInfo>> NONET_CACHE = Collections.synchronizedMap(new HashMap<String, List<VedioScheduleInfo>>());

    private String id = null;

    private GroupInfo group = null;

    private String date = null;

    private VedioDetailInfo vedioInfo = null;

    /**
     * Filled by onSuccess and read through getScheduleList. It is cleared only when the reply
     * carries a non-empty ScheduleList, so otherwise earlier contents, including a list given to
     * setScheduleList, are kept.
     */
    private List<VedioScheduleInfo> scheduleList = new ArrayList<>();

    /**
     * info must not be null because its group is read here. id is refused with
     * NullPointerException when StringUtils.isBlank(id) holds. date must be yyyyMMdd, since onSuccess cuts it at
     * 4, 6 and 8 without checking.
     */
    public ScheduleRequest(VedioBaseInfo info, String id, String date) {
        if (StringUtils.isBlank(id))
            throw new NullPointerException();
        // A plain VedioBaseInfo leaves vedioInfo null; onSuccess replaces it with the parsed
        // channel either way.
        if (info instanceof VedioDetailInfo) {
            vedioInfo = (VedioDetailInfo) info;
        }
        this.id = id;
        this.group = info.getGroup();
        this.date = date;
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        parm.put("id", id);
        // A blank date is left out of the query.
        if (!StringUtils.isBlank(date)) {
            parm.put("date", date);
        }
        return parm;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public VedioDetailInfo getVedioInfo() {
        return vedioInfo;
    }

    /**
     * The given list becomes the one that onSuccess clears, appends to and, for live channels,
     * sorts.
     */
    public void setScheduleList(List<VedioScheduleInfo> sList) {
        this.scheduleList = sList;
    }

    /**
     * Returns the same field as getVedioInfo.
     */
    public VedioDetailInfo getInfo() {
        return vedioInfo;
    }

    public List<VedioScheduleInfo> getScheduleList() {
        return scheduleList;
    }

    /**
     * 日期格式应该为“yyyyMMdd”
     */
    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
    }

    @Override
    public void onSuccess(JSONObject data) {
        // A nonzero ResultCode ends here with a 651 PlayException, before anything is parsed.
        int code = data.optInt("ResultCode");
        if (code != 0) {
            PlayException exception = PlayException.createException(651, getErrorHeader(), code);
            getCallback().failure(this, exception);
            return;
        }
        Calendar calendar = Calendar.getInstance();

        // A null result skips all parsing and ends in the failure callback at the bottom of the
        // method.
        vedioInfo = VedioDetailRequest.buildLiveInfo(data.optJSONObject("Channel"));

        if (vedioInfo != null) {
            vedioInfo.setGroup(group);
            JSONArray array = data.optJSONArray("ScheduleList");
            if (array != null && array.length() > 0) {
                scheduleList.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.optJSONObject(i);
                    VedioScheduleInfo scheduleInfo = new VedioScheduleInfo();
                    scheduleInfo.setId(StringUtils.nullIfLiteralNull(jo.optString("ScheduleID")));

                    scheduleInfo.setType(ProgramKind.SCHEDULE);

                    scheduleInfo.setName(StringUtils.nullIfLiteralNull(jo.optString("Name")));

                    // Timestamps are whole seconds read as int; a missing field gives 0.
                    scheduleInfo.setStartTimestamp(jo.optInt("StartTimestamp"));

                    scheduleInfo.setEndTimestamp(jo.optInt("EndTimestamp"));

                    // Only the value 1 counts as true, both here and for Status.
                    scheduleInfo.setDisp(jo.optInt("DispFlag") == 1);

                    scheduleInfo.setUse(jo.optInt("Status") == 1);

                    scheduleInfo.setWatermarkUrl(StringUtils.nullIfLiteralNull(jo.optString("WatermarkURI")));

                    scheduleInfo.setWatermarkPos(jo.optInt("WatermarkPos"));
                    // ScheduleType values other than 1 to 4 map to PlayType.NULL rather than
                    // failing.
                    switch (jo.optInt("ScheduleType")) {
                        case 1:
                            scheduleInfo.setScheduleType(PlayType.VOD);
                            break;
                        case 2:
                            scheduleInfo.setScheduleType(PlayType.LIVE);
                            break;
                        case 3:
                            scheduleInfo.setScheduleType(PlayType.PLAY_BACK);
                            break;
                        case 4:
                            scheduleInfo.setScheduleType(PlayType.AD);
                            break;
                        default:
                            scheduleInfo.setScheduleType(PlayType.NULL);
                    }
                    // End time is start plus the timestamp difference: start 20:00 with timestamps
                    // 1800 apart gives 20:30. An entry whose start fails to parse is not added.
                    try {
                        String scheduleDate = jo.optString("StartDate") + jo.optString("StartTime");
                        scheduleInfo.setStartTime(DateFormats.compactDateTimeFormat().parse(scheduleDate));
                        calendar.setTime(scheduleInfo.getStartTime());
                        calendar.add(Calendar.SECOND, scheduleInfo.getEndTimestamp() - scheduleInfo.getStartTimestamp());
                        scheduleInfo.setEndTime(calendar.getTime());
                    } catch (ParseException e) {
                        // 解析异常 暂时不处理
                        continue;
                    }
                    // Only entries whose start parsed reach this point, so every added entry has
                    // both its start and end Date set.
                    scheduleInfo.setSubtitle(SubtitleInfo.createFromJson(jo.optJSONArray("SubTitleDetail")));
                    scheduleInfo.setParent(vedioInfo);
                    scheduleList.add(scheduleInfo);
                }
            }
            // 初始化start time into Calendar
            calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 23, 59, 59);
            Date dateEnd = calendar.getTime();
            calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 0, 0, 0);
            Date dateStart = calendar.getTime();
            if (scheduleList != null && !scheduleList.isEmpty()) {
                // clearn Error schedule info
                for (int i = 0; i < scheduleList.size(); i++) {
                    VedioScheduleInfo info = scheduleList.get(i);
                    if (info.getStartTime().before(dateStart)) {
                        if (info.getEndTime().before(dateStart)) {
                            // clean remove item
                            scheduleList.remove(i);
                            i--;
                        }
                    } else {
                        if (info.getEndTime().after(dateEnd)) {
                            if (info.getStartTime().after(dateEnd)) {
                                scheduleList.remove(i);
                                i--;
                            }
                        } else {
                            // For an entry wholly inside the window with a neighbour on each side,
                            // the previous entry's end timestamp becomes this entry's start, and
                            // this entry's end timestamp becomes the next entry's start. The Date
                            // end times are left unchanged. Example: starts of 1000, 3000 and 5000
                            // give a previous end of 3000 and this end of 5000.
                            if (i > 0 && i < scheduleList.size() - 1) {
                                VedioScheduleInfo infoBefter = scheduleList.get(i - 1);
                                VedioScheduleInfo infoAfter = scheduleList.get(i + 1);
                                infoBefter.setEndTimestamp(info.getStartTimestamp());
                                info.setEndTimestamp(infoAfter.getStartTimestamp());
                            }
                        }
                    }
                }
            }
            // fill schedule info
            if (ProgramKind.LIVE == vedioInfo.getType()) {
                Date currentDateStart = dateStart;
                Date currentDateEnd = dateStart;
                // With no entries, both markers stay at midnight, so only the trailing loop runs;
                // it fills the whole day with 48 pieces, the last running from 23:30 to 23:59:59.
                if (scheduleList != null && !scheduleList.isEmpty()) {
                    currentDateStart = scheduleList.get(0).getStartTime();
                    currentDateEnd = scheduleList.get(scheduleList.size() - 1).getEndTime();
                }
                if (currentDateStart.after(dateStart)) {
                    // The loop stops only on an exact millisecond match, which the clamp to
                    // currentDateStart produces on the final step.
                    while (dateStart.getTime() != currentDateStart.getTime()) {
                        calendar.setTime(dateStart);
                        calendar.add(Calendar.MINUTE, 30);
                        Date nextDate = calendar.getTime();
                        if (nextDate.after(currentDateStart)) {
                            nextDate = currentDateStart;
                        }
                        buildScheduInfo(dateStart, nextDate);
                        dateStart = nextDate;
                    }
                }
                if (currentDateEnd.before(dateEnd)) {
                    while (currentDateEnd.getTime() != dateEnd.getTime()) {
                        calendar.setTime(currentDateEnd);
                        calendar.add(Calendar.MINUTE, 30);
                        Date nextDate = calendar.getTime();
                        if (nextDate.after(dateEnd)) {
                            nextDate = dateEnd;
                        }
                        buildScheduInfo(currentDateEnd, nextDate);
                        currentDateEnd = nextDate;
                    }
                }
                // Placeholders were appended at the end of the list, so sorting ascending by start
                // timestamp moves them into place.
                Collections.sort(scheduleList, new Comparator<VedioScheduleInfo>() {
                    @Override
                    public int compare(VedioScheduleInfo lhs, VedioScheduleInfo rhs) {
                        return lhs.getStartTimestamp() - rhs.getStartTimestamp();
                    }
                });
            }
            /**
             * 检验服务器与客户端时间差,并取服务器时间，中间允许300秒误差
             */
            int serverTime = data.optInt("ServerTime", -1);

            // Server time is applied only when it is positive, the state is online, and either
            // Math.abs(ServerTime.getOffset()) exceeds 315360000 or the server is more than 300 seconds ahead. A
            // server behind the device fails the second test.
            if (serverTime > 0 && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE && (Math.abs(ServerTime.getOffset()) > 315360000L || serverTime > System.currentTimeMillis() / 1000L + 300L)) {
                ServerTime.setOffset(serverTime);
            }

            getCallback().success(this);
            return;
        }
        getCallback().failure(this, new RuntimeException("vedio info is error"));
    }

    /**
     * Epoch milliseconds divided down to whole seconds and narrowed to int, the same form as the
     * reply's timestamps.
     */
    private int getTimeStamp(Date date) {
        return (int) (date.getTime() / 1000);
    }

    /**
     * Appends a padding entry straight to scheduleList: empty name, LIVE type, marked self-created
     * and displayed, but not usable and without playback.
     */
    private void buildScheduInfo(Date startTime, Date endTime) {
        VedioScheduleInfo addInfo = new VedioScheduleInfo();
        addInfo.setParent(vedioInfo);
        addInfo.setName("");
        addInfo.setScheduleType(PlayType.LIVE);
        addInfo.setStartTime(startTime);
        addInfo.setStartTimestamp(getTimeStamp(startTime));
        addInfo.setEndTime(endTime);
        addInfo.setEndTimestamp(getTimeStamp(endTime));
        addInfo.setOwnCreate(true);
        addInfo.setDisp(true);
        addInfo.setUse(false);
        addInfo.setPlayback(false);
        scheduleList.add(addInfo);
    }

    /**
     * Builds the same kind of entry as buildScheduInfo but returns it instead of adding it, so
     * createFailSchedules can collect it in its own list.
     */
    private VedioScheduleInfo buildFailDisplayScheduInfo(Date startTime, Date endTime) {
        VedioScheduleInfo addInfo = new VedioScheduleInfo();
        addInfo.setParent(vedioInfo);
        addInfo.setName("");
        addInfo.setScheduleType(PlayType.LIVE);
        addInfo.setStartTime(startTime);
        addInfo.setStartTimestamp(getTimeStamp(startTime));
        addInfo.setEndTime(endTime);
        addInfo.setEndTimestamp(getTimeStamp(endTime));
        addInfo.setOwnCreate(true);
        addInfo.setDisp(true);
        addInfo.setUse(false);
        addInfo.setPlayback(false);
        return addInfo;
    }

    @Override
    public void onFailure(Throwable exception, String msg) {
        super.onFailure(exception, msg);
        // The placeholder list goes into NONET_CACHE, not scheduleList; a caller gets it by
        // calling createFailSchedules, which then returns the cached list.
        createFailSchedules();
        getCallback().failure(this, new Throwable("request schedule fail"));
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onFailure(Throwable exception) {
        super.onFailure(exception);
        createFailSchedules();
        getCallback().failure(this, new Throwable("request schedule fail"));
    }

    /**
     * 断网返回一个播放界面显示的节目单列表
     */
    public List<VedioScheduleInfo> createFailSchedules() {
        // Returns null when the key is not cached and date is blank or is not eight characters
        // long.
        String key = ScheduleDAO.key(id, date);
        if (!NONET_CACHE.containsKey(key)) {
            if (!StringUtils.isBlank(date) && date.length() == 8) {
                Calendar c = Calendar.getInstance();
                c.set(Integer.valueOf(date.substring(0, 4)), Integer.valueOf(date.substring(4, 6)) - 1, Integer.valueOf(date.substring(6, 8)), 0, 0, 0);
                // Each of the 48 slots is 30 minutes long, starting from midnight, so the last one
                // runs from 23:30 to the next midnight.
                int pageCount = 48;// 一天60*24/30个30分钟的项
                List<VedioScheduleInfo> list = new ArrayList<VedioScheduleInfo>();
                for (int i = 0; i < pageCount; i++) {
                    Date startTime = c.getTime();
                    c.add(Calendar.MINUTE, 30);
                    Date endTime = c.getTime();
                    list.add(buildFailDisplayScheduInfo(startTime, endTime));
                }
                NONET_CACHE.put(key, list);
            }
        }
        return NONET_CACHE.get(key);
    }

    @Override
    public String setPath() {
        return "Schedule";
    }
}
