/*
 * Holds up to one AlertDialog and one ProgressDialog so callers can show, dismiss or query both
 * together. showAll shows each dialog that is set, then registers this object as its cancel
 * listener, and onCancel does nothing, so a cancel only closes that dialog. dismissAll and
 * isShowing skip empty slots, while dismiss touches only the alert. The setters ignore null, so a
 * slot can be replaced but not cleared through them.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class CancelableDialogs implements android.content.DialogInterface.OnCancelListener {

    public AlertDialog dialog;
    public ProgressDialog progressDialog = null;

	public CancelableDialogs() {
        this.dialog = null;
    }

	public void dismissAll() {
        if (null != this.dialog) {
            this.dialog.dismiss();
        }

        if (null != this.progressDialog) {
            this.progressDialog.dismiss();
        }
	}

	public void dismiss() {
        if (null != this.dialog) {
            this.dialog.dismiss();
        }
    }

    public boolean isShowing() {
        // An empty slot counts as not showing, so the result is true when either dialog that is
        // set is visible; for example, no alert and a showing progress dialog gives true.
        boolean isShowing1 = (null == this.dialog) ? false : this.dialog.isShowing();
        boolean isShowing2 = (null == this.progressDialog) ? false : this.progressDialog.isShowing();

        return (isShowing1 || isShowing2);
    }

    public void onCancel(DialogInterface dialog) { }

    public void setDialog(AlertDialog dialog) {
        this.dialog = (null == dialog) ? this.dialog : dialog;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = (null == progressDialog) ? this.progressDialog : progressDialog;
    }

    public void showAll() {
        if (null != this.dialog) {
            this.dialog.show();
            this.dialog.setOnCancelListener(this);
        }

        if (null != this.progressDialog) {
            this.progressDialog.show();
            this.progressDialog.setOnCancelListener(this);
        }
    }

}
