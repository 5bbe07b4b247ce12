/*
 * Presents the main upgrade choice dialog with up to three buttons. The constructor builds an
 * UpgradeFlow and a PackageSelector from the context. BUTTON1 opens the package selector, BUTTON3
 * starts UpgradeFlow.startUpdate, and BUTTON2 does nothing more than close. Every click ends by
 * dismissing the dialog. showDialog posts the show to the handler.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import app.upgrade.log.UpgradeLogger;
import app.update.offline.ui.PackageSelector;
import app.update.upgrade.UpgradeFlow;
import app.upgrade.util.StringUtils;

public class MainDialog implements android.content.DialogInterface.OnClickListener {

    public AlertDialog dialog = null;
    public Handler handler = null;
    public UpgradeFlow secondaryAction = null;
    public PackageSelector primaryAction = null;

    public MainDialog(Context context, Handler handler) {
        this.handler = handler;

        this.secondaryAction = new UpgradeFlow(context);
        this.primaryAction = new PackageSelector(context);
    }

    public void dismissIfShowing() {
        if (null != this.dialog && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public void cancelAndDismiss() {
        // The package selector is closed first, then this dialog if it is visible.
        if (null != this.primaryAction) {
            this.primaryAction.dismiss();
        }
        dismissIfShowing();
    }

    public UpgradeFlow getHelper() {
        return this.secondaryAction;
    }

    public boolean isShowing() {
        return (null == this.dialog) ? false : this.dialog.isShowing();
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = (null == dialog) ? this.dialog : dialog;
    }

    /**
     * The arguments cross over. button2 is put on BUTTON3, which starts the update, and button3 is
     * put on BUTTON2, which only closes. For example, setButtons("A", "B", "C") makes "B" start
     * the update.
     */
    public void setButtons(String button1, String button2, String button3) {
        if (null == this.dialog) {
            UpgradeLogger.logError("cn.drarito.update.MainView", "AlertDialog Is Null");
            throw new RuntimeException("MainView AlertDialog Must Be Set First!");
        }

        // A null or empty label leaves that slot without a button.
        if (!StringUtils.isNullOrEmpty(button1)) {
            this.dialog.setButton(AlertDialog.BUTTON1, button1, (android.content.DialogInterface.OnClickListener)this);
        }

        if (!StringUtils.isNullOrEmpty(button3)) {
            this.dialog.setButton(AlertDialog.BUTTON2, button3, (android.content.DialogInterface.OnClickListener)this);
        }

        if (!StringUtils.isNullOrEmpty(button2)) {
            this.dialog.setButton(AlertDialog.BUTTON3, button2, (android.content.DialogInterface.OnClickListener)this);
        }
    }

    public void showDialog() {
        this.handler.post(new Runnable() {

            public void run() {
                // Runs on the handler's thread, so setDialog must have been called before it
                // executes.
                MainDialog.this.dialog.show();
            }

        });
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON1:
                this.primaryAction.show();
                break;

            case AlertDialog.BUTTON3:
                this.secondaryAction.startUpdate();
                break;
        }

        // Dismissal comes after the action, so the selector or update flow is started while this
        // dialog is still up.
        dismissIfShowing();
    }

}
