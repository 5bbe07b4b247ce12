/*
 * Controls on-demand playback: the seek bar in seconds, the elapsed and total time labels, play
 * and pause, subtitles, and the episode grid for series. onPosition is the hub: it takes the
 * player state from PlayerController, the bar value from VodSeekHandler and the subtitle line from
 * SubtitleLoader. VodSeekHandler debounces drags into a seek, then holds the bar at the target
 * until playback passes it. onItemClick serves both the subtitle list and the episode grid.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import app.itv.core.types.ProgramKind;
import app.itv.launcher.main.data.SubtitleLoader;
import app.media.client.core.playback.listener.OnVedioChangeListener;
import app.player.control.PlayReport;
import app.player.control.PlayerController;
import app.ui.adapter.HistoryAdapter;
import app.ui.adapter.SubtitleAdapter;
import app.itv.core.types.PlayerState;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.mobile.tv.R;

import java.util.List;
import java.util.Locale;

public class PCVodFragment extends AbsPControllerFragment implements OnVedioChangeListener, AdapterView.OnItemClickListener {

    private VodSeekHandler seekHandler = new VodSeekHandler();

    /**
     * Created in onActivityCreated only when detailInfo is set; while it is null, no subtitle text
     * is shown.
     */
    private SubtitleLoader subtitleManager = null;


    /**
     * Last state read from PlayerController, refreshed on each position event.
     */
    private PlayerState playState = null;

    /**
     * Returns from the subtitle chooser to the middle menu after a choice is made.
     */
    private void showPlayerView() {
        subtitleList.setVisibility(View.GONE);
        midMenuLayout.setVisibility(View.VISIBLE);
    }

    private void addListeners() {
        player.getListeners().addOnPositionListener(this);
        player.getListeners().addOnVedioChangeListener(this);
    }

    private void removeListeners() {
        player.getListeners().removeOnPositionListener(this);
        player.getListeners().removeOnVedioChangeListener(this);
    }

    @Override
    public void toggleLinkVodList() {
        super.toggleLinkVodList();

        // 载入连续剧列表
        if (detailInfo == null) {
            return;
        }
        // An episode is resolved to its parent series so the grid lists every episode.
        final VedioDetailInfo info = detailInfo.getType() == ProgramKind.LINK_VOD_CHILD ?
                (VedioDetailInfo) detailInfo.getParent() : (VedioDetailInfo) detailInfo;
        // The grid is cleared before the async load, so a stale list does not show while loading
        // or when nothing comes back.
        linkVodGrid.setAdapter(null);
        SeriesDAO.load(info, new ICallback.AbsCallback() {

            @Override
            public void loading() {
                super.loading();
            }

            @Override
            public void end() {
                super.end();
            }

            @Override
            public void success(Object result) {
                if (result == null) {
                    return;
                }
                VedioDetailInfo linkVod = (VedioDetailInfo) result;
                List<VedioDetailInfo> childs = linkVod.getChild();

                // A missing or empty child list leaves the grid empty.
                if (childs != null && childs.size() > 0) {
                    linkVodGrid.setAdapter(new HistoryAdapter(getActivity(), childs));
                    linkVodGrid.setOnItemClickListener(PCVodFragment.this);
                }
            }
        });
    }

    @Override
    public void showPlayButton(boolean animation) {
        super.showPlayButton(animation);
        // Pause and resume act on the player in every case, with no check of the controller's play
        // request.
        player.pause(getActivity(), null);
    }

    @Override
    public void showPauseButton(boolean animation) {
        super.showPauseButton(animation);
        player.resume(getActivity(), null);
    }


    @Override
    public void onPosition(final int duration, final int position, final int playerState) {

        super.onPosition(duration, position, playerState);

        playState = PlayerController.getInstance().getPlayerState();

        // States other than playing and paused leave the buttons as they are.
        if (PlayerState.PLAYING == playState) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        } else if (PlayerState.PAUSE == playState) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        // During or just after a seek this is the seek target, so the label and the bar agree.
        int progress = seekHandler.getSeekProgress(position);
        startTimeText.setText(formatTime(progress));
        vodSeek.setProgress(progress);
        vodSeek.setMax(duration);


        if (detailInfo == null) {
            return;
        }
        // Title, description and time labels are written only while the controls are shown; the
        // player's own info is preferred over detailInfo.
        if (isControlsVisible()) {

            VedioBaseInfo playInfo = player.getBaseInfo();
            if (playInfo == null) {
                playInfo = detailInfo;
            }
            startTimeText.setText(formatTime(progress));
            endTimeText.setText(formatTime(duration));

            titleText.setText(playInfo.getName());
            if (playInfo instanceof VedioDetailInfo) {
                descText.setText(((VedioDetailInfo) playInfo).getDesc());
            }
            midTitleText.setText(playInfo.getName());
        }

        if (subtitleManager != null) {
            // Subtitle lookup uses the same progress as the bar, so the text follows a pending
            // seek.
            String subtitle = subtitleManager.getSubtitleText(progress);
            subtitleText.setText(subtitle);
        }
    }

    @Override
    public void onVedioChange(final VedioBaseInfo detailInfo) {
        if (detailInfo != null) {
            vodSeek.setProgress(0);
            titleText.setText(detailInfo.getName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (detailInfo != null) {
            // The episode grid button appears only for series and their episodes.
            if (detailInfo.getType() == ProgramKind.LINK_VOD ||
                    detailInfo.getType() == ProgramKind.LINK_VOD_CHILD) {
                linkVodButton.setVisibility(View.VISIBLE);
            }
            // When subtitles load successfully, the subtitle button appears and the list is
            // filled.
            subtitleManager = new SubtitleLoader(getActivity(), detailInfo, new ICallback.AbsCallback() {
                @Override
                public void success(Object result) {
                    List list = (List) result;
                    subtitleButton.setVisibility(View.VISIBLE);
                    SubtitleAdapter adapter = new SubtitleAdapter(getActivity(), list);
                    subtitleList.setAdapter(adapter);
                }
            });
            subtitleList.setOnItemClickListener(this);
        }
        addListeners();
        // Initial sync with the player; listeners are added first so later callbacks are not
        // missed.
        onVedioChange(detailInfo);
        try {
            onPosition(player.getDuration(), player.getPosition(), player.getElapsedTime());
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        vodSeek.setVisibility(View.VISIBLE);
        vodSeek.setOnSeekBarChangeListener(seekHandler);
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long rowId) {
        // One handler serves two views, told apart by the parent's id.
        if (parent.getId() == R.id.subtitle_listview) {
            SubtitleAdapter adapter = (SubtitleAdapter) parent.getAdapter();
            adapter.setSelectedIndex(index);
            adapter.notifyDataSetChanged();
            subtitleManager.selectSubtitle(adapter.getItem(index));
            showPlayerView();
        } else if (parent.getId() == R.id.pc_mid_linkvod_grid) {
            VedioDetailInfo child = (VedioDetailInfo) linkVodGrid.getAdapter().getItem
                    (index);
            // Plays the chosen episode through the shared controller.
            PlayerController.getInstance().play(getActivity(), null, child, PlayReport.PlayType.NOT_EXPLICITLY);
        }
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
     * Formats seconds as mm:ss below one hour and as hh:mm:ss from one hour on. For example, 125
     * gives "02:05"; 3725 gives 62 minutes, then hour 1, minute 2 and second 5, so "01:02:05".
     */
    public static String formatTime(final int runTime) {
        String str;
        if (runTime >= 3600) {
            int min = runTime / 60;
            int hour = min / 60;
            min = min % 60;
            int second = runTime % 60;
            str = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, min, second);
        } else {
            int min = runTime / 60;
            int second = runTime % 60;
            str = String.format(Locale.ENGLISH, "%02d:%02d", min, second);
        }
        return str;
    }


    /**
     * Debounces drags into one seek after a second without movement, via message 51, then keeps
     * the bar at the target until the player catches up.
     */
    private class VodSeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener {

        /**
         * Once the drag has ended, zero is read as having no pending target.
         */
        private int seekTarget = 0;

        private boolean seeking = false;

        /**
         * While dragging, the thumb value wins. After that, when the controller has no play
         * request, the bar is held at the target until reported progress passes it, and then the
         * target is cleared. For example, with a target of 300, a report of 12 shows 300, while a
         * report of 301 shows 301 and resets the target.
         */
        public int getSeekProgress(int progress) {
            if (seeking) {
                return getSeekHandler(PCVodFragment.this).seekTarget;
            }

            if (getSeekHandler(PCVodFragment.this).seekTarget != 0 && !getPlayerController().isPlayRequested()) {
                if (progress > getSeekHandler(PCVodFragment.this).seekTarget) {
                    getSeekHandler(PCVodFragment.this).seekTarget = 0;
                } else {
                    progress = getSeekHandler(PCVodFragment.this).seekTarget;
                }
            }

            return progress;
        }

        @Override
        public void handleMessage(Message msg) {

            seeking = false;

            if (getPlayerController().isPlayRequested()) {
                getPlayerController().seek(seekTarget);
            } else {
                player.seekTo(getActivity(), null, seekTarget);
            }

            vodSeek.requestFocus();
            // Resumes playback after the seek by going through showPauseButton.
            showPauseButton(false);

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                seeking = true;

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
    private VodSeekHandler getSeekHandler(PCVodFragment container) {

        return container.seekHandler;
    }
}
