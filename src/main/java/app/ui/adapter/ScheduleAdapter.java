/*
 * Renders a programme schedule and acts as the ICallback that loads it: start clears the list and
 * shows the loader, success applies the result, failure shows the error view and end hides the
 * loader. applySchedules finds the live entry in the raw list and keeps only displayable,
 * non-own-created entries. It shifts the live index to match and reposts a refresh every minute
 * while a later entry exists. getView and isEnabled split rows into the live row, unfinished rows
 * after it, and all others. Clicking an enabled row opens PlayerActivity.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.time.DateFormats;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter implements ICallback {

	/**
	 * Bound to one row when it is drawn, so it holds that row's entry and index.
	 */
	public class ScheduleClickListener implements android.view.View.OnClickListener {

		private VedioScheduleInfo schedule;
		private int position = -1;

		public ScheduleClickListener(VedioScheduleInfo schedule, int position) {
			this.schedule = schedule;
			this.position = position;

		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PlayerActivity.class);
			// The live row passes the entry's parent, not the entry itself, under the same
			// PARM_VEDIO key.
			if (position == livePosition) {
				intent.putExtra("PARM_VEDIO", schedule.getParent());
			} else {
				intent.putExtra("PARM_VEDIO", schedule);
			}

			// The highlighted row is recomputed from playTime over the filtered list rather than
			// set to the clicked position. The list then redraws before the player opens.
			selectedPosition = ScheduleDAO.indexCurrentFromPlayTime(filteredSchedules, playTime);

			notifyDataSetChanged();

			context.startActivity(intent);
		}

	}

	/**
	 * Name and start time each come in three variants (default, white and blue). Every getView
	 * branch makes one variant visible and hides the other two.
	 */
	public class ScheduleViewHolder {
		public ImageView demStatueImage;
		public TextView nameText;
		public TextView startTimeText;
		public TextView liveStatusText;
		public TextView nameWhiteText;
		public TextView startTimeWhiteText;
		public TextView nameBlueText;
		public TextView startTimeBlueText;
	}

	private Context context;
	private List<VedioScheduleInfo> schedules;// 节目单列表
	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that creates
	 * the adapter, and refresh runnables run on that thread.
	 */
	private Handler handler = new Handler();
	private ItvLoadingView loadingView;
	private ListView listView;
	private View errorView;
	private View emptyView;

	private int selectedPosition = -1;// 被选中的item位置
	/**
	 * Zero means the selection follows the live entry. Any other value is passed to
	 * ScheduleDAO.indexCurrentFromPlayTime to pick the highlighted row. The five-argument
	 * constructor leaves it at zero.
	 */
	private int playTime = 0;

	/**
	 * Once applied, this is an index into the filtered list. It is Integer.MIN_VALUE when the
	 * schedule has not started yet and Integer.MAX_VALUE when it has fully ended.
	 */
	private int livePosition = -1;// 直播的item位置
	private RefreshRunnable refreshTask;

	/**
	 * Set only by filterDisplayable and then the same list as schedules. It keeps the last
	 * non-empty filtered list even after start sets schedules to null.
	 */
	private List<VedioScheduleInfo> filteredSchedules;

	public ScheduleAdapter(Context context, ItvLoadingView loadingView, ListView listView, View errorView, View emptyView, int playTime) {
		this.context = context;
		this.loadingView = loadingView;
		this.listView = listView;
		this.errorView = errorView;
		this.emptyView = emptyView;
		this.playTime = playTime;
	}

	public ScheduleAdapter(Context context, ItvLoadingView loadingView, ListView listView, View errorView, View emptyView) {
		this.context = context;
		this.loadingView = loadingView;
		this.listView = listView;
		this.errorView = errorView;
		this.emptyView = emptyView;
	}

	public class RefreshRunnable implements Runnable {
		private List<VedioScheduleInfo> schedules;

		public RefreshRunnable(List<VedioScheduleInfo> schedules) {
			this.schedules = schedules;
		}

		@Override
		public void run() {
			applySchedules(schedules);
		}

	}

	public int getCount() {
		if (schedules != null) {
			return schedules.size() > 0 ? schedules.size() : 0;
		}
		return 0;
	}

	public long getItemId(int position) {
		return position;
	}

	public VedioScheduleInfo getItem(int position) {
		if (schedules != null && schedules.size() > 0) {
			return schedules.get(position);
		}
		return null;
	}

	/**
	 * Rows at or after the live index whose entry has not ended are enabled only if they are the
	 * live row. All other rows follow isUse. Example: with live index 5, row 7 ending later is
	 * disabled, while row 2 with isUse true is enabled. With livePosition at MIN_VALUE, every
	 * unfinished row is disabled.
	 */
	public boolean isEnabled(int position) {
		VedioScheduleInfo schedule = schedules.get(position);

		if (position >= livePosition && schedule.getEndTimestamp() >= ServerTime.getSecondsInt()) {
			return position == livePosition;
		}

		if (schedule.isUse() == false) {
			return false;
		}
		return true;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ScheduleViewHolder holder;

		if (convertView == null) {
			holder = new ScheduleViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.schedule_list_item, null);
			holder.demStatueImage = (ImageView) convertView.findViewById(R.id.scheduleDemStatue);
			holder.nameText = (TextView) convertView.findViewById(R.id.scheduleName);
			holder.nameWhiteText = (TextView) convertView.findViewById(R.id.scheduleName_white);
			holder.nameBlueText = (TextView) convertView.findViewById(R.id.scheduleName_blue);

			holder.startTimeText = (TextView) convertView.findViewById(R.id.scheduleStartTime);
			holder.startTimeWhiteText = (TextView) convertView.findViewById(R.id.scheduleStartTime_white);
			holder.startTimeBlueText = (TextView) convertView.findViewById(R.id.scheduleStartTime_blue);

			holder.liveStatusText = (TextView) convertView.findViewById(R.id.scheduleLiveStatue);
			convertView.setTag(holder);
		} else {
			holder = (ScheduleViewHolder) convertView.getTag();
		}

		VedioScheduleInfo schedule = schedules.get(position);
		holder.nameText.setText(schedule.getName());

		holder.startTimeText.setText(DateFormats.hourMinuteFormat().format(schedule.getStartTime()));

		// On the live row the status label and blue variants are shown. When the live row is not
		// the selected one, the label and blue variants are recoloured white.
		if (position == livePosition) {
			if (selectedPosition == livePosition) {
				holder.liveStatusText.setVisibility(View.VISIBLE);
				holder.demStatueImage.setVisibility(View.GONE);
				holder.nameBlueText.setText(schedule.getName());
				holder.startTimeBlueText.setText(DateFormats.hourMinuteFormat().format(schedule.getStartTime()));

				holder.nameText.setVisibility(View.GONE);
				holder.nameWhiteText.setVisibility(View.GONE);
				holder.nameBlueText.setVisibility(View.VISIBLE);

				holder.startTimeText.setVisibility(View.GONE);
				holder.startTimeWhiteText.setVisibility(View.GONE);
				holder.startTimeBlueText.setVisibility(View.VISIBLE);
			} else {
				holder.liveStatusText.setVisibility(View.VISIBLE);
				holder.liveStatusText.setTextColor(context.getResources().getColor(R.color.white));
				holder.demStatueImage.setVisibility(View.GONE);
				holder.nameBlueText.setText(schedule.getName());
				holder.startTimeBlueText.setText(DateFormats.hourMinuteFormat().format(schedule.getStartTime()));

				holder.nameText.setVisibility(View.GONE);
				holder.nameWhiteText.setVisibility(View.GONE);
				holder.nameBlueText.setVisibility(View.VISIBLE);
				holder.nameBlueText.setTextColor(context.getResources().getColor(R.color.white));

				holder.startTimeText.setVisibility(View.GONE);
				holder.startTimeWhiteText.setVisibility(View.GONE);
				holder.startTimeBlueText.setVisibility(View.VISIBLE);
				holder.startTimeBlueText.setTextColor(context.getResources().getColor(R.color.white));
			}

		} else if (position >= livePosition && schedule.getEndTimestamp() >= ServerTime.getSecondsInt()) {

			// Items after the live one, or not yet started, are shown in white
			if (position > livePosition || schedule.getStartTimestamp() > ServerTime.getSecondsInt()) {

				holder.liveStatusText.setVisibility(View.GONE);
				holder.demStatueImage.setVisibility(View.GONE);
				holder.nameWhiteText.setText(schedule.getName());
				holder.startTimeWhiteText.setText(DateFormats.hourMinuteFormat().format(schedule.getStartTime()));

				holder.nameText.setVisibility(View.GONE);
				holder.nameWhiteText.setVisibility(View.VISIBLE);
				holder.nameBlueText.setVisibility(View.GONE);

				holder.startTimeText.setVisibility(View.GONE);
				holder.startTimeWhiteText.setVisibility(View.VISIBLE);
				holder.startTimeBlueText.setVisibility(View.GONE);
			}
		} else {

			// The remaining rows, such as those before the live row or already ended, use the
			// default variants. These are greyed with can_not_use and lose the status image when
			// the entry is unusable.
			if (schedule.isUse() == false) {

				holder.demStatueImage.setVisibility(View.GONE);
				holder.nameText.setTextColor(context.getResources().getColor(R.color.can_not_use));
				holder.startTimeText.setTextColor(context.getResources().getColor(R.color.can_not_use));
			} else {
				holder.demStatueImage.setVisibility(View.VISIBLE);
				holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
				holder.startTimeText.setTextColor(context.getResources().getColor(R.color.white));
			}

			// This local shadows the selectedPosition field and is recomputed for every row from
			// playTime, so the field has no effect on these rows.
			int selectedPosition = ScheduleDAO.indexCurrentFromPlayTime(filteredSchedules, playTime);

			if (position == selectedPosition) {

				holder.nameText.setVisibility(View.VISIBLE);
				holder.liveStatusText.setVisibility(View.GONE);

				holder.nameWhiteText.setVisibility(View.GONE);
				holder.nameBlueText.setVisibility(View.GONE);

				holder.startTimeText.setVisibility(View.VISIBLE);
				holder.startTimeWhiteText.setVisibility(View.GONE);
				holder.startTimeBlueText.setVisibility(View.GONE);
			} else {

				holder.liveStatusText.setVisibility(View.GONE);

				holder.nameText.setText(schedule.getName());
				holder.startTimeText.setText(DateFormats.hourMinuteFormat().format(schedule.getStartTime()));
				holder.nameText.setVisibility(View.VISIBLE);
				holder.nameWhiteText.setVisibility(View.GONE);
				holder.nameBlueText.setVisibility(View.GONE);

				holder.startTimeText.setVisibility(View.VISIBLE);
				holder.startTimeWhiteText.setVisibility(View.GONE);
				holder.startTimeBlueText.setVisibility(View.GONE);
			}
		}

		// A disabled recycled row is made non-clickable, so a listener left from an earlier
		// binding is not triggered by taps.
		convertView.setClickable(isEnabled(position));
		if (isEnabled(position)) {
			convertView.setOnClickListener(new ScheduleClickListener(schedule, position));
		}
		return convertView;
	}

	/**
	 * Clearing schedules makes getCount return 0, so the list empties while the loader is visible.
	 */
	public void start() {

		schedules = null;
		notifyDataSetChanged();

		errorView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}

	public void success(Object tag) {
		List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>) tag;
		if (schedules != null && schedules.size() > 0) {
			applySchedules(schedules);
			// Scrolls so the live row sits three rows below the top: live index 10 puts row 7
			// first, and index 2 gives row 0. The sentinel checks matter because MAX_VALUE minus 3
			// is positive, and MIN_VALUE minus 3 overflows to MAX_VALUE minus 2.
			listView.setSelectionFromTop(livePosition - 3 > 0 && livePosition != Integer.MAX_VALUE && livePosition != Integer.MIN_VALUE ? livePosition - 3 : 0, 0);
		}

		// Checks the applied list, not the argument. An empty result leaves schedules null from
		// start, and a result with nothing displayable leaves an empty list; both show the empty
		// view.
		if (this.schedules != null && this.schedules.size() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void applySchedules(List<VedioScheduleInfo> schedules) {

		// Recreated when a different list is applied, so every one-minute refresh reapplies the latest list.
		if (refreshTask == null || refreshTask.schedules != schedules) {
			if (refreshTask != null) {
				handler.removeCallbacks(refreshTask);
			}
			refreshTask = new RefreshRunnable(schedules);
		}

		// Computed on the unfiltered list, so it indexes the raw schedule until the loop below
		// adjusts it.
		livePosition = ScheduleDAO.indexCurrent(schedules);

		if (playTime == 0) {
			this.selectedPosition = livePosition;
		}

		this.schedules = filterDisplayable(schedules);

		// loop bound is the live index before hidden items are subtracted
		int originalLivePosition = livePosition;
		if (originalLivePosition >= 0) {
			// Example: a raw live index of 4 with entries 1 and 3 hidden lowers livePosition to 2,
			// the live entry's index in the filtered list.
			for (int i = 0; i <= originalLivePosition; i++) {

				VedioScheduleInfo info = schedules.get(i);
				if (info.isDisp() == false || info.isOwnCreate()) {
					livePosition--;
				}
			}

			notifyDataSetChanged();

			// A refresh is posted only when an entry follows the live one and has a positive start
			// timestamp, so reaching the last entry ends the one-minute cycle.
			int startTimestamp = -1;
			if (this.schedules != null) {
				if (this.schedules.size() > livePosition + 1) {
					startTimestamp = this.schedules.get(livePosition + 1).getStartTimestamp();
				}
				if (startTimestamp > 0) {
					// The delay is 60,000 ms. The runnable reapplies the same list, which
					// recomputes the live entry as time passes.
					handler.postDelayed(refreshTask, 1 * 60 * 1000);
				}
			}

		} else {

			// With no live entry there are three cases. Before the first start, MIN_VALUE treats
			// every row as upcoming, and a one-shot refresh fires at that start: a first start 90
			// seconds away posts a 90,000 ms delay. After the last end, MAX_VALUE treats every row
			// as past. Any other case keeps the negative index from indexCurrent.
			if (ServerTime.getSecondsInt() < schedules.get(0).getStartTimestamp()) {
				livePosition = Integer.MIN_VALUE;

				handler.postDelayed(new RefreshRunnable(schedules), (schedules.get(0).getStartTimestamp() - ServerTime.getSecondsInt()) * 1000);
			} else if (ServerTime.getSecondsInt() > schedules.get(schedules.size() - 1).getEndTimestamp()) {
				livePosition = Integer.MAX_VALUE;
			}

			notifyDataSetChanged();
		}

		System.out.println("selectLivePosition:" + livePosition);

	}

	/**
	 * Keeps entries that are displayable and not own-created, in their original order, and records
	 * the result in filteredSchedules. A null or empty input returns null and leaves
	 * filteredSchedules unchanged.
	 */
	private List<VedioScheduleInfo> filterDisplayable(List<VedioScheduleInfo> schedules) {
		List<VedioScheduleInfo> displaySchedules = new ArrayList<VedioScheduleInfo>();
		if (schedules != null && schedules.size() > 0) {

			for (VedioScheduleInfo schedule : schedules) {
				if (schedule.isDisp() && schedule.isOwnCreate() == false) {
					displaySchedules.add(schedule);
				}
			}

			filteredSchedules = displaySchedules;
		} else {
			return null;
		}
		return displaySchedules;
	}

	public void loading() {
		loadingView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}

	public void failure(Throwable t) {

		errorView.setVisibility(View.VISIBLE);
	}

	public void end() {

		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Cancels only the pending refresh held in refreshTask.
	 */
	public void stopRefresh() {

		handler.removeCallbacks(refreshTask);
	}
}
