/*
 * Shows a countdown dialog, as a system alert, before a recovery-mode install and reports the
 * user's choice to an InstallHandler. The message is built from four translated strings and the
 * countdown length in UpdateManager.configuration, and updateCountdown rewrites the button label
 * and message for each tick. Any D-pad arrow calls cancelCallbacks and leaves only the notice
 * text. D-pad center marks the positive button as selected and also calls cancelCallbacks. A later
 * key release then sends message 6 to the handler, unless dismiss has already run. Button clicks
 * themselves do nothing.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import app.update.config.UpdateManager;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.install.RecoveryInstallTask;
import app.upgrade.util.StringUtils;

public class RecoveryDialog implements android.content.DialogInterface.OnClickListener, android.content.DialogInterface.OnKeyListener {

    public AlertDialog dialog = null;
    public RecoveryInstallTask.InstallHandler callback = null;
    public boolean dismissed = false; //判断recovery Dialog是否在展示给用户后被取消,避免重复回调给handler
    public boolean selected = false; //判断升级recovery对话框是否被选中
    public String  startText=null;
    public String  endText=null;
    public String  noticeText=null;
    public String  positiveText=null;

    public RecoveryDialog(Context context, RecoveryInstallTask.InstallHandler callback) {
        this.callback = callback;

        this.positiveText=StringUtils.translate(context, "button_positive_recovery");
        this.startText=StringUtils.translate(context,"content_recovery_start");
        this.endText=StringUtils.translate(context,"content_recovery_end");
        this.noticeText=StringUtils.translate(context,"content_notice_recovery");

        dialog = createDialog(context);
    }

    private AlertDialog createDialog(Context context) {
        // Dark device theme; the window type is set after create, further down.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(StringUtils.translate(context, "title_recovery"));

        builder.setPositiveButton(positiveText, this);
        String recoveryTime=String.valueOf(UpdateManager.configuration.recoveryCountdown);
        // The parts are joined with no separators; a countdown of 10 gives startText, then "10",
        // then endText, then noticeText.
        builder.setMessage(startText + recoveryTime+endText+ noticeText);

        builder.setOnKeyListener(this);

        AlertDialog dialog = builder.create();
        // TYPE_SYSTEM_ALERT lets the dialog appear above other windows without an activity. On
        // Android this needs the system alert window permission, and the type must be set before
        // show.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return dialog;
    }

    public void dismiss() {
        if (null != dialog) {
            dialog.dismiss();
        }
        dismissed = true; //标记dialog已关闭,按键抬起时不再通知handler
    }

    public void updateCountdown(int time) {
        // For time 5 the label becomes positiveText followed by "(5)", and the message uses the
        // same layout as in createDialog with the remaining seconds.
        setButtonText(DialogInterface.BUTTON_POSITIVE, positiveText + "(" + String.valueOf(time) + ")");
        dialog.setMessage(startText+String.valueOf(time)+endText+noticeText);
    }

    public void setButtonText(int which, String text) {
        // getButton returns null until the dialog has been shown, so the visible text changes only
        // after show, while the setButton below updates the stored label either way.
        Button button = dialog.getButton(which);
        if (null != button) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }

        // Only the positive and negative codes re-register the label and listener; other codes
        // change only a visible button.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            dialog.setButton(which, text, (android.content.DialogInterface.OnClickListener)this);
            break;

            case DialogInterface.BUTTON_NEGATIVE:
            dialog.setButton(which, text, (android.content.DialogInterface.OnClickListener) this);
             break;
        }
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = (null == dialog) ? this.dialog : dialog;
    }

    public void setConfirmText(String text) {
        if (null == this.dialog) {
            UpgradeLogger.logError("cn.drarito.update.CountView", "AlertDialog Is Null");
            throw new RuntimeException("CountView AlertDialog Must Be Set First!");
        }

        this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, (android.content.DialogInterface.OnClickListener)this);
    }

    public void setTitle(String title) {
        if (null != this.dialog) {
            this.dialog.setTitle(title);
        }
    }

    public void show() {
        if (null != this.dialog) {
            this.dialog.show();
        }
    }

    public void onClick(DialogInterface dialog, int which) { }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Always true, so every key, back included, is consumed and never reaches the dialog's
        // default handling.
        boolean responded = true;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The label loses its seconds and the message keeps only the notice, so no
                    // countdown number stays on screen.
                    setButtonText(DialogInterface.BUTTON_POSITIVE, positiveText);

                    this.dialog.setMessage(this.noticeText);
                    this.callback.cancelCallbacks();
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    selected = true;

                    Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // Highlights and focuses the positive button; the dialog is showing when it
                    // receives keys, so the button exists.
                    button.setSelected(true);
                    button.setFocusable(true);
                    button.setClickable(true);
                    button.requestFocus();

                    this.callback.cancelCallbacks();
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // selected is never cleared, so every key release after a center press sends message 6
            // again until dismiss sets dismissed.
            if (!dismissed && selected) {
                //按键抬起时通知handler
                Message msg = this.callback.obtainMessage(6);
                this.callback.sendMessage(msg);
            }
        }

        return responded;
    }
    
}
