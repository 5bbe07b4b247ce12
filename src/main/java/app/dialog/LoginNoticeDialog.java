/*
 * Reuses ConfirmDialog's listener wiring with the network-disconnect layout to ask a yes/no
 * question about first or anonymous login. initViews runs inside the ConfirmDialog constructor
 * while anonymousLogin still holds its default false, so the anonymous branch there never runs.
 * The three-argument constructor applies the anonymous text and shows the cancel button after the
 * field is set.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class LoginNoticeDialog extends ConfirmDialog {
    /**
     * Its initializer runs after the super constructor returns, so only an assignment after
     * super(...) takes effect.
     */
    public boolean anonymousLogin = false;

    public LoginNoticeDialog(Activity context, ButtonListener listener) {
        super(context, listener);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.dialog_remote_network_disconnect);
        titleView = (TextView) findViewById(cn.drarito.update.R.id.title);
        contentView = (TextView) findViewById(R.id.content_txt);

        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        okButton = (Button) findViewById(R.id.dialog_remote_netdis_btn_ok);
        cancelButton = (Button) findViewById(R.id.dialog_remote_netdis_btn_cancle);
        if (anonymousLogin) {
            contentView.setText(activity.getApplicationContext().getResources()
                    .getString(R.string.anonymous_login_notify));
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            contentView.setText(activity.getApplicationContext().getResources()
                    .getString(R.string.first_login_notify));
        }
        // Labels are fixed to yes/no here, though the base setOkText and setCancelText can still
        // replace them.
        okButton.setText(activity.getResources().getString(R.string.yes));
        cancelButton.setText(activity.getResources().getString(R.string.no));
    }

    public LoginNoticeDialog(Activity context, ButtonListener listener, boolean anonymousLogin) {
        super(context, listener);
        this.anonymousLogin = anonymousLogin;
        // initViews() runs inside the super constructor, before this flag is set
        if (anonymousLogin) {
            contentView.setText(activity.getApplicationContext().getResources()
                    .getString(R.string.anonymous_login_notify));
            cancelButton.setVisibility(View.VISIBLE);
        }
    }
}
