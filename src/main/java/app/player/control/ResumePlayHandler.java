/*
 * Decides whether a program starts from the beginning, from a given position or from a stored
 * viewing bookmark, and starts it through PlayerManager.loadAndPlay. resumePlay is the entry
 * point: an explicit PLAY_POSITION wins, and for VOD, LINK_VOD, LINK_VOD_CHILD and COD programs
 * with a HistoryCallback, it queries history asynchronously with this object as the request
 * callback. success finds the episode or item the bookmark refers to through SeriesDAO, or CodDAO
 * and VedioListDAO. It then hands the history and a ResumeCallback to the HistoryCallback, whose
 * yes or no plays from the bookmark or from the start. A failed or empty history query falls back
 * to playNormally.
 */
package app.player.control;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.dao.CodDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;

import app.error.PlayException;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.player.control.PlayReport.PlayType;
import app.player.callback2.ConfirmCallback;
import app.player.callback2.HistoryCallback;

import app.error2.CodedException;

import java.util.List;

/**
 * 判断是不是请求观看记录播放
 */
public class ResumePlayHandler implements IRequest.RequestCallback {
    public PlayerManager playController = null;
    public Context context = null;
    public Bundle arguments = null;
    public VedioBaseInfo vedioInfo = null;
    /**
     * Taken out of the argument Bundle by the constructor; when null, resumePlay never queries
     * history.
     */
    public HistoryCallback continueCallback = null;
    /**
     * Set by success for non-COD programs; codHistory below is set instead for COD.
     */
    public ViewHistoryInfo viewHistory = null;
    public CodHistoryInfo codHistory = null;
    public PlayType openType = null;

    public ResumePlayHandler(Context context, Bundle argument, VedioBaseInfo vedioInfo, PlayerManager playController, PlayType openType) {
        super();
        this.context = context;
        this.arguments = argument;
        this.vedioInfo = vedioInfo;
        this.playController = playController;
        // The callback is removed from the Bundle right after reading, so the arguments later
        // passed to loadAndPlay no longer carry it; argument must not be null.
        this.continueCallback = (HistoryCallback) argument.getSerializable("PLAY_CONTINUE_CALLBACK");
        this.openType = openType;
        argument.remove("PLAY_CONTINUE_CALLBACK");
    }

    /**
     * 正常播放
     */
    private void playNormally() {
        Log.i("playerapp", "re new Play");
        // -1 is the same value resumePlay gets when PLAY_POSITION is absent, so this path passes
        // no start point.
        this.playController.loadAndPlay(this.context, this.arguments, this.vedioInfo, -1, this.openType);
    }

    /**
     * 恢复播放
     */
    public void resumePlay() {
        // 是否已登录
        if (!ItvContext.isLogin()) {
            // Without a login, no history is queried.
            playNormally();
            return;
        }

        int playPosition = arguments.getInt("PLAY_POSITION", -1);
        // Zero or a missing PLAY_POSITION (default -1) means no explicit start point, so the
        // bookmark path may apply; a positive value is played directly in the else branch.
        if (playPosition <= 0) {
            if (continueCallback == null) {
                playNormally();
            } else {
                ProgramKind programType = vedioInfo.getType();
                switch (programType) {
                    case VOD:
                    case LINK_VOD:
                    case LINK_VOD_CHILD:
                    case COD:
                        // Listeners see a zero position while the history query is pending.
                        playController.getListeners().notifyPosition(0, 0, 0);
                        // These four types are cast to VedioDetailInfo, so callers must pass
                        // detail info for them; the result arrives in success or failure below.
                        new ViewHistoryRetrofitRequest(RecordAction.QUERY, null, (VedioDetailInfo) vedioInfo, 0).request(this);
                        break;
                    default:
                        playNormally();
                        break;
                }
            }
        } else {
            playController.loadAndPlay(context, arguments, vedioInfo, playPosition, openType);
        }
    }

    @Override
    public void failure(IRequest request, Throwable t) {
        // A failed history query still plays the program, from the start.
        Log.i("playerapp", "record request failure");
        playNormally();
    }

