/*
 * Shows the upgrade tips dialog for an ItvPackage, with confirm and cancel buttons that forward to
 * a TipsListener. show keeps the listener it is given, or the previous one if given null. On the
 * handler thread it then fills textView with the message from UpdateManager.statusTracker, shows
 * the dialog, and hides the negative button when eventHandler.isReady() is true. On the first show
 * only, two D-pad down presses are injected one second later to move focus. setDialog and
 * setTextView must come before show, and setButtons throws when no dialog is set.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.update.config.UpdateManager;
import app.upgrade.log.UpgradeLogger;
import cn.drarito.update.core.api.bean.ItvPackage;

public class TipsDialog implements android.content.DialogInterface.OnClickListener {

    public Context context = null;
    /**
     * True only while onClick is running a listener; a nested click arriving in that time is
     * ignored.
     */
    public boolean busy = false;
    public AlertDialog dialog = null;
    public TipsListener listener = null;
    public TextView textView = null;
    public ItvPackage itvPackage = null;
    public Handler handler = null;
    /**
     * Cleared after the first show, so the key injection happens once per instance.
     */
    public boolean firstShow = true;


    public TipsDialog(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    public void dismiss() {
        if (null != this.dialog) {
            this.dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return (null == this.dialog) ? false : this.dialog.isShowing();
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setPackage(ItvPackage pack) {
        this.itvPackage = pack;
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = (null == dialog) ? this.dialog : dialog;
    }

    public void setButtons(String pText, String nText) {
        if (null == this.dialog) {
            UpgradeLogger.logError("cn.drarito.update.TipsView", "AlertDialog Is Null");
            throw new RuntimeException("Tips AlertDialog Must Be Set First!");
        }

        this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, pText, (android.content.DialogInterface.OnClickListener)this);
        this.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, nText, (android.content.DialogInterface.OnClickListener)this);
    }

    public void showDialog() {
        this.handler.post(new Runnable() {

            public void run() {
                if (null != TipsDialog.this.dialog) {
                    TipsDialog.this.dialog.show();
                }
            }

        });
    }

    public void onClick(DialogInterface dialog, int which) {
        if (!busy) {
            busy = true;

            switch (which) {
                // Negative maps to onCancel and positive to onConfirm, and other codes do nothing;
                // with no listener the click only closes the dialog, through AlertDialog's default
                // button behavior.
                case AlertDialog.BUTTON_NEGATIVE:
                    if (null != this.listener) {
                        this.listener.onCancel();
                    }
                break;

                case AlertDialog.BUTTON_POSITIVE:
                    if (null != this.listener) {
                        this.listener.onConfirm();
                    }
                break;
            }

            busy = false;
        }
    }

    public void setOnTipsSelectedListener(TipsListener listener) {
        this.listener = listener;
    }

    public void show(TipsListener listener) {
        // Null keeps the listener set by setOnTipsSelectedListener or by an earlier show.
        this.listener = (null == listener) ? this.listener : listener;

        this.handler.post(new Runnable() {

            public void run() {
                if (null != TipsDialog.this.dialog) {
                    // The text is rebuilt on every show, so changes to the package or the status
                    // since the last show appear.
                    String text = UpdateManager.statusTracker.buildUpgradeMessage(TipsDialog.this.context, TipsDialog.this.itvPackage);
                    TipsDialog.this.textView.setText(text);

                    TipsDialog.this.dialog.show();
                    if(firstShow) {
                        //首次显示时,延迟1秒模拟按两次遥控器向下箭头
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                //在新线程中模拟按键
                                new Thread() {
                                    public void run() {
                                        Instrumentation inst = new Instrumentation();
                                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);//向下切换一次焦点
                                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);//向下切换一次焦点
                                    }
                                }.start();
                            }
                        }, 1000);
                        firstShow=false;
                    }
                    Button button=TipsDialog.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if(button!=null){
                        // When isReady is true the negative button is GONE and only confirm is
                        // offered; the null check guards the lookup.
                        button.setVisibility(UpdateManager.eventHandler.isReady()? View.GONE:View.VISIBLE);
                    }
                }
            }

        });
    }

    /**
     * Receives the tips dialog's button choices, and onClick calls at most one of them per click.
     */
    public static interface TipsListener {
        public void onCancel();
        public void onConfirm();
    }

}
