/*
 * Wraps an error AlertDialog whose confirm button dismisses it and, when restartOnConfirm is set,
 * starts UpdateService with an "action" extra. setDialog must run before setConfirmText, which
 * throws without a dialog. setMessage, show and showMessage skip the dialog quietly when none is
 * set.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.upgrade.log.UpgradeLogger;
import cn.drarito.update.core.backstage.UpdateService;

public class ExceptionDialog implements android.content.DialogInterface.OnClickListener {

    public Context context = null;
    public AlertDialog dialog = null;
    /**
     * Read on every confirm click, so the last value from setRestartOnConfirm or showMessage wins.
     */
    public boolean restartOnConfirm = false;

    public ExceptionDialog(Context context) {
        this.context = context;
    }

    public void dismiss() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return (null == dialog) ? false : dialog.isShowing();
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = (null == dialog) ? this.dialog : dialog;
    }

    public void setConfirmText(String text) {
        if (null == this.dialog) {
            UpgradeLogger.logError("cn.drarito.update.ExceptionView", "AlertDialog Is Null");
            // With no dialog there is nowhere to register this class as the click listener, so
            // this logs and throws instead of skipping.
            throw new RuntimeException("ExceptionView AlertDialog Must Be Set First!");
        }

        this.dialog.setButton(AlertDialog.BUTTON_POSITIVE, text, (android.content.DialogInterface.OnClickListener)this);
    }

    public void setMessage(String message) {
        if (null != this.dialog) {
            this.dialog.setMessage(message);
        }
    }

    public void setRestartOnConfirm(boolean restartOnConfirm) {
        this.restartOnConfirm = restartOnConfirm;
    }

    public void show() {
        if (null != this.dialog) {
            this.dialog.show();
        }
    }

    public void showMessage(String message, boolean restartOnConfirm) {
        // The flag is stored before the null check, so it still applies to a dialog set later even
        // when none exists now.
        this.restartOnConfirm = restartOnConfirm;

        if (null != this.dialog) {
            this.dialog.setMessage(message);
            this.dialog.show();
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        // Dismisses the dialog that delivered the click; through setConfirmText that is the
        // wrapped dialog.
        dialog.dismiss();

        if (this.restartOnConfirm) {
            Intent action = new Intent(this.context, UpdateService.class);
            // The restart request reaches UpdateService as this string in the "action" extra.
            action.putExtra("action", "cn.drarito.intent.action.UPGRADEMAIN");
            this.context.startService(action);
        }
    }

}