    @Override
    public void success(IRequest request) {
        Log.i("playerapp", "viewhistory request success");
        // COD programs read a CodHistoryInfo and every other type a ViewHistoryInfo; with no
        // stored history, the program starts normally.
        if (ProgramKind.COD == vedioInfo.getType()) {
            codHistory = ((ViewHistoryRetrofitRequest) request).getCodHistoryInfo();
            if (null == codHistory) {
                playNormally();
                return;
            }
        } else {
            viewHistory = ((ViewHistoryRetrofitRequest) request).getHistoryInfo();
            if (null == viewHistory) {
                playNormally();
                return;
            }
        }

        final VedioDetailInfo detailInfo = (VedioDetailInfo) vedioInfo;
        if (ProgramKind.LINK_VOD == vedioInfo.getType()) {
            // For a linked series, the bookmark names an episode index, so the series is loaded to
            // find that child and ask the user about resuming it.
            SeriesDAO.load(detailInfo, new ICallback.AbsCallback() {
                @Override
                public void success(Object v) {
                    Log.i("playerapp", "series request success");
                    VedioDetailInfo result = null;
                    int index = viewHistory.getBookmarkIndex();
                    if (v != null) {
                        List<VedioDetailInfo> childList = ((VedioDetailInfo) v).getChild();
                        if (childList != null) {
                            int position = 0;
                            // Example: with children of index 1, 2, 3 and bookmark index 2, the
                            // loop stops at position 1; bookmark index 7 counts position up to 3,
                            // equal to the size, and falls back to 0. Index -1 skips the search
                            // and uses the first child.
                            if (index != -1) {
                                int size = childList.size();
                                for (VedioDetailInfo child : childList) {
                                    if (child.getIndex() == index) {
                                        break;
                                    }
                                    position++;
                                    if (position == size) {
                                        // 找不到书签所在集时从第一集开始
                                        position = 0;
                                        break;
                                    }
                                }
                            }
                            result = childList.get(position);
                            // The user's choice arrives through ResumeCallback, which plays this
                            // episode at the stored bookmark or calls playNormally.
                            continueCallback.reportViewHistory(viewHistory, new ResumeCallback(result, viewHistory));
                        }
                    } else {
                        // A null series result is reported as error 651 with type 2 rather than
                        // falling back to normal play.
                        PlayException exception = PlayException.createException(651, getErrorHeader(), 2);
                        playController.getListeners().notifyError(exception);
                    }
                }

                @Override
                public void failure(Throwable t) {
                    // The error type is the CodedException code when there is one, otherwise 1.
                    int type = t instanceof CodedException ? ((CodedException) t).getCode() : 1;
                    PlayException exception = PlayException.createException(651, getErrorHeader(), type);
                    playController.getListeners().notifyError(exception);
                }
            });
        } else if (ProgramKind.COD == vedioInfo.getType()) {
            CodDAO.load((VedioDetailInfo) vedioInfo, new ICallback.AbsCallback() {

                @Override
                public void success(Object object) {
                    GroupInfo rootG = (GroupInfo) object;
                    // With no groups, this returns without playing or reporting anything.
                    if (rootG == null || rootG.getChildList().size() == 0) {
                        return;
                    }
                    List<GroupInfo> groupList = rootG.getChildList();
                    for (GroupInfo groupInfo : groupList) {
                        // Groups are matched on the history's catalog id and items on its content
                        // id; each matching item is reported to the HistoryCallback, and no match
                        // reports nothing.
                        if (codHistory.getCatalogId().equals(groupInfo.getId())) {
                            VedioListDAO.load(groupInfo, new ICallback.AbsCallback() {
                                @Override
                                public void success(Object object) {
                                    List<VedioDetailInfo> vedioList = (List<VedioDetailInfo>) object;
                                    for (VedioDetailInfo vedio : vedioList) {
                                        if (codHistory.getContentId().equals(vedio.getId())) {
                                            continueCallback.reportCodHistory(codHistory, new ResumeCallback(vedio, codHistory));
                                        }
                                    }
                                }
                            });
                        }
                    }

                }

            });
        } else {
            // Plain VOD and LINK_VOD_CHILD programs ask about resuming only when shouldResume
            // accepts the bookmark; otherwise they start from the beginning.
            boolean needConfirm = shouldResume(detailInfo.getLength(), viewHistory.getBookmark());
            if (needConfirm) {
                continueCallback.reportViewHistory(viewHistory, new ResumeCallback(detailInfo, viewHistory));
            } else {
                playNormally();
            }
        }
    }

    /**
     * Resuming is offered only when the bookmark is at least 10 in and at least max(10, 2% of
     * length) before the end; length 3000 gives a margin of 60, so bookmark 1000 resumes and 2950
     * (50 left) does not, while length 300 gives 6, raised to 10.
     */
    private boolean shouldResume(int length, int position) {
        int preEndTime = (int) (length * 0.02);
        if (preEndTime < 10) {
            preEndTime = 10;
        }
        if (position < 10) {
            return false;
        }
        return length - position >= preEndTime;
    }

    /**
     * Handed to the HistoryCallback; isCod, set by whichever constructor is used, decides which
     * history's bookmark yes plays from.
     */
    public class ResumeCallback implements ConfirmCallback {
        public static final long serialVersionUID = 1L;
        public VedioDetailInfo vedioInfo = null;
        public ViewHistoryInfo viewHistory = null;
        public CodHistoryInfo codHistory = null;
        public boolean isCod = false;

        public ResumeCallback(VedioDetailInfo vedioInfo, ViewHistoryInfo viewHistory) {
            isCod = false;
            this.vedioInfo = vedioInfo;
            this.viewHistory = viewHistory;
        }

        public ResumeCallback(VedioDetailInfo vedioInfo, CodHistoryInfo codHistory) {
            isCod = true;
            this.vedioInfo = vedioInfo;
            this.codHistory = codHistory;
        }

        @Override
        public void yes() {
            if (isCod) {
                playController.loadAndPlay(context, arguments, vedioInfo, codHistory.getBookmark(), openType);
            } else {
                playController.loadAndPlay(context, arguments, vedioInfo, viewHistory.getBookmark(), openType);
            }
        }

        @Override
        public void no() {
            // playNormally uses the outer handler's vedioInfo, so for a series this plays the
            // program given to the constructor rather than the chosen episode.
            playNormally();
        }
    }
}
