/*
 * Caches live-channel program schedules in a local SQLite file and answers lookups for a whole day
 * or for a program some steps before or after another. Each stored channel-day is one BATCH row
 * plus its SCHEDULE rows. The static init, instance, release and clear methods manage the one
 * shared instance and empty the cache whenever it is set up or released. On a cache miss, both
 * loadSchedule methods fetch the day through requestSchedule. Its completeResponse replaces that
 * channel-day, cleans the list with rectifySchedule, fills gaps with generated half-hour slots and
 * stores the rows under ascending seq numbers before the query runs again. Callbacks get start,
 * then loading on a miss, then success or failure, then end, and checkTimeout refetches stale
 * batches at most once per 20 seconds.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.adverts.net.StringUtils;
import app.time.DateFormats;
import app.time.ServerTime;
import app.error.PlayException;
import app.itv.core.types.PlayType;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest.RequestCallback;
import cn.drarito.framework.vedio.api.v3.request.epg.ScheduleRetrofitRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * <p>节目单缓存数据库</p>
 *
 */
public class ScheduleDatabase extends SQLiteOpenHelper {
    
    /** 节目单文件名 */
    public static String FILE_NAME = null;
    
    /** 自制节目单时长半小时 */
    public static final int OWN_SCHEDULE_LENTH = 30*60;

    /**
     * <p>创建实例启动初始化</p>
     */
    public static void init(Context context) {
        // Every other method reaches the database through the static instance, so init must run
        // before instance() or either loadSchedule; a null context fails here at once.
        if (context == null) {
            throw new NullPointerException("ScheduleDatabase.init Context is null");
        }
        
        // The cache file lives in the app cache directory, and its path is kept in FILE_NAME.
        String cacheDir = context.getCacheDir().getAbsolutePath();
        FILE_NAME = cacheDir + File.separator + "schedule.cache";
        // Any earlier instance is emptied and closed first, so repeated init calls leave a single
        // open helper.
        ScheduleDatabase.release();
        
        // The tables are built by onCreate the first time the helper opens the file, which happens
        // at the clear call below.
        instance = new ScheduleDatabase(context, FILE_NAME);
        
        // 启动时清空缓存数据
        ScheduleDatabase.clear();
    }
    
    /**
     * <p>获取缓存数据库对象</p>
     */
    public static ScheduleDatabase instance() {
        // Callers get an IllegalStateException instead of null when init has not run or release
        // has cleared the field.
        if (instance == null) {
            throw new IllegalStateException("ScheduleDatabase can not init");
        }
        return instance;
    }
    
    /**
     * <p>回收资源</p>
     */
    public static void release() {
        if (instance != null) {
            // Rows are deleted before closing, so a released cache leaves no schedule data in the
            // file.
            ScheduleDatabase.clear();
            instance.close();
            instance = null;
        }
    }
    
    /**
     * <p>清空整个节目单数据</p>
     */
    public static void clear() {
        // Does nothing before init or after release; otherwise both tables are emptied in one
        // transaction.
        if (instance != null) {
            instance.deleteAll();
        }
    }
    
    /**
     * <p>清空指定频道的节目单数据</p>
     */
    public static void clear(String channelId) {
        if (instance != null) {
            // A null date makes delete remove every batch of the channel, whatever its day; a
            // blank channel id makes delete throw NullPointerException, since that check sits
            // outside its try.
            instance.delete(channelId, null);
        }
    }
    
    /**
     * <p>获取指定频道节目单回调</p>
     */
    public void loadSchedule(
            ICallback callback,
            VedioDetailInfo channel,
            Date date,
            int addDate,
            ScheduleFilter type) {
        // Only live channels with a non-blank id are accepted; a missing or non-LIVE type also
        // ends in a NullPointerException at the check below.
        if (channel == null || StringUtils.isBlank(channel.getId())) {
            throw new NullPointerException("Channel is null");
        }
        // Null arguments get defaults: a callback that ignores events, the current server date and
        // the unfiltered ALL view.
        if (callback == null) {
            callback = ICallback.EMPTY;
        }
        if (date == null) {
            date = ServerTime.getDate();
        }
        if (type == null) {
            type = ScheduleFilter.ALL;
        }
        
        if (channel.getType() == null || channel.getType().resolveCategory() != ProgramKind.LIVE) {
            throw new NullPointerException("VedioType is error");
        }
        
        // The key joins the method name, channel id, formatted date, day offset and filter with
        // "|", so calls for the same channel, day, offset and filter produce the same key.
        StringBuffer key = new StringBuffer();
        key.append("loadSchedule").append("|");
        key.append(channel.getId()).append("|");
        key.append(DateFormats.compactDateFormat().format(date)).append("|");
        key.append(addDate).append("|");
        key.append(type);
        
        // callbackMarge.marge receives the key and the callback; when it returns null the call
        // ends here without any callback event, otherwise the returned callback receives every
        // later event.
        callback = callbackMarge.marge(key.toString(), callback);
        if (callback == null) {
            return;
        }
        
        final String channelId = channel.getId();
        
        callback.start();
        
        // The cache is read for the day that addDate shifts from date; queryScheduleForDay returns
        // null if its query throws.
        List<VedioScheduleInfo> scheduleList = queryScheduleForDay(channelId, date, addDate, type);
        
        // Cached rows count as a hit only when they cover the whole local day: for a day running
        // from S to S+86399, a first program starting at S-600 and a last ending at S+86399 pass,
        // while a last end of S+80000 forces a network fetch.
        if (scheduleList != null && !scheduleList.isEmpty()) {
            int start = scheduleList.get(0).getStartTimestamp();
            int end = scheduleList.get(scheduleList.size()-1).getEndTimestamp();
            int[] timestamp = getDayTimestamp(date, addDate);
            if (start <= timestamp[0] && end >= timestamp[1]) {
                callback.success(scheduleList);
                callback.end();
                return;
            }
        }
        
        // The request is for one concrete day, so the offset is folded into the date here. The
        // RequestParm therefore carries the shifted date and offset 0, and the re-query after
        // success reads the same day the cache check read.
        if (addDate != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, addDate);
            date = cal.getTime();
        }
        
