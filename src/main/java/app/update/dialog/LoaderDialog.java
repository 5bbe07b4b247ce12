/*
 * Drives the progress dialog for a download or an install. startDownload or startUpgrade attaches
 * the progress bar and listener to one of UpdateManager's two loaders, keeps it as task, and posts
 * the show to the handler. A button click first dismisses the dialog. The positive button then
 * calls limitSpeed, but only for a DecryptLoader task, and the negative button cancels the task.
 * notifyListener posts onFinish to the callback held by UpdateManager.requestHandler, not to this
 * object's listener. setDialog must come before setButtons.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ProgressBar;

import app.update.config.UpdateManager;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.download.DecryptLoader;
import app.upgrade.download.ProgressLoader;
import app.upgrade.listener.UpgradeCallback;

public class LoaderDialog implements android.content.DialogInterface.OnClickListener {

    public ProgressBar progressBar = null;
    public AlertDialog dialog = null;
    public Handler handler = null;
    /**
     * Null until startUpgrade or startDownload runs; the negative button calls cancel on it.
     */
    public ProgressLoader task = null;
    public UpgradeCallback listener = null;

    public LoaderDialog(Handler handler) {
        this.handler = handler;
    }

    public void notifyListener() {
        // Posted so that onFinish runs on the handler's thread, not on the caller's.
        this.handler.post(new Runnable() {

            public void run() {
                UpgradeCallback callbacks = UpdateManager.requestHandler.listener;
                if (null != callbacks) {
                    callbacks.onFinish();
                }
            }

        });
    }

    public void dismiss() {
        if (null != this.dialog) {
            this.dialog.dismiss();
        }
    }

    public void close() {
        if (null != this.dialog) {
            this.dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return (null == this.dialog) ? false : this.dialog.isShowing();
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = (null == dialog) ? this.dialog : dialog;
    }

    public void setButtons(String pText, String nText) {
        if (null == this.dialog) {
            UpgradeLogger.logError("cn.drarito.update.LoaderView", "AlertDialog Is Null");
            throw new RuntimeException("LoaderView AlertDialog Must Be Set First!");
        }

        // Both buttons route to onClick, which tells them apart by the which code.
        this.dialog.setButton(AlertDialog.BUTTON_POSITIVE, pText, (android.content.DialogInterface.OnClickListener)this);
        this.dialog.setButton(AlertDialog.BUTTON_NEGATIVE, nText, (android.content.DialogInterface.OnClickListener)this);
    }

    public void setMessage(String message) {
        if (null != this.dialog) {
            this.dialog.setMessage(message);
        }
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setTitle(String title) {
        if (null != this.dialog) {
            this.dialog.setTitle(title);
        }
    }

    public void setTitleAndMessage(String title, String message) {
        // Each setter skips silently when no dialog is set, so this call has no effect before
        // setDialog.
        setTitle(title);
        setMessage(message);
    }

    public void showDialog() {
        this.handler.post(new Runnable() {

            public void run() {
                // The dialog must be set by the time this runs. The isShowing check avoids a
                // second show, for example when startDownload is called while the dialog is
                // already visible.
                if (!LoaderDialog.this.dialog.isShowing()) {
                    LoaderDialog.this.dialog.show();
                }
            }

        });
    }

    public void startUpgrade() {
        // The bar and listener are attached first, and reset is called last, after task points at
        // the installer.
        UpdateManager.installer.setProgressBar(this.progressBar);
        UpdateManager.installer.setOnDownloadListener(this.listener);
        this.task = UpdateManager.installer;
        UpdateManager.installer.reset();

        showDialog();
    }

    public void startDownload() {
        UpdateManager.fileManager.setProgressBar(this.progressBar);
        UpdateManager.fileManager.setOnDownloadListener(this.listener);
        // Unlike startUpgrade, this method does not call reset on fileManager.
        this.task = UpdateManager.fileManager;

        showDialog();
    }

    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes on either button before the task is acted on.
        dismiss();

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only a DecryptLoader gets limitSpeed; for any other task the positive button
                // just closes the dialog.
                if (this.task instanceof DecryptLoader) {
                    this.task.limitSpeed();
                }
            break;

            case DialogInterface.BUTTON_NEGATIVE:
                this.task.cancel();
                break;
        }
    }

    public void setOnDownloadListener(UpgradeCallback listener) {
        this.listener = listener;
    }
    
}
