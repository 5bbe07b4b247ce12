/*
 * Loads programme schedules for a channel and day and caches each list in CACHE under key(id,
 * date). Callers are answered through ICallback in this order: start, then loading if a request is
 * needed, then success or failure, then end. Keys named in REFRESH are served from the cache at
 * once while a background request replaces them. Callback writes network results back and notifies
 * ScheduleWatchers. The previous-playback, next-playback and next-schedule helpers all go through
 * load and choose neighbours by their position in the returned list.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.error.PlayException;
import app.adverts.net.StringUtils;
import app.time.DateFormats;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.ScheduleRetrofitRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 获取节目单。
 * 
 */
public class ScheduleDAO {

	/**
	 * Wrapped in a synchronized map so that single get, put and remove calls are atomic;
	 * forceClear(String) copies the key set before it scans it.
	 */
	public static Map<String, List<VedioScheduleInfo>> CACHE = Collections.synchronizedMap(new HashMap<String, List<VedioScheduleInfo>>());

	/**
	 * Keys whose cached list is still served but is fetched again on the next load; a key is
	 * removed only when a fresh non-empty result arrives or by forceClear.
	 */
	public static Set<String> REFRESH = Collections.synchronizedSet(new HashSet<String>());



	/**
	 * Soft invalidation: every cached list is kept but its key is marked, so the next load of each
	 * key returns the old list and requests a new one in the background.
	 */
	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	/**
	 * Drops all lists and marks, so every later load goes to the network and reports loading
	 * first.
	 */
	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}


	/**
	 * 查找当前正在播出的节目单索引。
	 */
	public static final int indexCurrent(List<VedioScheduleInfo> src) {
		return indexCurrent(src, ServerTime.getSecondsInt());
	}

	public static final int indexCurrentFromPlayTime(List<VedioScheduleInfo> src, int time) {
		return indexCurrent(src, time);
	}

	/**
	 * Returns the first index whose half-open window start <= now < end contains now, or -1 for a
	 * null or empty list or no match; for windows [100,200) and [200,300), now = 200 gives index
	 * 1.
	 */
	public static final int indexCurrent(List<VedioScheduleInfo> src, final int now) {
		if(src != null && !src.isEmpty()) {
			for(int i = 0; i < src.size(); i++) {
				VedioScheduleInfo s = src.get(i);
				if(now >= s.getStartTimestamp() && now < s.getEndTimestamp()) {
					return i;
				}
			}
		}
		return -1;
	}


	/**
	 * A blank id gives "", a blank date gives the bare id, and otherwise the result is id^date,
	 * e.g. key("42", "D") is "42^D"; forceClear(String) relies on each key containing its id.
	 */
	public static String key(String id, String date) {
		if(StringUtils.isBlank(id)) {
			return "";
		} else if(StringUtils.isBlank(date)) {
			return id;
		} else {
			return id + "^" + date;
		}
	}

	public static void load(VedioBaseInfo info, Date date, ICallback cc) {
		// A null callback becomes ICallback.EMPTY, so later calls need no null checks; start is
		// called before anything else, and end is called last on every path, here or in Callback.
		if(cc == null) {
			cc = ICallback.EMPTY;
		}
		cc.start();

		// 参数检查
		if(info == null || StringUtils.isBlank(info.getId()) || date == null) {
			cc.failure(new IllegalAccessError());
			cc.end();
			return;
		}


		// The formatted string, not the Date itself, goes into the key, so any two Dates that
		// format the same share one cache entry.
		String currentDate = DateFormats.compactDateFormat().format(date);
		// 刷新数据
		String key = key(info.getId(), currentDate);
		List<VedioScheduleInfo> ss = CACHE.get(key);
		// An empty cached list counts as a miss. On a marked hit a second request runs with
		// ICallback.EMPTY, so only its cache update and watcher notice matter, while the caller
		// gets the cached list at once.
		if(ss != null && !ss.isEmpty()) {
			if(REFRESH.contains(key)) {
				ScheduleRetrofitRequest request = new ScheduleRetrofitRequest(info, info.getId(), currentDate);
				request.request(new Callback(ICallback.EMPTY));
			}
			// Tags are recomputed on every hit because entries that were airing when cached may
			// have ended since.
			cc.success(updatePlaybackTag(ss));
			cc.end();
			return;
		}


		// 重新加载数据
		cc.loading();
		ScheduleRetrofitRequest request = new ScheduleRetrofitRequest(info, info.getId(), currentDate);
		request.request(new Callback(cc));
	}


	/**
	 * 更新回看标志位。
	 */
	public static List<VedioScheduleInfo> updatePlaybackTag(List<VedioScheduleInfo> v) {
		// Marks in place each entry whose end is at or before the current server second and
		// returns the same list; a mark already set is never cleared.
		int currentSeconds = ServerTime.getSecondsInt();
		for(VedioScheduleInfo data : v) {
			if(data.getEndTimestamp() <= currentSeconds) {
				data.setPlayback(true);
			}
		}

		return v;
	}



	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;

		public Callback(ICallback cc) {
			callback = cc;
		}


		@Override
		public void failure(IRequest request, Throwable throwable) {
			// For a schedule request the caller never sees failure: it gets the list the request
			// already holds or, if that is null or empty, the list from createFailSchedules. Other
			// request types pass the throwable on.
			if(request instanceof ScheduleRetrofitRequest) {
				ScheduleRetrofitRequest r = (ScheduleRetrofitRequest)request;
				// 尝试使用缓存数据
				List<VedioScheduleInfo> v = r.getScheduleList();
				// 判断是否有效数据
				if(v == null || v.size() <= 0) {
					v = r.createFailSchedules();
				}
				callback.success(v);
				callback.end();

			} else {
				callback.failure(throwable);
				callback.end();
			}
		}

		private boolean isAllOwnSchedules(List<VedioScheduleInfo> schedules) {
			if(schedules == null || schedules.isEmpty()) {
				return true;
			}
			for(VedioScheduleInfo schedule : schedules) {
				if(!schedule.isOwnCreate()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void success(IRequest request) {
			ScheduleRetrofitRequest r = (ScheduleRetrofitRequest)request;
			List<VedioScheduleInfo> src = r.getScheduleList();

			// Only a non-empty result touches the cache. The old entry and its mark are removed
			// first, so when PLAY_ON_OFF is off or the state is OFFLINE the stale list is dropped,
			// not kept, and no watcher is told.
			if(src != null && !src.isEmpty()) {
				String key = key(r.getId(), r.getDate());
    			REFRESH.remove(key);
    			CACHE.remove(key);
    			if(CacheManager.PLAY_ON_OFF && LocalCache.getOfflineState() != LocalCache.OfflineState.OFFLINE) {
					CACHE.put(key, src);
					notifyScheduleChange(src,key);
				}
				callback.success(updatePlaybackTag(src));
				// changeCache stores this info only if it has a non-blank id and a group.
				VedioDetailDAO.changeCache(r.getInfo());
			} else {
				// An empty result is reported as success with null and leaves any cached entry and
				// mark as they were.
				callback.success(null);
			}
			callback.end();
		}

	}


	public static class CacheErrorException extends PlayException {

		public static final long serialVersionUID = 1L;

		public CacheErrorException() {
			// The error and display codes are copied from the exception built by createException.
			PlayException pe = PlayException.createException(656, 2, 5);
			this.errorCode = pe.getErrorCode();
			this.displayCode = pe.getDisplayCode();
		}

	}

	/**
	 * 刷新下一回看
	 * @param nowSchedule
	 * @param callback
	 */
	public static void nextPlayback(VedioScheduleInfo nowSchedule,ICallback callback){
		NextPlayBack nextPlayBack = new NextPlayBack(nowSchedule,callback);
		nextPlayBack.next();
	}


	public static class NextPlayBack{

		public VedioScheduleInfo nowSchedule;

		public ICallback callback;

		public NextPlayBack(VedioScheduleInfo nowSchedule,ICallback callback){
			this.nowSchedule = nowSchedule;
			this.callback = callback ;
		}

		public void next(){
			callback.start();
			callback.loading();
			// Loads the day of nowSchedule's end time and locates nowSchedule with indexOf, so by
			// equals; a load failure is passed on, and every other outcome is success, possibly
			// with null.
			load(nowSchedule.getParent(), nowSchedule.getEndTime(), new ICallback.AbsCallback() {
				@Override
				public void failure(Throwable throwable) {
					callback.failure(throwable);
					callback.end();
				}
				@Override public void success(Object o) {
					VedioScheduleInfo next = null;
					List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>)o;
					if(schedules != null && schedules.size()>0){
						int id = schedules.indexOf(nowSchedule);
						if(id>=0){
							// The first later entry that isDisp and isUse wins; an isOwnCreate
							// entry met first stops the scan with no result.
							for(int i= id+1;i<schedules.size();i++){
								VedioScheduleInfo info = schedules.get(i);
								if(info.isOwnCreate()){
                                    break;
                                }
								if(info.isDisp() && info.isUse()){
									next = info;
									break;
								}
							}
						}

						if(null != next){
							int now = ServerTime.getSecondsInt();
							int startTime = next.getStartTimestamp();
							int endTime = next.getEndTimestamp();
							// A candidate that is airing now is dropped: start 100, end 200 and
							// now 150 give null, while now 100 keeps it because the test is start
							// < now <= end.
							if(startTime<now && now<=endTime){
								next=null;
							}
						}
					}


					callback.success(next);
					callback.end();
				}
			});
		}

	}

	/**
	 * 上一回看
	 * @param nowSchedule
	 * @param callback
	 */
	public static void prePlayback(VedioScheduleInfo nowSchedule,ICallback callback){
		PrePlayBack prePlayBack = new PrePlayBack(nowSchedule,callback);
		prePlayBack.pre();
	}

	public static class PrePlayBack{

		public VedioScheduleInfo nowSchedule;

		public ICallback callback;

		public PrePlayBack(VedioScheduleInfo nowSchedule,ICallback callback){
			this.nowSchedule = nowSchedule;
			this.callback = callback ;
		}

		public void pre(){
			callback.start();
			callback.loading();
			load(nowSchedule.getParent(), nowSchedule.getEndTime(), new ICallback.AbsCallback() {
				@Override
				public void failure(Throwable throwable) {
					// A load failure becomes success with null, so prePlayback callers never
					// receive failure.
					super.failure(throwable);
					callback.success(null);
					callback.end();
				}
				@Override public void success(Object o) {
					VedioScheduleInfo pre = null;
					List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>)o;
					if(schedules != null && schedules.size()>0){
						int id = schedules.indexOf(nowSchedule);
						// Only the entry directly before nowSchedule is checked; at index 0, or
						// when nowSchedule is missing (index -1), the result is null.
						if((id-1)>=0){
							VedioScheduleInfo info = schedules.get(id-1);
							if(info.isDisp() && info.isUse() && !info.isOwnCreate()){
								pre = info;
							}
						}
					}
					callback.success(pre);
					callback.end();
				}
			});
		}

	}


	/**
	 * 下一个节目单
	 *
	 * @param current
	 * @param callback
	 */
	public static void nextSchedule(VedioScheduleInfo current, ICallback callback) {
		nextSchedule(current, callback, null);
	}

	public static interface ScheduleWatcher {
		/**
		 * Called by Callback.success with each fresh non-empty list just stored in CACHE and its
		 * key.
		 */
		public void haveNewSchedules(List<VedioScheduleInfo> schedules,String key);
	}

	public static List<ScheduleWatcher> scheduleWatchers = new ArrayList<>();

	public static void addScheduleWatcher(ScheduleWatcher watcher) {
		scheduleWatchers.add(watcher);
	}

	public static void removeScheduleWatcher(ScheduleWatcher watcher) {
		scheduleWatchers.remove(watcher);
	}

	public static void notifyScheduleChange(
			List<VedioScheduleInfo> newSchedules,
			String key
			) {
		for (ScheduleWatcher watcher : scheduleWatchers) {
			watcher.haveNewSchedules(newSchedules,key);
		}
	}

	/**
	 * @param current    :当前节目单。
	 * @param callback
	 * @param schedules  :节目单列表。
	 */
	public static void nextSchedule(VedioScheduleInfo current, ICallback callback, List<VedioScheduleInfo> schedules) {
		FindNextSchedule nextSchedule = new FindNextSchedule();
		nextSchedule.find(current, callback, schedules);
	}

	public static class FindNextSchedule {

		/**
		 * Static, so these values are shared by all instances; find sets both before it calls
		 * start.
		 */
		public static ICallback callback = null;
		public static VedioScheduleInfo current = null;

		public void find(VedioScheduleInfo current, ICallback callback, List<VedioScheduleInfo> schedules) {
			if(callback == null) {
				callback = ICallback.EMPTY;
			}
			if(current == null) {
				callback.failure(new NullPointerException("Current schedule is null"));
				callback.end();
				return;
			}
			this.current = current;
			this.callback = callback;

			this.callback.start();
			this.callback.loading();
			if(schedules != null && schedules.size() > 0) {
				int index = schedules.indexOf(current);
				// 当前节目单在今天，直接返回后面的节目单
				if(index >= 0) {
					if((++index) < schedules.size()) {
						this.callback.success(schedules.get(index));
						this.callback.end();
					}
					// 当前节目单是最后一天的数据，去下一天数据
					else {
						FindNextDaySchedule findNext = new FindNextDaySchedule();
						findNext.find(this.current, this.callback);
					}
				}
				// 当前节目单不属于今天，返回回看时间的下一个节目单
				else {
					// current is not in the given list, so cached data for its id and its parent's
					// id is cleared. The entry airing one second after current ends is then
					// returned; current ending at 200 looks up 201 and finds an entry covering
					// [200,300).
					ScheduleDAO.forceClear(FindNextSchedule.current);

					int next = indexCurrent(schedules, current.getEndTimestamp() + 1);
					if(next < 0) {
						this.callback.failure(new NullPointerException("Next schedule not found"));
					} else {
						this.callback.success(schedules.get(next));
					}
					this.callback.end();
				}
			} else {
				// The anonymous callback reads these locals, not the static fields, which a later
				// find may overwrite.
				final ICallback cb = callback;
				final VedioScheduleInfo cur = current;
				// Without a list, current's start day is loaded and the same steps run on the
				// result; an empty result is a failure.
				load(current.getParent(), current.getStartTime(), new ICallback.AbsCallback() {
					@Override
					public void failure(Throwable throwable) {
						cb.failure(throwable);
						cb.end();
					}

					@SuppressWarnings("unchecked")
					@Override
					public void success(Object o) {
						List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>)o;
						if(schedules != null && schedules.size() > 0) {
							int index = schedules.indexOf(cur);
							// 当前节目单在今天，直接返回后面的节目单
							if(index >= 0) {
								if((++index) < schedules.size()) {
                                    cb.success(schedules.get(index));
                                    cb.end();
                                }
								// 当前节目单是最后一天的数据，去下一天数据
								else {
									FindNextDaySchedule findNext = new FindNextDaySchedule();
									findNext.find(cur, cb);
								}
							} else {
								ScheduleDAO.forceClear(cur);

								int next = ScheduleDAO.indexCurrent(schedules, cur.getEndTimestamp() + 1);
								if(next < 0) {
									cb.failure(new NullPointerException("Next schedule not found"));
								} else {
									cb.success(schedules.get(next));
								}
								cb.end();
							}
						}
						// 加载到空数据。
						else {
							cb.failure(new NullPointerException("schedule list is null"));
							cb.end();
						}
					}
				});
			}
		}
	}


	public static class FindNextDaySchedule {

		public ICallback callback = null;
		public VedioScheduleInfo current = null;

		/**
		 * Loads the day after current's start time. If current is in that list, the entry after it
		 * is returned, or failure if current is last; otherwise the first entry of that day is
		 * returned.
		 */
		public void find(VedioScheduleInfo current, ICallback callback) {
			if(callback == null) {
				callback = ICallback.EMPTY;
			}
			if(current == null) {
				callback.failure(new NullPointerException("Current schedule is null"));
				callback.end();
				return;
			}
			this.current = current;
			this.callback = callback;

			// 加载下一天的节目单
			Calendar cal = Calendar.getInstance();
			cal.setTime(current.getStartTime());
			// Calendar.add rolls over month and year, so the last day of a month moves to the
			// first day of the next.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			ScheduleDAO.load(this.current.getParent(), cal.getTime(), new ICallback.AbsCallback() {
				@Override
				public void failure(Throwable throwable) {
					FindNextDaySchedule.this.callback.failure(throwable);
					FindNextDaySchedule.this.callback.end();
				}

				@SuppressWarnings("unchecked")
				@Override
				public void success(Object o) {
					List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>)o;
					if(schedules != null && !schedules.isEmpty()) {
						int index = schedules.indexOf(FindNextDaySchedule.this.current);
						// 当前节目单在今天，直接返回后面的节目单
						if(index >= 0) {
							if((++index) < schedules.size()) {
								FindNextDaySchedule.this.callback.success(schedules.get(index));
								FindNextDaySchedule.this.callback.end();
							} else {
								FindNextDaySchedule.this.callback.failure(new NullPointerException("Next day schedule is error"));
								FindNextDaySchedule.this.callback.end();
							}
						}
						// 当前节目单不属于今天，返回第一个节目单
						else {
							FindNextDaySchedule.this.callback.success(schedules.get(0));
							FindNextDaySchedule.this.callback.end();
						}
					} else {
						FindNextDaySchedule.this.callback.failure(new NullPointerException("Next day schedule is empty"));
						FindNextDaySchedule.this.callback.end();
					}
				}
			});
		}
	}


	public static void forceClear(VedioBaseInfo info) {
		if(info == null) {
			return;
		}

		// Both the parent's id and the entry's own id are cleared.
		VedioBaseInfo parent = info.getParent();
		if(parent != null) {
			forceClear(parent.getId());
		}
		forceClear(info.getId());
	}

	public static void forceClear(String id) {
		if(StringUtils.isBlank(id)) {
			return;
		}

		// Keys are matched by substring, so both bare-id keys and id^date keys go; each set is
		// copied first so that removing while looping does not break the iteration.
		for(String key : new HashSet<>(CACHE.keySet())) {
			if(key.contains(id)) {
				CACHE.remove(key);
			}
		}
		for(String key : new HashSet<>(REFRESH)) {
			if(key.contains(id)) {
				REFRESH.remove(key);
			}
		}
	}


}