        // loading is signalled only on the network path; a cache hit goes straight from start to
        // success and end.
        callback.loading();
        
        final RequestParm parm = new RequestParm(callback, channelId, null, date, 0, type);
        requestSchedule(new IRequest.RequestCallback.AbsParmCallback<RequestParm>(parm) {

            @Override
            public void failure(IRequest request, Throwable e) {
                // Request failures pass straight to the caller's callback, still followed by end.
                getParm().callback.failure(e);
                getParm().callback.end();
            }

            @Override
            public void success(IRequest request) {
                // By now completeResponse has replaced the channel-day in the database, so the
                // result is read back from the cache with the same filtering and gap filling a
                // later cache hit would give.
                final RequestParm _parm = getParm();
                List<VedioScheduleInfo> scheduleList = queryScheduleForDay(_parm.channelId, _parm.date, _parm.offset, _parm.filter);
                
                _parm.callback.success(scheduleList);
                _parm.callback.end();
            }
        }, channel, channelId, date);
    }
    
    /**
     * <p>获取指定节目单偏移节目回调</p>
     */
    public void loadSchedule(
            ICallback callback,
            VedioScheduleInfo schedule,
            int addDate,
            ScheduleFilter type) {
        // This variant steps addDate programs forward or back from an existing program; the
        // channel comes from that program's parent.
        if (schedule == null) {
            throw new NullPointerException("Schedule is null");
        }
        VedioBaseInfo channel = schedule.getParent();
        if (channel == null || StringUtils.isBlank(channel.getId())) {
            throw new NullPointerException("Channel is null");
        }
        if (callback == null) {
            callback = ICallback.EMPTY;
        }
        if (type == null) {
            type = ScheduleFilter.ALL;
        }
        
        // Only the program id, offset and filter form this key; channel and date are not part of
        // it.
        StringBuffer key = new StringBuffer();
        key.append("loadSchedule").append("|");
        key.append(schedule.getId()).append("|");
        key.append(addDate).append("|");
        key.append(type);
        
        callback = callbackMarge.marge(key.toString(), callback);
        if (callback == null) {
            return;
        }
        
        callback.start();
        
        final String channelId = channel.getId();
        
        // querySchedule returns the anchor itself for offset 0 when it passes the filter,
        // otherwise it walks seq order in the cache; null means the target row is not cached.
        VedioScheduleInfo queryValue = querySchedule(channelId, schedule, addDate, type);
        if (queryValue != null) {
            callback.success(queryValue);
            callback.end();
        } else {
            
            Calendar cal = Calendar.getInstance();
            // On a cache miss, the request is for the day before the anchor program's start when
            // addDate is negative, and for the day after it otherwise.
            cal.setTime(schedule.getStartTime());
            cal.add(Calendar.DAY_OF_MONTH, addDate < 0 ? -1 : 1);
            Date date = cal.getTime();
            
            callback.loading();
            
            // The date stays null and the offset is kept, because the answer is found by seq from
            // the anchor rather than by day; stored days get seq values that rise from day to day,
            // so a walk from the anchor can cross into the newly fetched day.
            final RequestParm parm = new RequestParm(callback, channelId, schedule, null, addDate, type);
            requestSchedule(new IRequest.RequestCallback.AbsParmCallback<RequestParm>(parm) {

                @Override
                public void failure(IRequest request, Throwable e) {
                    getParm().callback.failure(e);
                    getParm().callback.end();
                }

                @Override
                public void success(IRequest request) {
                    final RequestParm _parm = getParm();
                    // The re-query may still return null, for example when the offset reaches past
                    // the rows now cached; success is then called with null.
                    VedioScheduleInfo scheduleValue = querySchedule(_parm.channelId, _parm.schedule, _parm.offset, _parm.filter);
                    
                    _parm.callback.success(scheduleValue);
                    _parm.callback.end();
                }
            }, schedule, channelId, date);
        }
    }
    
    /**
     * <p>执行网络请求</p>
     */
    private void requestSchedule(RequestCallback callback, VedioBaseInfo channel, String channelId, Date date) {
        // Every network fetch passes here, so each one gives checkTimeout a chance to refresh
        // stale batches.
        if (callback == null) {
            callback = RequestCallback.EMPTY;
        }
        // 定时检查过期数据
        checkTimeout();
        
        // 发送请求
        final String batchDate = DateFormats.compactDateFormat().format(date);
        // The request carries the channel, its id and the day as formatted text; completeResponse
        // parses that text back into a date.
        final ScheduleRetrofitRequest request = new ScheduleRetrofitRequest(channel, channelId, batchDate);
        request.request(new RequestCallback.AbsParmCallback<RequestCallback>(callback) {

            @Override
            public void failure(IRequest request, Throwable e) {
                getParm().failure(request, e);
            }

            @Override
            public void success(IRequest request) {
                // completeResponse stores the rows before it tells the wrapped callback of
                // success, so the caller's re-query sees the new data.
                completeResponse((ScheduleRetrofitRequest)request, getParm());
            }
        });
    }
    
    /**
     * <p>响应处理查询数据</p>
     */
    private void completeResponse(ScheduleRetrofitRequest request, RequestCallback callback) {
        // Serves both caller-triggered fetches and background refreshes from checkTimeout, which
        // pass a null callback.
        if (request == null)
            return;

        if (callback == null)
            callback = RequestCallback.EMPTY;

        List<VedioScheduleInfo> datas = request.getScheduleList();
        VedioDetailInfo _channel = request.getVedioInfo();
        Date date = null;
        try {
            // An unparsable day leaves date null and is reported as a failure below rather than
            // thrown.
            date = DateFormats.compactDateFormat().parse(request.getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a day or channel id nothing can be stored, so the request's list is cleared and
        // the callback receives a PlayException.
        if (date == null || _channel == null || StringUtils.isBlank(_channel.getId())) {
            request.setScheduleList(null);
            callback.failure(request, PlayException.createException(651, 2, 3));
            return;
        }

        // The old batch for this channel and day is removed before rectifySchedule runs. Otherwise
        // rows from the replaced batch that cross midnight could turn up in the neighbouring-day
        // lists rectifySchedule reads from the same table.
        delete(_channel.getId(), date);
        datas = rectifySchedule(_channel, date, datas);

        // Each store gets a fresh random batch id that ties the SCHEDULE rows to this BATCH row so
        // delete can drop them together; createTime records the server time that checkTimeout
        // later compares against.
        Batch batch = new Batch();
        batch.id = UUID.randomUUID().toString();
        batch.channel_id = _channel.getId();
        batch.date = DateFormats.compactDateFormat().format(date);
        batch.createTime = DateFormats.dashDateTimeFormat().format(ServerTime.getDate());
        insertSchedule(batch, datas);

        // The request's list is swapped for the cleaned list that was stored, so callers reading
        // it see the same rows as the cache.
        request.setScheduleList(datas);
        callback.success(request);
    }

    // ---------------- 节目单查询 ---------------- //

    /**
     * <p>查询指定频道节目单数据</p>
     */
    private List<VedioScheduleInfo> queryScheduleForDay(
            String channelId,
            Date date,
            int addDate, 
            ScheduleFilter type) {
        // A blank channel gives an empty list, a null date means now and a null filter means ALL.
        if (StringUtils.isBlank(channelId)) {
            return Collections.emptyList();
        }
        if (date == null) {
            date = ServerTime.now();
        }
        if (type == null) {
            type = ScheduleFilter.ALL;
        }
        
        // list stays null if anything in the try throws, and callers check for that.
        List<VedioScheduleInfo> list = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            StringBuffer sqlSB = new StringBuffer();
            // Each filter adds conditions on the flag columns; ALL adds none, so it is the only
            // view that includes generated slots, whose is_own is 1.
            sqlSB.append("SELECT * FROM SCHEDULE WHERE channel_id = ? ").append(" ");
            
            if (ScheduleFilter.PLAY == type) {
                sqlSB.append("AND is_own != 1 ").append(" ");
                
            } else if (ScheduleFilter.SHOW == type) {
                sqlSB.append("AND is_disp = 1 AND is_own != 1 ").append(" ");
                
            } else if (ScheduleFilter.PLAYBACK == type) {
                sqlSB.append("AND is_disp = 1 AND is_use = 1 AND is_own != 1 ").append(" ");
            }
            
            // A row belongs to the day when its start or its end lies inside the day's range, so
            // programs crossing midnight appear in both days; ordering by seq follows start time
            // within a stored batch.
            sqlSB.append("AND ((start_timestamp >= ? AND start_timestamp <= ?) ").append(" ");
            sqlSB.append("OR (end_timestamp >= ? AND end_timestamp <= ?)) ").append(" ");
            sqlSB.append("ORDER BY seq ASC ").append(" ");
            
            // The range is bound twice because the start and end conditions each take both bounds.
            String[] params = new String[5];
            params[0] = String.valueOf(channelId);
            int[] timestamp = getDayTimestamp(date, addDate);
            params[1] = String.valueOf(timestamp[0]);
            params[2] = String.valueOf(timestamp[1]);
            params[3] = String.valueOf(timestamp[0]);
            params[4] = String.valueOf(timestamp[1]);
            
            db = getReadableDatabase();
            cursor = db.rawQuery(sqlSB.toString(), params);
            list = buildInfo(cursor);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // Each query closes the database when it finishes, and the next call reopens it
                // through the helper.
                db.close();
            }
        }
        
        return list;
    }
    
    /**
     * <p>查询单个节目单数据</p>
     */
    private VedioScheduleInfo querySchedule(
            String channelId,
            VedioScheduleInfo schedule,
            int addDate,
            ScheduleFilter type) {
        // A blank channel gives null, and a null filter means ALL.
        if (StringUtils.isBlank(channelId)) {
            return null;
        }
        if (type == null) {
            type = ScheduleFilter.ALL;
        }

        // For offset 0 the anchor itself is the answer when it passes the filter, without a
        // database read; when it fails the filter, the search falls through to the seq walk below.
        if (schedule != null && addDate == 0) {
            if (ScheduleFilter.ALL == type) {
                return schedule;
                
            } else if (ScheduleFilter.PLAY == type) {
                if (!schedule.isOwnCreate()) {
                    return schedule;
                }
                
            } else if (ScheduleFilter.SHOW == type) {
                if (schedule.isDisp() && !schedule.isOwnCreate()) {
                    return schedule;
                }
                
            } else if (ScheduleFilter.PLAYBACK == type) {
                if (schedule.isDisp() && schedule.isUse() && !schedule.isOwnCreate()) {
                    return schedule;
                }
            }
        }

        // A negative seq means the anchor is not cached or, with a null schedule, no cached row
        // covers the current server time.
        int seq = queryScheduleSeq(channelId, schedule);
        if (seq < 0) {
            return null;
        }

        return queryScheduleByIndex(channelId, seq, addDate, type);
    }
    
    /**
     * <p>查询节目单偏移数据</p>
     */
    private VedioScheduleInfo queryScheduleByIndex(String channelId, int seq, int addIndex, ScheduleFilter type) {
        VedioScheduleInfo result = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM SCHEDULE WHERE channel_id = ? ").append(" ");
            
            if (ScheduleFilter.PLAY == type) {
                sql.append("AND is_own != 1 ").append(" ");
                
            } else if (ScheduleFilter.SHOW == type) {
                sql.append("AND is_disp = 1 AND is_own != 1 ").append(" ");
                
            } else if (ScheduleFilter.PLAYBACK == type) {
                sql.append("AND is_disp = 1 AND is_use = 1 AND is_own != 1 ").append(" ");
            }
            
            // With addIndex 2, anchor seq 100 and rows 100, 101, 102 passing the filter, the
            // ascending list from 100 skips two rows and returns 102; addIndex -1 reads the
            // descending list and returns 99. An anchor that fails the filter is absent from the
            // list, so each step then lands one row further away.
            if (addIndex > 0) {
                sql.append("AND seq >= ? ORDER BY seq ASC ").append(" ");
            } else {
                sql.append("AND seq <= ? ORDER BY seq DESC ").append(" ");
            }
            sql.append("LIMIT 1 OFFSET ? ").append(" ");

            String[] params = null;
            // Math.abs turns the signed step into an OFFSET count, since the direction is already
            // set by the comparison and sort order.
            params = new String[] { channelId, String.valueOf(seq), String.valueOf(Math.abs(addIndex)) };

            db = getReadableDatabase();
            cursor = db.rawQuery(sql.toString(), params);

            List<VedioScheduleInfo> list = buildInfo(cursor);
            // No row at that distance gives null.
            if (list != null && list.size() > 0) {
                result = list.get(0);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }
    
    /**
     * <p>查询节目单序号</p>
     */
    private int queryScheduleSeq(String channelId, VedioScheduleInfo schedule) {
        // -1 remains when no row matches or the query fails.
        int result = -1;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT seq FROM SCHEDULE WHERE ").append(" ");

            String[] params = null;
            // A null schedule means the program on air now: the row whose range contains the
            // current server second, lowest seq first if several match.
            if (schedule == null) {
                sql.append("channel_id = ? AND ? >= start_timestamp AND ? <= end_timestamp ").append(" ");
                final int time = ServerTime.getSecondsInt();
                params = new String[] { channelId, String.valueOf(time), String.valueOf(time) };

            } else {
                // Otherwise the row is found by program id within the channel.
                sql.append("channel_id = ? AND id = ? ").append(" ");
                params = new String[] { channelId, schedule.getId() };
            }
            sql.append("ORDER BY seq ASC LIMIT 1 OFFSET 0 ").append(" ");

            db = getReadableDatabase();
            cursor = db.rawQuery(sql.toString(), params);
            // Only the first row is read, and LIMIT 1 already allows at most one.
            while (cursor.moveToNext()) {
                result = cursor.getInt(0);
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }
    
    /**
     * 创建缓存数据库
     */
    public ScheduleDatabase(Context context, String databaseName) {
        // Version 1 with no upgrade steps; the helper calls onCreate when it first opens a file
        // that has no tables.
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建节目单表
        StringBuffer table = new StringBuffer();
        // SCHEDULE has one row per program. seq orders rows across days, batch_id links to BATCH
        // and both timestamps are seconds. The is_ columns are 0/1 flags read by the filters.
        table.append("CREATE TABLE SCHEDULE (").append("\n");
        table.append("id TEXT PRIMARY KEY ,").append("\n");
        table.append("channel_number TEXT ,").append("\n");
        table.append("seq INTEGER ,").append("\n");
        table.append("channel_id TEXT ,").append("\n");
        table.append("batch_id TEXT, ").append("\n");
        table.append("group_id TEXT ,").append("\n");
        table.append("type INTEGER ,").append("\n");
        table.append("name TEXT ,").append("\n");
        table.append("is_fingerprint INTEGER ,").append("\n");
        table.append("schedule_type INTEGER ,").append("\n");
        table.append("start_time TEXT ,").append("\n");
        table.append("start_timestamp INTEGER ,").append("\n");
        table.append("end_time TEXT ,").append("\n");
        table.append("end_timestamp INTEGER ,").append("\n");
        table.append("watermark_url TEXT ,").append("\n");
        table.append("watermark_pos INTEGER ,").append("\n");
        table.append("is_disp INTEGER ,").append("\n");
        table.append("is_use INTEGER ,").append("\n");
        table.append("is_own INTEGER ").append("\n");
        table.append(");");
        db.execSQL(table.toString());

        // 创建记录批次表
        table = new StringBuffer();
        // BATCH has one row per stored channel-day; date is the day in the compact format, and
        // create_time is the text checkTimeout compares for staleness.
        table.append("CREATE TABLE BATCH (").append("\n");
        table.append("id TEXT PRIMARY KEY, ").append("\n");
        table.append("channel_id TEXT, ").append("\n");
        table.append("date TEXT, ").append("\n");
        table.append("create_time TEXT ").append("\n");
        table.append(");");
        db.execSQL(table.toString());
    }

    /**
     * Nothing to migrate while the version stays 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------- 数据库缓存操作 ---------------- //

    /**
     * <p>删除指定频道节目单数据</p>
     */
    private void delete(String channelId, Date date) {
        // This check sits before the try, so the NullPointerException reaches the caller.
        if (StringUtils.isBlank(channelId)) {
            throw new NullPointerException("Channel id is null");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            StringBuffer sql = new StringBuffer();
            List<String> params = new ArrayList<String>();

            // BATCH is read first to find batch ids; a null date selects every batch of the
            // channel, a non-null one only that day's.
            sql.append("SElECT id FROM BATCH WHERE channel_id = ? ").append(" ");
            params.add(channelId);

            if (date != null) {
                sql.append("AND date = ? ").append(" ");
                params.add(DateFormats.compactDateFormat().format(date));
            }

            db = getWritableDatabase();
            // The lookup and all deletes share one transaction, so schedule rows and their batch
            // row go away together or, on an exception, not at all.
            db.beginTransaction();
            cursor = db.rawQuery(sql.toString(), params.toArray(new String[0]));

            List<String> batchIds = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                batchIds.add(id);
            }
            // The cursor is closed before the deletes run; the close in finally covers the path
            // where the read throws.
            cursor.close();

            for (String id : batchIds) {
                // Programs are matched by batch_id, so all rows of a batch go even when their
                // timestamps reach into another day.
                db.execSQL("DELETE FROM SCHEDULE WHERE batch_id = ?", new String[] { id });
                db.execSQL("DELETE FROM BATCH WHERE id = ? ", new String[] { id });
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * <p>清空所有数据</p>
     */
    private void deleteAll() {
        // Both tables are emptied in one transaction; on failure both keep their rows.
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            db.execSQL("DELETE FROM SCHEDULE");
            db.execSQL("DELETE FROM BATCH");
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * <p>插入一批次节目单数据</p>
     */
    private void insertSchedule(Batch batch, List<VedioScheduleInfo> list) {
        SQLiteDatabase db = null;
        try {
            // The batch row and all its programs go in one transaction. Any exception rolls back
            // the whole batch, BATCH row included: a duplicate program id hitting the id primary
            // key, or a program missing a field read below.
            db = getWritableDatabase();
            db.beginTransaction();

            List<Object> itemParams = null;

            // batch
            itemParams = new ArrayList<Object>();
            itemParams.add(batch.id);
            itemParams.add(batch.channel_id);
            itemParams.add(batch.date);
            itemParams.add(batch.createTime);
            db.execSQL("INSERT INTO BATCH (id, channel_id, date, create_time) VALUES (?,?,?,?);",
                    itemParams.toArray(new Object[0]));

            // schedule
            StringBuffer sql = new StringBuffer();
            // This column order must match the order in which values are added to itemParams
            // below, and it differs from the CREATE TABLE order.
            sql.append("INSERT INTO SCHEDULE ( ").append("\n");
            sql.append("seq ,").append("\n");
            sql.append("channel_number ,").append("\n");
            sql.append("batch_id , ").append("\n");
            sql.append("id ,").append("\n");
            sql.append("channel_id ,").append("\n");
            sql.append("group_id ,").append("\n");
            sql.append("type ,").append("\n");
            sql.append("name ,").append("\n");
            sql.append("is_fingerprint ,").append("\n");
            sql.append("schedule_type ,").append("\n");
            sql.append("start_time ,").append("\n");
            sql.append("start_timestamp ,").append("\n");
            sql.append("end_time ,").append("\n");
            sql.append("end_timestamp ,").append("\n");
            sql.append("watermark_url ,").append("\n");
            sql.append("watermark_pos ,").append("\n");
            sql.append("is_disp ,").append("\n");
            sql.append("is_use ,").append("\n");
            sql.append("is_own ").append("\n");
            sql.append(") VALUES ( ").append("\n");
            sql.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
            sql.append("); ").append("\n");

            // The batch's day is parsed back from its stored text to get its epoch milliseconds.
            long batchDay = DateFormats.compactDateFormat().parse(batch.date).getTime();
            // Adding the default time zone offset and dividing by a day's milliseconds gives a day
            // count d, and seq becomes d*10000 + 2000 + index, so the third program of the batch
            // gets d*10000+2002. Later days get larger seq values than earlier ones as long as a
            // batch holds fewer than 10000 programs, which lets queryScheduleByIndex step across
            // day boundaries.
            int seqBase = ((int) ((batchDay + TimeZone.getDefault().getOffset(batchDay)) / (24L * 3600L * 1000L)) * 10000) + 2000;
            for (int i = 0; i < list.size(); i++) {
                VedioScheduleInfo s = list.get(i);

                // Parent, type and schedule type are read without null checks, so each program
                // must have them; group may be null.
                String channelNumber = s.getParent().getNumber();
                int seq = seqBase + i;
                String groupId = s.getGroup() == null ? null : s.getGroup().getId();
                String id = s.getId();
                String channelId = s.getParent().getId();
                int type = s.getType().code;
                String name = s.getName();
                int fingerprint = s.isFingerprint() ? 1 : 0;
                int scheduleType = s.getScheduleType().code;
                // Times are stored both as formatted text, which buildInfo parses back, and as
                // second timestamps, which the queries compare.
                String startTime = formatDate(s.getStartTime());
                int startTimestamp = s.getStartTimestamp();
                String endTime = formatDate(s.getEndTime());
                int endTimestamp = s.getEndTimestamp();
                String watermarkUrl = s.getWatermarkUrl();
                int watermarkPos = s.getWatermarkPos();
                int isDisp = s.isDisp() ? 1 : 0;
                int isUse = s.isUse() ? 1 : 0;
                int isOwn = s.isOwnCreate() ? 1 : 0;

                itemParams = new ArrayList<Object>();
                itemParams.add(seq);
                itemParams.add(channelNumber);
                itemParams.add(batch.id);
                itemParams.add(id);
                itemParams.add(channelId);

                itemParams.add(groupId);
                itemParams.add(type);
                itemParams.add(name);
                itemParams.add(fingerprint);
                itemParams.add(scheduleType);

                itemParams.add(startTime);
                itemParams.add(startTimestamp);
                itemParams.add(endTime);
                itemParams.add(endTimestamp);
                itemParams.add(watermarkUrl);

                itemParams.add(watermarkPos);
                itemParams.add(isDisp);
                itemParams.add(isUse);
                itemParams.add(isOwn);

                // The same SQL text is reused for every row with fresh bound values.
                db.execSQL(sql.toString(), itemParams.toArray(new Object[0]));
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }
    
    // ---------------- 节目单解析转换 ---------------- //
    
    /**
     * <p>查询游标解析成对象</p>
     */
    private List<VedioScheduleInfo> buildInfo(Cursor cursor) {
        // 在Schedule表中的索引位置
        int $id = cursor.getColumnIndex("id");
        // Column positions are looked up by name once, so the same code reads every SELECT *
        // result; channel_number, seq and batch_id are not read back.
        int $channelId = cursor.getColumnIndex("channel_id");
        int $groupId = cursor.getColumnIndex("group_id");
        int $type = cursor.getColumnIndex("type");
        int $name = cursor.getColumnIndex("name");
        int $isFingerprint = cursor.getColumnIndex("is_fingerprint");
        int $scheduleType = cursor.getColumnIndex("schedule_type");
        int $startTime = cursor.getColumnIndex("start_time");
        int $startTimestamp = cursor.getColumnIndex("start_timestamp");
        int $endTime = cursor.getColumnIndex("end_time");
        int $endTimestamp = cursor.getColumnIndex("end_timestamp");
        int $watermarkUrl = cursor.getColumnIndex("watermark_url");
        int $watermarkPos = cursor.getColumnIndex("watermark_pos");
        int $isDisplay = cursor.getColumnIndex("is_disp");
        int $isUse = cursor.getColumnIndex("is_use");
        int $isOwn = cursor.getColumnIndex("is_own");

        List<VedioScheduleInfo> list = new ArrayList<VedioScheduleInfo>();

        VedioDetailInfo channel = null;
        GroupInfo group = null;
        VedioScheduleInfo schedule = null;
        while (cursor.moveToNext()) {
            final String channelId = cursor.getString($channelId);
            // Channel and group objects are looked up only when the id differs from the previous
            // row's, so consecutive rows of one channel share one channel object.
            if (channel == null || !channel.getId().equals(channelId)) {
                channel = findChannelInfo(channelId);
            }
            
            final String groupId = cursor.getString($groupId);
            // A blank group_id gives a null group and resets the remembered group.
            if (!StringUtils.isBlank(groupId)) {
                if (group == null || !group.getId().equals(groupId)) {
                    group = findGroupInfo(groupId);
                }
            } else {
                group = null;
            }
            
            schedule = new VedioScheduleInfo();
            schedule.setId(cursor.getString($id));
            schedule.setParent(channel);
            schedule.setGroup(group);
            schedule.setType(ProgramKind.fromCode(cursor.getInt($type)));
            schedule.setName(cursor.getString($name));
            // Flag columns read true only for the value 1; anything else is false.
            schedule.setFingerprint(cursor.getInt($isFingerprint) == 1);
            schedule.setScheduleType(PlayType.fromCode(cursor.getInt($scheduleType)));
            schedule.setStartTime(parseDate(cursor.getString($startTime)));
            schedule.setStartTimestamp(cursor.getInt($startTimestamp));
            schedule.setEndTime(parseDate(cursor.getString($endTime)));
            schedule.setEndTimestamp(cursor.getInt($endTimestamp));
            schedule.setWatermarkUrl(cursor.getString($watermarkUrl));
            schedule.setWatermarkPos(cursor.getInt($watermarkPos));
            schedule.setDisp(cursor.getInt($isDisplay) == 1);
            schedule.setUse(cursor.getInt($isUse) == 1);
            schedule.setOwnCreate(cursor.getInt($isOwn) == 1);

            list.add(schedule);
        }

        return list;
    }

    /**
     * <p>查找频道信息</p>
     */
    private VedioDetailInfo findChannelInfo(String channelId) {
        // The detail cache is checked by id first, then each list in the list cache in turn,
        // stopping at the first channel with a matching id.
        VedioDetailInfo v = VedioDetailDAO.CACHE.get(channelId);
        if (v == null) {
            @SuppressWarnings("unchecked")
            Collection<List<VedioDetailInfo>> collects = (Collection<List<VedioDetailInfo>>) VedioListDAO.CACHE.values();
            outer:
            for (List<VedioDetailInfo> v1 : collects) {
                for (VedioDetailInfo v2 : v1) {
                    if (v2.getId().equals(channelId)) {
                        v = v2;
                        break outer;
                    }
                }
            }
        }
        // When no cache holds the channel, a placeholder with only the id and the LIVE type is
        // returned, so rebuilt programs always have a parent.
        if (v == null) {
            v = new VedioDetailInfo();
            v.setType(ProgramKind.LIVE);
            v.setId(channelId);
        }
        return v;
    }

    /**
     * <p>查找分组信息</p>
     */
    private GroupInfo findGroupInfo(String groupId) {
        // Unknown group ids likewise get a placeholder holding only the id.
        GroupInfo g = GroupDAO.CACHE.get(groupId);
        if (g == null) {
            g = new GroupInfo();
            g.setId(groupId);
        }
        return g;
    }

    // ---------------- 逻辑处理 ---------------- //
    
    /**
     * <p>创建EPG修正节目单</p>
     */
    private List<VedioScheduleInfo> rectifySchedule(VedioDetailInfo channel, Date date, List<VedioScheduleInfo> datas) {
        // A null list is treated as empty, so an empty day still gets generated slots below.
        if (datas == null) {
            datas = new ArrayList<VedioScheduleInfo>();
        }

        List<VedioScheduleInfo> list = new ArrayList<VedioScheduleInfo>();
        // 排除无效数据/重复数据
        for (VedioScheduleInfo schedule : datas) {
            // A program is kept only when both timestamps are positive, it ends after it starts,
            // and no equal program (by equals) was kept before it.
            if (!list.contains(schedule) && schedule.getStartTimestamp() > 0 && schedule.getEndTimestamp() > 0
                    && (schedule.getEndTimestamp() - schedule.getStartTimestamp()) > 0) {
                list.add(schedule);
            }
        }
        datas.clear();
        datas.addAll(list);
        list = null;

        // 排序
        Collections.sort(datas, new Comparator<VedioScheduleInfo>() {

            @Override
            public int compare(VedioScheduleInfo o1, VedioScheduleInfo o2) {
                // Sorts by start time; Collections.sort is stable, so programs with equal starts
                // keep their input order.
                return o1.getStartTimestamp() - o2.getStartTimestamp();
            }
        });

        // 修改为标准时间/去除时间重叠错乱
        int lastEndTimestamp = -1;
        // The first program is kept as is; each later one starts one second after the previous
        // kept one ends, and one ending no later than that point is dropped. With A 100–200 and B
        // 150–300, B becomes 201–300; a following C 250–290 is dropped; a D starting at 400 moves
        // back to 301, leaving no gaps or overlaps.
        list = new ArrayList<VedioScheduleInfo>();
        for (VedioScheduleInfo schedule : datas) {
            if (lastEndTimestamp < 0) {
                list.add(schedule);
                lastEndTimestamp = schedule.getEndTimestamp();
                continue;
            }

            if (schedule.getEndTimestamp() <= (lastEndTimestamp + 1)) {
                continue;
            }

            if (schedule.getStartTimestamp() - lastEndTimestamp != 1) {
                schedule.setStartTimestamp(lastEndTimestamp + 1);
            }
            list.add(schedule);
            lastEndTimestamp = schedule.getEndTimestamp();
        }
        datas.clear();
        datas.addAll(list);
        list = null;

        // 排除非本日节目
        int[] dayStamp = getDayTimestamp(date, 0);
        list = new ArrayList<VedioScheduleInfo>();
        for (VedioScheduleInfo schedule : datas) {
            // Programs lying wholly before or wholly after the local day are dropped; those
            // crossing midnight stay with their outside part.
            if (schedule.getEndTimestamp() < dayStamp[0] || schedule.getStartTimestamp() > dayStamp[1]) {
                continue;
            }
            list.add(schedule);
        }
        datas.clear();
        datas.addAll(list);
        list = null;

        // 前后异常修正(格式: 昨日 → 今天 → 明天)
        String channelId = channel.getId();
        // The neighbouring days already in the cache are read unfiltered, and what they hold takes
        // priority over this day's list.
        List<VedioScheduleInfo> yesterdayList = queryScheduleForDay(channelId, date, -1, null);
        List<VedioScheduleInfo> nextdayList = queryScheduleForDay(channelId, date, 1, null);

        if (yesterdayList != null && !yesterdayList.isEmpty()) {
            List<VedioScheduleInfo> uniqueList = new ArrayList<VedioScheduleInfo>();
            for (VedioScheduleInfo s : datas) {
                // A program equal to one already cached for a neighbouring day is left out, so it
                // is not stored again under this day.
                if (yesterdayList.contains(s)) {
                    continue;
                }
                uniqueList.add(s);
            }
            datas.clear();
            datas.addAll(uniqueList);
            uniqueList = null;
        }
        if (nextdayList != null && !nextdayList.isEmpty()) {
            List<VedioScheduleInfo> uniqueList = new ArrayList<VedioScheduleInfo>();
            for (VedioScheduleInfo s : datas) {
                if (nextdayList.contains(s)) {
                    continue;
                }
                uniqueList.add(s);
            }
            datas.clear();
            datas.addAll(uniqueList);
            uniqueList = null;
        }

        // 一日区间
        int[] dayTimestamp = getDayTimestamp(date, 0);
        // The day's range is narrowed to meet the neighbours. It starts one second after
        // yesterday's last cached program ends and ends one second before tomorrow's first cached
        // program starts. Without a cached neighbour, that side keeps the midnight bound.
        if (yesterdayList != null && !yesterdayList.isEmpty()) {
            dayTimestamp[0] = yesterdayList.get(yesterdayList.size() - 1).getEndTimestamp() + 1;
        }
        if (nextdayList != null && !nextdayList.isEmpty()) {
            dayTimestamp[1] = nextdayList.get(0).getStartTimestamp() - 1;
        }
        // 一日范围内节目
        if (datas == null || datas.isEmpty()) {
            // With nothing left, the whole range is filled with generated half-hour slots.
            datas = createOwnSchedule(channel, date, dayTimestamp[0], dayTimestamp[1]);

        } else {
            final int dayStart = datas.get(0).getStartTimestamp();
            final int dayEnd = datas.get(datas.size() - 1).getEndTimestamp();

            // 补充节目单(前边)
            if (dayStart > dayTimestamp[0]) {
                // A first program starting after the range start is preceded by generated slots
                // from the range start up to its start.
                List<VedioScheduleInfo> createdList = createOwnSchedule(channel, date, dayTimestamp[0], dayStart);
                createdList.addAll(datas);
                datas = createdList;

            } else if (dayStart < dayTimestamp[0]) {
                // A first program starting before the range is cut to the range start only when
                // yesterday is cached; otherwise it keeps its earlier start.
                if (yesterdayList != null && !yesterdayList.isEmpty()) {
                    VedioScheduleInfo schedule = datas.get(0);
                    schedule.setStartTimestamp(dayTimestamp[0]);
                }
            }
            // 补充节目单(后边)
            if (dayEnd < dayTimestamp[1]) {
                // Likewise, generated slots run from the last program's end to the range end.
                datas.addAll(createOwnSchedule(channel, date, dayEnd, dayTimestamp[1]));

            } else if (dayEnd > dayTimestamp[1]) {
                // A last program ending after the range is cut to the range end only when tomorrow
                // is cached.
                if (nextdayList != null && !nextdayList.isEmpty()) {
                    VedioScheduleInfo schedule = datas.get(datas.size() - 1);
                    schedule.setEndTimestamp(dayTimestamp[1]);
                }
            }

        }

        return datas;
    }

    /**
     * <p>创建自定义节目</p>
     */
    private List<VedioScheduleInfo> createOwnSchedule(
            VedioDetailInfo channel,
            Date date,
            int start,
            int end) {
        // Splits start..end into slots of OWN_SCHEDULE_LENTH seconds, each starting one second
        // after the previous ends.
        List<VedioScheduleInfo> list = new ArrayList<VedioScheduleInfo>();

        int[] dayStamp = getDayTimestamp(date, 0);

        int lastEndTimestamp = -1;
        do {
            VedioScheduleInfo schedule = new VedioScheduleInfo();
            if (lastEndTimestamp < 0) {
                // When start lies before the local day's midnight, the first slot still ends half
                // an hour after midnight, so it runs longer than the others.
                if (start < dayStamp[0]) {
                    schedule.setStartTimestamp(start);
                    schedule.setEndTimestamp(dayStamp[0] + OWN_SCHEDULE_LENTH);
                } else {
                    schedule.setStartTimestamp(start);
                    schedule.setEndTimestamp(start + OWN_SCHEDULE_LENTH);
                }
            } else {
                // With start S and end S+4000, the slots are S–S+1800, S+1801–S+3600 and
                // S+3601–S+4000.
                schedule.setStartTimestamp(lastEndTimestamp + 1);
                lastEndTimestamp += OWN_SCHEDULE_LENTH;
                schedule.setEndTimestamp(lastEndTimestamp);
            }

            // A slot that runs past end is cut back to end.
            if (schedule.getEndTimestamp() > end) {
                schedule.setEndTimestamp(end);
            }

            // Generated slots get random ids, an empty name and the own flag, so every filter
            // except ALL leaves them out; they are displayed but marked not usable and without
            // playback.
            schedule.setId(UUID.randomUUID().toString());
            schedule.setParent(channel);
            schedule.setName("");
            schedule.setType(ProgramKind.SCHEDULE);
            schedule.setScheduleType(PlayType.LIVE);
            schedule.setOwnCreate(true);
            schedule.setDisp(true);
            schedule.setUse(false);
            schedule.setPlayback(false);
            // The Date fields are built from the second timestamps.
            schedule.setStartTime(new Date(((long) schedule.getStartTimestamp() * 1000L)));
            schedule.setEndTime(new Date(((long) schedule.getEndTimestamp() * 1000L)));

            list.add(schedule);

            lastEndTimestamp = schedule.getEndTimestamp();
        } while (lastEndTimestamp < end);
        return list;
    }

    /**
     * <p>获取指定日期开始结束时间戳</p>
     */
    private final int[] getDayTimestamp(Date date, int addDate) {
        // A null date gives null, and callers index the result without a check.
        if (date == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (addDate != 0) {
            calendar.add(Calendar.DAY_OF_MONTH, addDate);
        }

        // Hour, minute and second are cleared in the default time zone, and leftover milliseconds
        // are dropped by the division by 1000. start is therefore local midnight in seconds and
        // end is start+86399, the day's last second.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int start = (int) (calendar.getTimeInMillis() / 1000L);
        int end = start + (3600 * 24) - 1;

        return new int[] { start, end };
    }

    /**
     * <p>日期转换为字符</p>
     */
    private final String formatDate(Date date) {
        // A null or unformattable date gives null, which is stored as is.
        if (date == null) {
            return null;
        }
        try {
            return DateFormats.dashDateTimeFormat().format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>字符转换为日期</p>
     */
    private final Date parseDate(String date) {
        // Blank or unparsable text gives a null date.
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return DateFormats.dashDateTimeFormat().parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // ---------------- 定时清理缓存 ---------------- //
    
    /**
     * <p>上次检查时间</p>
     */
    public long lastChecktime = 0L;
    
    /**
     * <p>定时检查过期数据</p>
     */
    private void checkTimeout() {
        // 时间间隔
        if (System.currentTimeMillis() - lastChecktime < (1000L * 20L)) {
            // Calls within 20 seconds of the previous scan return at once; lastChecktime starts at
            // 0, so the first call always scans.
            return;
        }

        List<ScheduleRetrofitRequest> reqList = new ArrayList<ScheduleRetrofitRequest>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // The cut-off is the server time minus the configured cache age in seconds, 8*60*60 =
            // 28800 by default; batches created at or before it, or without a create_time, count
            // as stale.
            Date date = new Date(((long) ServerTime.getSecondsInt() - (long) ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULECACHE", 8 * 60 * 60)) * 1000L);
            db = getReadableDatabase();

            // create_time is compared as text with the cut-off formatted in the same date-time
            // format.
            String sql = "SELECT channel_id, date FROM BATCH WHERE create_time IS NULL OR create_time <= ? ";

            cursor = db.rawQuery(sql, new String[] { DateFormats.dashDateTimeFormat().format(date) });
            while (cursor.moveToNext()) {
                final String channelId = cursor.getString(0);
                final String batchDate = cursor.getString(1);
                // The channel may be null when it is not in the detail cache; its id is passed
                // alongside.
                VedioDetailInfo channel = VedioDetailDAO.CACHE.get(channelId);
                reqList.add(new ScheduleRetrofitRequest(channel, channelId, batchDate));
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // The time is recorded even when the query failed, so a failing scan also waits 20 seconds
        // before the next try.
        lastChecktime = System.currentTimeMillis();

        // Each stale batch is refetched in the background; on success completeResponse, given a
        // null callback, replaces the stored day, while failures leave the old rows in place.
        for (ScheduleRetrofitRequest req : reqList) {
            req.request(new RequestCallback() {

                @Override
                public void failure(IRequest request, Throwable e) {
                    // ignore
                }

                @Override
                public void success(IRequest request) {
                    ScheduleRetrofitRequest r = (ScheduleRetrofitRequest) request;
                    completeResponse(r, null);
                }
            });
        }
    }
    
    // ---------------- 内部参数 ---------------- //

    /** 数据库对象 */
    public static ScheduleDatabase instance = null;
    
    /**
     * Shared by both loadSchedule methods, which hand it their request keys before doing any work.
     */
    public CallbackMarge callbackMarge = new CallbackMarge();
    
    /**
     * <p>批次记录</p>
     * 
     */
    public static class Batch {
        
        /**
         * Random UUID that SCHEDULE.batch_id points at.
         */
        public String id = null;
        
        /**
         * Day in the compact date format; delete and checkTimeout match on it.
         */
        public String date = null;
        
        public String channel_id = null;
        
        /**
         * Server time of storing in the dash date-time format, compared by checkTimeout against
         * its cut-off.
         */
        public String createTime = null;
    }
    
    /**
     * <p>请求参数</p>
     * 
     */
    public static class RequestParm {
        
        /**
         * Receives the events once the network request finishes.
         */
        public ICallback callback = null;
        
        public String channelId = null;
        
        /**
         * Anchor program for the offset variant; null for the day variant.
         */
        public VedioScheduleInfo schedule = null;
        
        /**
         * Already-shifted day for the day variant; null for the offset variant.
         */
        public Date date = null;
        
        /**
         * Step count for the offset variant; the day variant stores 0, since its offset is folded
         * into date.
         */
        public int offset = 0;
        
        public ScheduleFilter filter = null;
        
        public RequestParm(ICallback callback, String channelId, VedioScheduleInfo schedule, Date date, int offset, ScheduleFilter filter) {
            this.callback = callback;
            this.channelId = channelId;
            this.schedule = schedule;
            this.date = date;
            this.offset = offset;
            this.filter = filter;
        }
    }
    
    /**
     * ALL returns every cached row including generated slots; PLAY drops generated slots, SHOW
     * also needs is_disp and PLAYBACK further needs is_use. The same rules appear as SQL in the
     * queries and as Java checks in querySchedule.
     */
    public enum ScheduleFilter {
        
        ALL,
        
        PLAY,
        
        SHOW,
        
        PLAYBACK,
        ;
    }
}
