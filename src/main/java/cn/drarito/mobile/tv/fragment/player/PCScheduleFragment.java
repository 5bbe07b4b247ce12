/*
 * Drives the seek bar and time labels when playing back a schedule entry, where the bar position
 * is an offset in seconds into that program. onVedioChange applies a schedule entry directly, or
 * loads today's schedule for a channel and applies the entry airing now. onPosition mirrors
 * playback into the bar, and ScheduleSeekHandler debounces drags into a seek to the chosen offset.
 * The play and pause buttons drive the player directly unless the controller has a pending play
 * request.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.media.client.core.playback.listener.OnVedioChangeListener;
import app.time.DateFormats;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.mobile.tv.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PCScheduleFragment extends AbsPControllerFragment implements OnVedioChangeListener {

    private ScheduleSeekHandler seekHandler = new ScheduleSeekHandler();

    /**
     * Program start as hours:minutes:seconds, shown next to the bar's progress.
     */
    private String currentTime = "00:00:00";

    private void addListeners() {
        player.getListeners().addOnPositionListener(this);
        player.getListeners().addOnVedioChangeListener(this);
    }

    private void removeListeners() {
        player.getListeners().removeOnPositionListener(this);
        player.getListeners().removeOnVedioChangeListener(this);
    }

    @Override
    public void toggleDescription() {
        hideAllViews();
        if (scheduleList.getVisibility() == View.VISIBLE) {
            scheduleList.setVisibility(View.GONE);
        } else {
            scheduleList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showPlayButton(boolean animation) {
        super.showPlayButton(animation);
        if (!getPlayerController().isPlayRequested()) {
            player.pause(getActivity(), null);
        }
    }

    @Override
    public void showPauseButton(boolean animation) {
        super.showPauseButton(animation);
        if (!getPlayerController().isPlayRequested()) {
            player.resume(getActivity(), null);
        }
    }

    @Override
    public void onPosition(int duration, int position, int playerState) {
        super.onPosition(duration, position, playerState);
        // Updates on every position event; getSeekProgress holds the seek target for three seconds
        // after a drag.
        scheduleSeek.setTimeProgress(seekHandler.getSeekProgress(position), currentTime);
        scheduleSeek.postInvalidate();
    }

    @Override
    public void onVedioChange(VedioBaseInfo detailInfo) {
        if (detailInfo == null) {
            return;
        }
        if (detailInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo schedule = (VedioScheduleInfo) detailInfo;
            // Non-displayable entries get a disabled bar and keep the previous title.
            if (schedule.isDisp()) {
                scheduleSeek.setEnabled(true);
                titleText.setText(detailInfo.getName());
            } else {
                scheduleSeek.setEnabled(false);
            }
            Date startTime = schedule.getStartTime();
            currentTime = DateFormats.hourMinuteSecondFormat().format(startTime);
            startTimeText.setText(currentTime);

            // 计算出节目时长
            int program_duration = schedule.getEndTimestamp() - schedule.getStartTimestamp();
            // The timestamp difference is added to the start as seconds. For example, timestamps
            // 72000 and 74700 differ by 2700, so a 20:00:00 start shows a 20:45:00 end and the bar
            // runs from 0 to 2700.
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(startTime);
            endCalendar.add(Calendar.SECOND, program_duration);
            endTimeText.setText(DateFormats.hourMinuteSecondFormat().format(endCalendar.getTime()));
            scheduleSeek.setProgress(0);
            scheduleSeek.setMax(program_duration);
        } else {
            // A channel: loads today's schedule by server date and re-enters with the entry airing
            // now; a negative index leaves the bar as it is.
            ScheduleDAO.load(detailInfo, ServerTime.getDate(), new ICallback.AbsCallback() {

                @Override
                public void success(Object result) {
                    List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>) result;
                    int index = ScheduleDAO.indexCurrent(schedules);
                    if (index >= 0){
                        onVedioChange(schedules.get(index));
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addListeners();
        // Brings the bar in line with current playback before any listener callback arrives.
        onVedioChange(player.getBaseInfo());
        onPosition(player.getDuration(), player.getPosition(), player.getElapsedTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        scheduleSeek.setVisibility(View.VISIBLE);
        scheduleSeek.setOnSeekBarChangeListener(seekHandler);

        Drawable firstDr = getResources().getDrawable(R.drawable.live_seekbar_first_time);

        scheduleSeek.setProgressLabelBackground(firstDr);
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        addListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        removeListeners();
    }

    /**
     * Debounces drags: each user move stores the target and restarts a one-second timer carrying
     * message 51. When the timer fires, the player seeks straight to that offset with no
     * conversion to a live delay.
     */
    private class ScheduleSeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener {

        private int seekTarget = 0;

        private long lastSeekTime = 0;

        public int getSeekProgress(int progress) {
            if (System.currentTimeMillis() - getSeekHandler(PCScheduleFragment.this).lastSeekTime <=
                    3000L) {
                return getSeekHandler(PCScheduleFragment.this).seekTarget;
            }
            return progress;
        }

        @Override
        public void handleMessage(Message msg) {

            // Refreshing lastSeekTime here restarts the three-second hold, so the bar stays at the
            // target while the seek takes effect.
            lastSeekTime = System.currentTimeMillis();

            timeShiftEnabled = true;
            if (getPlayerController().isPlayRequested()) {
                getPlayerController().seek(seekTarget);
            } else {
                player.seekTo(getActivity(), null, seekTarget);
            }
            scheduleSeek.requestFocus();

            // Playback resumes after a seek, which also runs the resume logic in showPauseButton.
            showPauseButton(false);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                lastSeekTime = System.currentTimeMillis();

                seekTarget = progress;

                removeMessages(51);
                sendEmptyMessageDelayed(51, 1000L);

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Reads the handler of the given container rather than of this.
     */
    private ScheduleSeekHandler getSeekHandler(PCScheduleFragment container) {
        return container.seekHandler;
    }
}
