/*
 * Swaps ConfirmDialog's layout for dialog_remote_network_disconnect and binds only the title,
 * content and two buttons, which the base constructor then wires to the listener. The password
 * fields, details view and content click counter stay unset.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class NetworkDisconnectDialog extends ConfirmDialog {

    public NetworkDisconnectDialog(Activity context, ButtonListener listener) {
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
    }
}
