/*
 * Swaps ConfirmDialog's layout for dialog_password with a single password field that getPassword
 * reads; the base constructor then wires the buttons.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class PasswordDialog extends ConfirmDialog {

    /**
     * Has no initializer, so the value initViews assigns during the super constructor survives
     * subclass initialization.
     */
    public EditText passwordEdit;

    public PasswordDialog(Activity context, ButtonListener listener) {
        super(context, listener);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.dialog_password);
        titleView = (TextView) findViewById(cn.drarito.update.R.id.title);
        contentView = (TextView) findViewById(R.id.content_txt);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancle);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
    }

    public String getPassword() {
        // Unlike the base password getters, this does not trim, so surrounding spaces are kept.
        return passwordEdit.getText().toString();
    }
}
