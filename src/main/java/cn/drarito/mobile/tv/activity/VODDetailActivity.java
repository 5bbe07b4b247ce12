/*
 * Shows a video-on-demand program passed in the intent under "vodInfo". It loads its full details
 * and, for LINK_VOD programs, its episode list, then queries viewing history to mark watched
 * episodes and show a resume line. FavoriteManager reports favorite state through onToggle, and
 * the favorite button's tag holds the last reported state that toggleFavorite flips. The play and
 * history buttons open PlayerActivity with a ContinueChoice, and push sends the current item to a
 * set-top box through SmartManager, or over MqttClient when no device is listed. onCreate records
 * the EPG domain and node id, and onResume finishes the screen if either has since changed.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.adverts.net.StringUtils;
import app.itv.core.types.RecordAction;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;
import app.media.client.core.playback.listener.OnToggleListener;
import app.player.control.FavoriteManager;
import app.ui.adapter.DramaAdapter;
import app.launcher.data.SmartManager;
import app.launcher.data.MqttClient;
import app.launcher.data.TextUtils2;
import app.launcher.data.DialogFactory;
import app.launcher.data.MediaScanner;
import app.launcher.data.AppPreferences;
import app.dialog.ConfirmDialog;
import app.dialog.NetworkDisconnectDialog;
import app.dialog.ConnectionHelper;
import app.dialog.LoginDialog;
import app.continueplay.ContinuePlayCallback.ContinueChoice;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Locale;

/**
 * 点播影片详情
 */
public class VODDetailActivity extends BaseActivity implements View.OnClickListener, OnToggleListener {

    // 加载影片详情错误码
    private static final int ERROR_INTIAL_CODE = 651;
    // 影片详情对象
    public VedioDetailInfo detailInfo = null;

    /**
     * Refers to the activity itself; used as the Glide and DramaAdapter context and read before
     * onCreate runs.
     */
    public android.content.Context context = this;

    // 上次记录的EPG域名和节点
    public String epgDomain = null;
    /**
     * Compared with the live values in onResume; both are set only after a non-null detailInfo is
     * found in onCreate.
     */
    public String nodeId = null;

    /**
     * Stays null until a history query returns a record and the episode grid already has an
     * adapter; pushToTv, pushToStb and the history button use it to decide between the selected
     * episode and the whole program.
     */
    public DramaAdapter dramaAdapter;

    public GridView dramaGrid;

    public TextView descText;

    public ImageView favoriteButton;

    public RadioButton dramaTab;

    public ProgressBar favoriteLoading;

    public RadioButton descTab;

    public View dramaContent;

    public ImageView parentalImage;

    public View viewHistoryView;

