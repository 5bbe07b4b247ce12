/*
 * Builds a two-button confirmation dialog whose buttons forward to a caller-supplied
 * ButtonListener, with optional old/new password fields, a details link and a back-key policy.
 * Both constructors call initViews and then bindButtonListeners, so a subclass that overrides
 * initViews must assign okButton and cancelButton there before the listeners are attached. The
 * chained setters return the dialog for fluent configuration. The show* methods toggle which of
 * the content text and the password fields are visible.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.itv.core.ItvFramework;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ErrorNotifyActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;

public class ConfirmDialog extends Dialog {

    /**
     * Owning activity: it launches the details screen, and onKeyDown inspects or finishes it when
     * back is pressed.
     */
    public Activity activity = null;
    /**
     * Checked by onKeyDown; when false the back key falls through to the default Dialog handling.
     */
    public boolean cancelable = true;

    /**
     * Both callbacks receive the dialog itself, so one listener can serve several dialogs and read
     * their tag or password fields.
     */
    public interface ButtonListener {
        void onConfirm(ConfirmDialog dialog);

        void onCancel(ConfirmDialog dialog);
    }

    public TextView contentView;
    public TextView titleView;
    public Button okButton;
    public Button cancelButton;
    public TextView detailsView;
    /**
     * Only read inside initViews, which is why the three-argument constructor assigns it before
     * that call; changing it later has no effect.
     */
    public boolean showDetails = false;
    public EditText oldPasswordEdit;
    public EditText newPasswordEdit;
    /**
     * Marker that callers can set and read back in the listener to tell dialogs apart.
     */
    public String tag = "0";
    /**
     * Incremented on every tap of the content text; nothing here resets it.
     */
    public int clickCount = 0;

    public ButtonListener listener;

    public ConfirmDialog(Activity context, ButtonListener listener) {
        super(context, R.style.NoTitleDialog);
        this.listener = listener;
        activity = context;
        initViews();
        bindButtonListeners();
    }

    public ConfirmDialog(Activity context, ButtonListener listener, boolean showDetails) {
        super(context, R.style.NoTitleDialog);
        this.listener = listener;
        activity = context;
        this.showDetails = showDetails;
        initViews();
        bindButtonListeners();
    }

    /**
     * The buttons do not dismiss the dialog themselves; closing it is left to the listener. The
     * listener field is read at click time, so reassigning it later takes effect.
     */
    private void bindButtonListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm(ConfirmDialog.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel(ConfirmDialog.this);
            }
        });
    }

    public int getClickCount() {
        return clickCount;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Trimmed, so surrounding spaces never reach the caller; this only works when the layout
     * supplies new_password.
     */
    public String getNewPassword() {
        return newPasswordEdit.getText().toString().trim();
    }

    public EditText getNewPasswordEdit() {
        return newPasswordEdit;
    }

    public String getOldPassword() {
        return oldPasswordEdit.getText().toString().trim();
    }

    public EditText getOldPasswordEdit() {
        return oldPasswordEdit;
    }

    /**
     * Only this base version finds the password fields and the details view and installs the
     * content click counter; the subclass overrides leave those unset.
     */
    public void initViews() {
        setContentView(R.layout.dialog_layout);
        // The title id comes from the cn.drarito.update R class, while the other ids come from the
        // app's own R.
        titleView = (TextView) findViewById(cn.drarito.update.R.id.title);
        contentView = (TextView) findViewById(R.id.content_txt);
        detailsView = (TextView) findViewById(R.id.tv_details);

        oldPasswordEdit = (EditText) findViewById(R.id.old_password);
        newPasswordEdit = (EditText) findViewById(R.id.new_password);

        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancle);

        if (showDetails) {
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != activity) {
                        Intent intent = new Intent(activity, ErrorNotifyActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });
        }
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
            }
        });
    }

    /**
     * Compares the trimmed texts exactly, so two empty fields count as a match: "" and "  " both
     * become "" and return true.
     */
    public boolean checkPasswordsMatch() {
        String oldPwd = getOldPassword();
        String newPwd = getNewPassword();
        return oldPwd.equals(newPwd);
    }

    public void setBackCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public ConfirmDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public void showPasswordFields() {
        contentView.setVisibility(View.GONE);
        oldPasswordEdit.setVisibility(View.VISIBLE);
        newPasswordEdit.setVisibility(View.VISIBLE);
    }

    public ConfirmDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back press while cancelable is handled here. The dialog is cancelled. For a
        // MultiNodeActivity the client id is then replaced by the encrypted token and false is
        // returned, so the key is not reported as consumed. Any other activity is finished and the
        // key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && cancelable) {
            this.cancel();
            if (activity instanceof MultiNodeActivity) {
                ItvFramework.setClientId(ItvFramework.getEncryptedToken());
                return false;
            } else {
                activity.finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setTitleHidden(boolean hidden) {
        if (hidden) {
            // GONE removes the title's space from the layout rather than just hiding it.
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public ConfirmDialog setOkText(String text) {
        // Stores the dialog as the button's tag, so code holding only the button view can reach
        // the dialog.
        okButton.setTag(this);
        okButton.setText(text);
        return this;
    }

    public ConfirmDialog setOkOnly(String text) {
        setOkText(text);
        // Cancel is hidden but keeps its bound listener.
        cancelButton.setVisibility(View.GONE);
        return this;
    }

    /**
     * Exact inverse of showPasswordFields.
     */
    public void showContentOnly() {
        contentView.setVisibility(View.VISIBLE);
        oldPasswordEdit.setVisibility(View.GONE);
        newPasswordEdit.setVisibility(View.GONE);
    }

    public ConfirmDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public void showOldPasswordOnly() {
        contentView.setVisibility(View.GONE);
        oldPasswordEdit.setVisibility(View.VISIBLE);
        newPasswordEdit.setVisibility(View.GONE);
    }
}
