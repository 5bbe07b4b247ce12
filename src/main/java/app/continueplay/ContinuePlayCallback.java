/*
 * Decides, for a reported viewing history, whether playback resumes from the saved bookmark or
 * starts over, and answers the ConfirmCallback passed with that history. With the
 * SHOWCONFIMCONTINUE choice and a positive bookmark, it asks the user in a confirm dialog and then
 * also tells the ContinueListener which choice was made. The fixed choices answer at once, without
 * the listener. The dialog path casts the context to Activity, so that context must be one.
 */
package app.continueplay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.dialog.ConfirmDialog;
import app.launcher.data.DialogFactory;
import app.launcher.data.TextUtils2;
import app.player.callback2.ConfirmCallback;
import app.player.callback2.HistoryCallback;

import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.mobile.tv.R;

public class ContinuePlayCallback implements HistoryCallback {

	public static final long serialVersionUID = 1L;
	public ContinueChoice choice;
    public Context context;
    public ConfirmCallback callback;
    public ContinueListener listener;
    /**
     * Static, so one dialog is shared by every instance; a new prompt cancels any previous one
     * before replacing it.
     */
    public static ConfirmDialog continueDialog = null;

    public ContinuePlayCallback(Context context, ContinueChoice choice , ContinueListener listener) {
        this.context = context;
        this.choice = choice;
        this.listener = listener;
    }

    /**
     * Builds the prompt from the last-play label, three spaces and the bookmark offset formatted
     * by TextUtils2.formatDuration.
     */
    public String formatLastPlayText(VedioDetailInfo vedioInfo, int episodeNo, int offsetTime) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.play_continue_lastplay)+"   ");
        sb.append(TextUtils2.formatDuration(Integer.valueOf(offsetTime)));
        return sb.toString();
    }

    @Override
    public void reportViewHistory(ViewHistoryInfo viewhistory, ConfirmCallback callback) {
        // Kept in a field so the dialog buttons, which fire later, can reach it through
        // getCallback.
        this.callback = callback;
        VedioDetailInfo vedioInfo  = viewhistory.getVedioInfo();
        int bookMark = viewhistory.getBookmark();
        String text = formatLastPlayText(vedioInfo ,viewhistory.getBookmarkIndex() ,bookMark);
        // A bookmark of 0 or less has nothing to resume, so even the SHOWCONFIMCONTINUE choice
        // falls through to the final branch and answers no.
        if(ContinueChoice.SHOWCONFIMCONTINUE == choice && bookMark > 0){
        	if(continueDialog != null){
        		continueDialog.cancel();
        	}
        	Log.i("ContinueCallback", "show dialog");
        	continueDialog = DialogFactory.createConfirmDialog((Activity)context, new ConfirmDialog.ButtonListener() {
			@Override
			public void onConfirm(ConfirmDialog dialog) {
				// The ConfirmCallback hears yes before the listener is told CONTINUE; the cancel
				// button mirrors this with no and NOCONTINUE.
				getCallback(ContinuePlayCallback.this).yes();
				dialog.cancel();
				getListener(ContinuePlayCallback.this).choose(ContinueChoice.CONTINUE);
			}
			@Override
			public void onCancel(ConfirmDialog dialog) {
				getCallback(ContinuePlayCallback.this).no();
				dialog.cancel();
				getListener(ContinuePlayCallback.this).choose(ContinueChoice.NOCONTINUE);
			}
		});
        	continueDialog.setCancelable(false);
        	continueDialog.setBackCancelable(true);
            continueDialog.setContentText(text).setOkText(context.getString(R.string.dialog_continue)).setCancelText(context.getString(R.string.dialog_restart));
            continueDialog.show();
        }else if(ContinueChoice.NOCONTINUE == choice){
            callback.no();
        }else if(ContinueChoice.CONTINUE == choice){
            callback.yes();
        }else{
            callback.no();
        }
    }

	public static ConfirmCallback getCallback(ContinuePlayCallback callback){
		return callback.callback;
	}

	public static ContinueListener getListener(ContinuePlayCallback callback){
		return callback.listener;
	}

    public static enum ContinueChoice{
        CONTINUE,NOCONTINUE,SHOWCONFIMCONTINUE
    }

    /**
     * Cod history is never prompted: it always answers yes.
     */
    @Override
    public void reportCodHistory(CodHistoryInfo codhistory, ConfirmCallback callback) {
        callback.yes();
    }

    public static interface ContinueListener{
        public void choose(ContinueChoice choice);
    }
}