    public TextView viewHistoryText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_detail);
        // The intent copy is only a starting point; loadDetail later replaces detailInfo with the
        // server copy.
        detailInfo = (VedioDetailInfo) getIntent().getSerializableExtra("vodInfo");
        // Without program data nothing can be shown, so the screen closes before any view or
        // listener is set up.
        if (detailInfo == null) {
            finish();
            return;
        }
        // initViews starts the detail, favorite and series requests, so it must run after
        // detailInfo is known.
        initViews();
        // 记录当前的EPG域名和节点, 如果发生了更换,需要退出
        epgDomain = ItvContext.getEpgDomain();
        nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        findViewById(R.id.btn_play).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.detail_name)).setText(detailInfo.getName());
        findViewById(R.id.btn_vod_detail_view_history).setOnClickListener(this);
        findViewById(R.id.btn_vod_detail_push).setOnClickListener(this);
        parentalImage = (ImageView) findViewById(R.id.parental_img);
        ImageView detailImg = (ImageView) findViewById(R.id.detail_img);
        String url = detailInfo.getImageUrl();
        // With an empty URL the layout's default image is left in place.
        if (!TextUtils2.isEmptySequence(url)) {
            Glide.with(context).load(url).into(detailImg);
        }
        favoriteButton = (ImageView) findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(this);
        favoriteLoading = (ProgressBar) findViewById(R.id.favorite_loading);
        // Registered before queryFavorite runs below, so the query result reaches
        // onToggle.
        FavoriteManager.getInstance().setOnFavoriteStateListener(this);
        viewHistoryView = findViewById(R.id.view_history);
        viewHistoryText = (TextView) findViewById(R.id.txt_vod_detail_view_history);
        initDramaViews();
        // The detail, favorite and series requests are all started here without waiting for each
        // other, so their callbacks can arrive in any order.
        loadDetail();
        FavoriteManager.getInstance().queryFavorite(detailInfo);
        // Only LINK_VOD programs have episodes, so only they query the series; other kinds never
        // get a grid adapter.
        if (detailInfo.getType() == ProgramKind.LINK_VOD) {
            // 加载剧集
            loadSeries();
        }
    }

    private void initDramaViews() {
        descText = (TextView) findViewById(R.id.desc_content);
        dramaGrid = (GridView) findViewById(R.id.drama);
        dramaContent = findViewById(R.id.drama_content);
        dramaTab = (RadioButton) findViewById(R.id.tab_drama);
        descTab = (RadioButton) findViewById(R.id.tab_desc);
        // For LINK_VOD programs the two radio buttons act as tabs: each listener unchecks the
        // other and swaps which of the description and episode panes is visible.
        if (detailInfo.getType() == ProgramKind.LINK_VOD) {
            dramaTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        descTab.setChecked(false);
                        descText.setVisibility(View.GONE);
                        dramaContent.setVisibility(View.VISIBLE);
                    }

                }
            });
            descTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        dramaTab.setChecked(false);
                        descText.setVisibility(View.VISIBLE);
                        dramaContent.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Non-series programs get a single tab. The description tab is hidden, and the episode
            // tab is relabelled with the description title and shows the description pane.
            descTab.setVisibility(View.GONE);
            dramaTab.setText(getResources().getString(R.string.detail_tab_desc));
            descText.setVisibility(View.VISIBLE);
            dramaContent.setVisibility(View.GONE);
        }
    }

    /**
     * 加载影片简介详情
     */
    private void loadDetail() {
        VedioDetailDAO.load(detailInfo, new ICallback() {

            @Override
            public void start() {
            }

            @Override
            public void loading() {

            }

            @Override
            public void success(Object result) {
                // 显示详情信息
                VedioDetailInfo detail = (VedioDetailInfo) result;
                if (detail == null) {
                    return;
                }
                // The server copy replaces the intent copy, keeping the episodes that loadSeries
                // may have set on it first. A null result keeps the intent copy.
                if (detailInfo.getChild() != null) {
                    detail.setChild(detailInfo.getChild());
                }
                detailInfo = detail;
                // The description is rendered as HTML; when it is blank the text view keeps its
                // layout text.
                if (!StringUtils.isBlank(detailInfo.getDesc())) {
                    descText.setText(Html.fromHtml(detailInfo.getDesc()));
                }
            }

            @Override
            public void failure(Throwable e) {

                // Used when the failure is not a PlayException and carries no display code of its
                // own.
                int code = ERROR_INTIAL_CODE;
                if (e instanceof PlayException) {
                    code = ((PlayException) e).getDisplayCode();
                }
                // Confirming closes the whole detail screen; with no cancel button and
                // setCancelable(false), the dialog can only be dismissed that way.
                ConfirmDialog dialog = DialogFactory.createConfirmDialog(VODDetailActivity.this, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.cancel();
                        finish();
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {

                    }
                });
                dialog.setOkOnly(getString(R.string.btn_sure));
                // These two display codes get their own message text; every other code gets the
                // generic server-connection message.
                if (code == 210301 || code == 210102) {
                    dialog.setContentText(getString(R.string.error__301));
                } else {
                    dialog.setContentText(getString(R.string.error_connect_server));
                }
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void end() {
                ((TextView) findViewById(R.id.director)).setText(String.format(getResources().getString(R.string.vod_director),
                        (detailInfo.getDirector() != null ? detailInfo.getDirector() : "")));
                ((TextView) findViewById(R.id.actor)).setText(String.format(getResources().getString(R.string.vod_actor),
                        (detailInfo.getActor() != null ? detailInfo.getActor() : "")));
                ((TextView) findViewById(R.id.language)).setText(String.format(getResources().getString(R.string.vod_language),
                        (detailInfo.getLanguage() != null ? detailInfo.getLanguage() : "")));
                ((TextView) findViewById(R.id.duration)).setText(String.format(getResources().getString(R.string.vod_duration),
                        (detailInfo.getLength() > 0 ? formatLength(detailInfo.getLength()) : "")));
            }
        });
    }

    /**
     * 将秒数格式化为 HH:mm:ss 或 mm:ss
     */
    private String formatLength(int duration) {
        // Input is seconds. Example 3725: mins 62, hours 1, mins 2, seconds 5, giving "01:02:05".
        // Example 125: "02:05". Hours are shown only from 3600 seconds up.
        String res = "";
        if (duration >= 3600) {
            int mins = duration / 60;
            int hours = mins / 60;
            mins = mins % 60;
            duration = duration % 60;
            res = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, mins, duration);
        } else {
            int mins = duration / 60;
            duration = duration % 60;
            res = String.format(Locale.ENGLISH, "%02d:%02d", mins, duration);
        }
        return res;
    }

    /**
     * 加载剧集列表
     */
    private void loadSeries() {
        SeriesDAO.load(detailInfo, new ICallback.AbsCallback() {

            @Override
            public void success(Object result) {
                VedioDetailInfo detail = (VedioDetailInfo) result;
                if (detail == null) {
                    return;
                }
                List<VedioDetailInfo> list = detail.getChild();
                // The children are stored even when the list is null or empty, so loadDetail's
                // later success copies whatever this set.
                detailInfo.setChild(list);
                if (list != null && list.size() > 0) {
                    // The grid appears and gets an adapter only for a non-empty list; the history
                    // query starts only after that, so it can mark episodes.
                    dramaGrid.setVisibility(View.VISIBLE);
                    dramaGrid.setAdapter(new DramaAdapter(context, list));
                    dramaGrid.setOnItemClickListener(new ChildItemClickListener());
                    // 查看历史view
                    loadViewHistory(detailInfo);
                }
            }

            @Override
            public void loading() {
                super.loading();

            }

            @Override
            public void end() {
                super.end();
            }
        });
    }

    /**
     * 显示最近播放记录
     */
    private void loadViewHistory(final VedioDetailInfo detail) {
        // Also called from every onResume, which can run before the series request has filled the
        // grid; that case falls into the plain bookmark branch below.
        new ViewHistoryRetrofitRequest(RecordAction.QUERY, null, detail, 0).request(new IRequest.RequestCallback() {

            @Override
            public void success(IRequest iRequest) {
                ViewHistoryRetrofitRequest request = (ViewHistoryRetrofitRequest) iRequest;
                ViewHistoryInfo lastHistory = request.getHistoryInfo();
                if (lastHistory == null) {
                    return;
                }
                // The bookmark index is the episode number watched last; -1 means the record is
                // not tied to an episode.
                int historyIndex = lastHistory.getBookmarkIndex();
                // Assigning the field here is what enables episode-based play and push elsewhere;
                // the assignment happens even when the grid has no adapter, leaving the field
                // null.
                dramaAdapter = (DramaAdapter) dramaGrid.getAdapter();
                if (dramaAdapter == null || historyIndex == -1 || detail.getChild() == null) {
                    // Without an adapter, an episode index or children, only the resume time is
                    // shown, with no episode number.
                    viewHistoryView.setVisibility(View.VISIBLE);
                    viewHistoryText.setText(
                            getString(R.string.play_continue_lastplay) + "   " + TextUtils2.formatDuration(Integer.valueOf(lastHistory.getBookmark()))
                    );
                    return;
                }
                // Finds the list position of the episode whose index matches the bookmark.
                // Example: children indexed 1, 2, 3 and historyIndex 2 give position 1. If none
                // matches, the loop ends at the last position.
                int position = -1;
                for (VedioDetailInfo info : detail.getChild()) {
                    position++;
                    if (info.getIndex() == historyIndex) {
                        break;
                    }
                }
				dramaAdapter.setSelectedPosition(position);
				// Every id in the history list is marked on the adapter so watched episodes can be
				// drawn differently; a null list marks none.
				List<ViewHistoryInfo> histories = request.getHistoryList();
				if (histories != null) {
					for (ViewHistoryInfo history : histories) {
						dramaAdapter.addSelectedId(history.getVedioInfo().getId());
					}
				}
				dramaAdapter.notifyDataSetChanged();
				viewHistoryView.setVisibility(View.VISIBLE);
                // Shows the resume line with the episode number built from the surrounding string
                // resources, then the bookmark formatted as a duration.
                viewHistoryText.setText(getString(R.string.play_continue_lastplay) + getString(R.string.play_continue_di) + historyIndex + getString(R.string.play_continue_ji)
                        + "   "
                        + TextUtils2.formatDuration(Integer.valueOf(lastHistory.getBookmark()))
                );
            }

            @Override
            public void failure(IRequest iRequest, Throwable e) {
                // A failed query hides the resume area, even if an earlier query had shown it.
                viewHistoryView.setVisibility(View.GONE);
            }
        });
    }

    private void showLoginPrompt() {
        LoginDialog.LoginCallback callback = new LoginDialog.LoginCallback() {
            @Override
            public void onSuccess() {
                // After a successful login the favorite action the user asked for runs straight
                // away.
                toggleFavorite();
            }

            @Override
            public void failure(Throwable e) {
                DialogFactory.showLoginFailure(VODDetailActivity.this, e.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        // Cancelling the failure dialog reopens the login prompt, so the user can
                        // retry as many times as they like.
                        showLoginPrompt();
                    }

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {

                    }
                });
            }
        };

        DialogFactory.createChoiceDialog(this, callback, false).show();
    }

    private void toggleFavorite() {
        // The tag is null until FavoriteManager first reports through onToggle; until then a tap
        // does nothing, because the current state is unknown.
        if (favoriteButton.getTag() == null) {
            return;
        }
        favoriteButton.setVisibility(View.GONE);
        favoriteLoading.setVisibility(View.VISIBLE);
        // The tag is set only by onToggle. The button stays hidden and the spinner shows
        // until the next callback reports the new state.
        Boolean favoriteState = (Boolean) favoriteButton.getTag();
        if (favoriteState) {
            FavoriteManager.getInstance().removeFavorite(detailInfo);
        } else {
            FavoriteManager.getInstance().addFavorite(detailInfo);
        }
    }

    private void pushToTv() {
        // Defaults to the whole program; when the history query has set up the adapter, the
        // selected episode is pushed instead.
        VedioBaseInfo fileInfo = detailInfo;
        if (dramaAdapter != null) {
            fileInfo = dramaAdapter.getSelectedItem();
        }
        // If a box is connected, playback starts there directly. Otherwise, with no device listed,
        // the play parameters go out over MQTT, and checkAccess runs only on timeout; with devices
        // listed, checkAccess runs at once.
        if (getSession().isConnected()) {
            getSession().play(fileInfo.getId(), "", "0", "0");
        } else {
            if (getSession().getDeviceList().size() <= 0) {
                MqttClient.getInstance().send(
                        getSession().buildPlayParams(fileInfo.getId(), "", "0", "0"),
                        new MqttClient.MqttResponseListener() {
                            @Override
                            public void onCancel() {
                            }
        
                            @Override
                            public void onTimeout() {
                                MediaScanner.checkAccess(VODDetailActivity.this);
                            }
                        }
                );
            } else {
                MediaScanner.checkAccess(this);
            }
        }
    }

    private void startPlayer(VedioDetailInfo info, ContinueChoice continueChoice) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // PlayerActivity reads the program under "PARM_VEDIO" and the resume behaviour under
        // "continueTag".
        intent.putExtra("PARM_VEDIO", info);// 影片信息
        intent.putExtra("continueTag", continueChoice);// 继续播放
        startActivity(intent);
    }

    private void connectStb() {
        // Both outcomes call pushToStb again; after a failure the toast is shown and pushToStb
        // re-checks the connection and device list, which can lead back to this dialog.
        DialogFactory.showPasswordDialog(this, new ConnectionHelper.ConnectCallback() {
            @Override
            public void onConnected() {
                pushToStb();
            }

            @Override
            public void failure(Throwable e) {
                Toast.makeText(VODDetailActivity.this, getString(R.string.stb_connect_error), Toast.LENGTH_LONG).show();
                pushToStb();
            }
        });
    }

    public SmartManager getSession() {
        return SmartManager.getInstance();
    }

    /**
     * Unlike pushToTv, it handles each disconnected case with a dialog: with no devices, a dialog
     * whose confirm retries, and with devices, the password dialog from connectStb.
     */
    public void pushToStb() {
        if (getSession().isConnected()) {
            VedioBaseInfo fileInfo = detailInfo;
            if (dramaAdapter != null) {
                fileInfo = dramaAdapter.getSelectedItem();
            }
            SmartManager.getInstance().play(fileInfo.getId(), "", "0", "0");
        } else if (getSession().getDeviceList().size() <= 0) {
            NetworkDisconnectDialog dialog = DialogFactory.createExitDialog(this, new ConfirmDialog.ButtonListener() {

                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    dialog.cancel();
                    pushToStb();
                }

                @Override
                public void onCancel(ConfirmDialog dialog) {
                }

            });
            // Back cannot dismiss this dialog; only its buttons can.
            dialog.setBackCancelable(false);
            dialog.show();
        } else {
            connectStb();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide-out animation to every way this screen closes, including the error
        // dialog and onResume.
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // The play button passes SHOWCONFIMCONTINUE, while the history button passes
                // CONTINUE.
                startPlayer(detailInfo, ContinueChoice.SHOWCONFIMCONTINUE);
                break;
            case R.id.btn_favorite:
                // Favorites need a login; when logged out, the prompt runs toggleFavorite itself
                // after a successful login.
                if (ItvContext.isLogin()) {
                    toggleFavorite();
                } else {
                    showLoginPrompt();
                }
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_vod_detail_view_history:
                // Without an adapter the whole program resumes. With an adapter but no selected
                // episode, PlayerActivity starts with no extras.
                if (dramaAdapter == null) {
                    startPlayer(detailInfo, ContinueChoice.CONTINUE);
                } else {
                    VedioDetailInfo info = dramaAdapter.getSelectedItem();
                    if (info != null) {
                        startPlayer(info, ContinueChoice.CONTINUE);
                    } else {
                        Intent intent = new Intent(this, PlayerActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.btn_vod_detail_push:
                pushToTv();
                break;
        }
    }

    public class ChildItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are the VedioDetailInfo children that loadSeries passed to
            // DramaAdapter.
            VedioDetailInfo info = (VedioDetailInfo) parent.getItemAtPosition(position);
            if (info != null) {
                playFromList(info, ContinueChoice.SHOWCONFIMCONTINUE);
            }
        }

    }

    private void playFromList(VedioDetailInfo info, ContinueChoice continueChoice) {
        // 点击播放
        startPlayer(info, continueChoice);
    }

    @Override
    public void onResume() {
        // A changed EPG domain or node id closes the screen, but the rest of this method still
        // runs before super.onResume.
        if (!epgDomain.equals(ItvContext.getEpgDomain()) || !nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))) {
            finish();
        }
        // 查看历史
        loadViewHistory(detailInfo);
        // 是否锁定
        if (AppPreferences.getInstance(this).isParentalLocked(detailInfo)) {
            parentalImage.setVisibility(View.VISIBLE);
        } else {
            parentalImage.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onToggle(boolean isFavorite) {
        // Ends the loading state started by toggleFavorite and records the reported state in the
        // tag that the next toggle reads.
        favoriteLoading.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);
        favoriteButton.setTag(isFavorite);
        if (isFavorite) {
            favoriteButton.setBackgroundResource(R.drawable.detail_favorite_btn);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.detail_nofavorite_btn);
        }
    }

}
