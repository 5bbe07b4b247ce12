/*
 * Drives the seek bar, time labels and title of the player controls for a live channel.
 * onVedioChange resolves the program on air, either from a schedule entry directly or by loading
 * today's schedule for a channel, and sets the bar's range to the program length in seconds.
 * onPosition pushes the playback position into the bar unless the user is dragging. SeekHandler
 * turns a finished drag into a seek expressed as a delay behind the live edge. Listeners are
 * attached in onActivityCreated and onStart and removed in onStop.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.itv.core.types.StreamType;
import app.launcher.data.SmartManager;
import app.media.client.core.playback.listener.OnVedioChangeListener;
import app.player.core.PlayerManager;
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

public class PCLiveFragment extends AbsPControllerFragment implements OnVedioChangeListener {

    /**
     * Serves as both the seek bar listener and a Handler; onPosition reads its seekTarget and
     * lastSeekTime to keep the bar where the user left it.
     */
    private SeekHandler seekHandler = new SeekHandler();

    /**
     * Start of the current program as hours:minutes:seconds, handed to the seek bar as its
     * secondary time label.
     */
    private String currentTime = "00:00:00";

    /**
     * True from the first user drag until the debounced seek runs; while it is true, onPosition
     * leaves the bar alone.
     */
    private boolean seeking = false;

    /**
     * Start of the current program; it stays null until a schedule entry is applied, and
     * computeDelay then returns 0.
     */
    private Date startTime = null;

    /**
     * Static, so the value written by the latest onVedioChange is shared by every instance of this
     * fragment; false disables the bar.
     */
    private static boolean canSeek = true;

    private static final String TEST_KEY = "demoapp.ceshi";

    private void addListeners() {
        player.getListeners().addOnPositionListener(this);
        player.getListeners().addOnVedioChangeListener(this);
    }

    /**
     * Returns how many seconds the seek target lies behind live: the seconds elapsed since
     * startTime minus seekTime. For example, a program that started 1800 s ago with the bar
     * dragged to 600 gives 1200.
     */
    private int computeDelay(Date startTime, int seekTime) {

        if (startTime == null) {
            return 0;
        }
        return (int) (System.currentTimeMillis() - startTime.getTime()) / 1000 - seekTime;
    }

    /**
     * Multi-type channels and programs without seek permission get a disabled, unfocusable bar, so
     * key navigation skips it.
     */
    private void updateSeekBarEnabled() {
        if (PlayerManager.getInstance().getChannelType() == StreamType.TYPE_MULTI || !canSeek) {
            liveSeek.setEnabled(false);
            liveSeek.setFocusable(false);
            liveSeek.setFocusableInTouchMode(false);

        } else {
            liveSeek.setEnabled(true);
            liveSeek.setFocusable(true);
            liveSeek.setFocusableInTouchMode(true);
        }
    }

    private void removeListeners() {
        player.getListeners().removeOnPositionListener(this);
        player.getListeners().removeOnVedioChangeListener(this);
    }

    @Override
    public void showPlayButton(boolean animation) {
        // 没有暂停功能
    }

    @Override
    public void showPauseButton(boolean animation) {
        // 没有暂停功能
    }

    @Override
    public void toggleDescription() {
        // Other overlays are hidden first so the schedule list never appears on top of them.
        hideAllViews();
        if (scheduleList.getVisibility() == View.VISIBLE) {
            scheduleList.setVisibility(View.GONE);
        } else {
            scheduleList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void toggleControls() {

        // Re-applies the seek rule each time the controls toggle, since canSeek or the channel
        // type may have changed after the view was created.
        if (PlayerManager.getInstance().getChannelType() == StreamType.TYPE_MULTI || !canSeek) {
            liveSeek.setEnabled(false);
            liveSeek.setFocusable(false);
            liveSeek.setFocusableInTouchMode(false);

        } else {
            liveSeek.setEnabled(true);
            liveSeek.setFocusable(true);
            liveSeek.setFocusableInTouchMode(true);
        }

        super.toggleControls();

    }

    @Override
    public void onPosition(int duration, int position, int playerState) {
        super.onPosition(duration, position, playerState);

        // Skipped during a drag so player updates do not pull the thumb away from where the user
        // is moving it.
        if (!seeking) {
            // 没在操作
            liveSeek.setSecondaryTime(playerState, currentTime);
            // For three seconds after a seek, getSeekProgress keeps showing the seek target, which
            // covers the time the stream needs to jump.
            liveSeek.setCurrentProgress(seekHandler.getSeekProgress(position));
            liveSeek.postInvalidate();
        }

        // When playback reaches the last second, onVedioChange is re-run on the current detailInfo
        // so the labels and range are refreshed from it.
        if (SmartManager.getInstance().isPlayRequested()) {
            if (position >= (duration - 1)) {
                onVedioChange(this.detailInfo);
            }
        }
    }

    @Override
    public void onVedioChange(VedioBaseInfo detailInfo) {
        if (detailInfo == null) {
            return;
        }
        // Time shift is switched off on every program change and switched back on only once the
        // user actually seeks.
        timeShiftEnabled = false;
        if (detailInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo schedule = (VedioScheduleInfo) detailInfo;
            // Seeking is allowed only for entries that are displayable, not own-created and in
            // use.
            if (schedule.isDisp() && !schedule.isOwnCreate() && schedule.isUse()) {
                canSeek = true;
            } else {
                canSeek = false;
            }
            updateSeekBarEnabled();

            startTime = schedule.getStartTime();
            currentTime = DateFormats.hourMinuteSecondFormat().format(startTime);
            startTimeText.setText(currentTime);

            // 计算出节目时长
            int program_duration = schedule.getEndTimestamp() - schedule.getStartTimestamp();
            // Adds the timestamp difference to the start time as seconds. For instance, start
            // 36000 and end 39600 give 3600, so a 10:00:00 start shows an 11:00:00 end and the bar
            // runs from 0 to 3600.
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(startTime);
            endCalendar.add(Calendar.SECOND, program_duration);
            endTimeText.setText(DateFormats.hourMinuteSecondFormat().format(endCalendar.getTime()));
            liveSeek.setProgress(0);
            liveSeek.setSecondaryTime(0, currentTime);
            liveSeek.setMax(program_duration);

            // The title is replaced only for displayable entries that are not own-created;
            // otherwise the previous title stays.
            if (schedule.isDisp() && !schedule.isOwnCreate()) {
                // 是实体节目
                VedioBaseInfo channel = schedule.getParent();
                if (channel != null) {
                    titleText.setText("[" + channel.getNumber() + "]" + channel.getName() + "-" +
                            schedule.getName());
                } else {
                    titleText.setText(schedule.getName());
                }
            }
        } else {
            // A channel rather than a program: today's schedule, by server date, is loaded and the
            // entry airing now is looked up.
            ScheduleDAO.load(detailInfo, ServerTime.getDate(), new ICallback.AbsCallback() {

                @Override
                public void success(Object result) {
                    List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>) result;
                    int index = ScheduleDAO.indexCurrent(schedules);
                    // A negative index means nothing is airing now, so nothing is updated.
                    if (index >= 0) {
                        VedioScheduleInfo schedule = schedules.get(index);
                        if (!schedule.isOwnCreate()) {
                            // For a non-displayable current entry, the loop walks backwards to the
                            // nearest earlier displayable entry and takes the channel from it,
                            // while the name still comes from the current entry.
                            if (!schedule.isDisp()) {
                                for (int i = index - 1; i > 0; i--) {
                                    VedioScheduleInfo tmp = schedules.get(i);
                                    if (tmp.isDisp()) {

                                        VedioBaseInfo channel = tmp.getParent();
                                        if (channel != null) {
                                            titleText.setText("[" + channel.getNumber() + "]" +
                                                    channel.getName() + "-" + schedule.getName
                                                    ());
                                        } else {
                                            titleText.setText(schedule.getName());
                                        }
                                        break;
                                    }
                                }
                            } else {
                                VedioBaseInfo channel = schedule.getParent();
                                if (channel != null) {
                                    titleText.setText("[" + channel.getNumber() + "]" + channel
                                            .getName() + "-" + schedule.getName());
                                } else {
                                    titleText.setText(schedule.getName());
                                }
                            }
                        }

                        // Recursing with the schedule entry takes the first branch, which sets the
                        // range, the labels and canSeek.
                        onVedioChange(schedule);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addListeners();
        // Brings the controls in line with whatever is already playing before the first listener
        // callback arrives.
        onVedioChange(player.getBaseInfo());
        onPosition(player.getDuration(), player.getPosition(), player.getElapsedTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        liveSeek.setVisibility(View.VISIBLE);
        // seekHandler receives all drag events; see SeekHandler for the debounce.
        liveSeek.setOnSeekBarChangeListener(seekHandler);

        Drawable firstDr = getResources().getDrawable(R.drawable.live_seekbar_first_time);
        Drawable secondDr = getResources().getDrawable(R.drawable.live_seekbar_second_time);

        liveSeek.setProgressLabelBackground(firstDr);
        liveSeek.setSecondaryProgressLabelBackground(secondDr);

        // Live playback has no pause, so both buttons stay hidden; onResume hides them again in
        // case the base class showed them.
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);

        // Applies the current canSeek to the new bar; an earlier instance may already have set it.
        updateSeekBarEnabled();

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        addListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are removed here and re-added in onStart.
        removeListeners();
    }

    /**
     * Debounces drags: every user move restarts a one-second timer carrying message 51, and the
     * seek is sent to the player only when that timer fires.
     */
    private class SeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener {

        private int seekTarget = 0;

        /**
         * Wall-clock milliseconds of the latest drag or seek; getSeekProgress measures its
         * three-second hold against this value.
         */
        private long lastSeekTime = 0;

        public int getSeekProgress(int progress) {
            if (System.currentTimeMillis() - getSeekHandler(PCLiveFragment.this).lastSeekTime <=
                    3000L) {
                return getSeekHandler(PCLiveFragment.this).seekTarget;
            }
            return progress;
        }

        @Override
        public void handleMessage(Message msg) {

            seeking = false;
            lastSeekTime = System.currentTimeMillis();
            // The secondary progress is read before the seek so that a near-live target can snap
            // to it.
            int secondaryProgress = liveSeek.getSecondaryProgress();

            int delay = getLiveDelay(PCLiveFragment.this, getStartTime(PCLiveFragment.this), seekTarget);
            Log.d("demoapp.live", "live delay" + delay);
            // Targets less than 60 s behind live count as live: seekTarget snaps to the secondary
            // progress and the delay becomes 0. For example, dragging to 1780 in a program that
            // started 1800 s ago gives a delay of 20, which returns playback to live.
            if (delay < 60) {
                seekTarget = secondaryProgress;
                delay = 0;
            }

            timeShiftEnabled = true;
            // The controller path is used while the controller has a pending play request;
            // otherwise the player seeks directly. Both paths receive the same delay.
            if (getPlayerController().isPlayRequested()) {
                getPlayerController().seek(delay);
            } else {
                player.seekTo(getActivity(), null, delay);
            }
            // Focus returns to the bar so remote keys keep adjusting it.
            liveSeek.requestFocus();
            showPauseButton(false);

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                seeking = true;
                lastSeekTime = System.currentTimeMillis();

                seekTarget = progress;

                // Drops any pending seek so only the final position of a continuous drag is used.
                // For example, moves at 0.0 s, 0.4 s and 0.8 s send a single seek at 1.8 s.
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
     * These accessors read fields of the given container instance rather than of this.
     */
    private SeekHandler getSeekHandler(PCLiveFragment container) {

        return container.seekHandler;
    }


    private Date getStartTime(PCLiveFragment container) {

        return container.startTime;

    }


    private int getLiveDelay(PCLiveFragment container, Date startTime, int seekTime) {

        return container.computeDelay(startTime, seekTime);

    }
}
