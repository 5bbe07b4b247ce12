package app.dialog;

import android.app.Activity;
import android.widget.Toast;

import app.adverts.net.StringUtils;
import app.launcher.data.ConnectionType;
import app.launcher.data.DialogFactory;
import app.launcher.data.SmartManager;
import app.smart.remote.Connection;
import app.smart.remote.ServerInfo;

import cn.drarito.mobile.tv.R;

/**
 * Asks for the set-top box password and connects to the listed box whose search reply carries
 * that password (ServerInfo.loginServer). The outcome of the connect is reported once through
 * ConnectCallback; cancelling the dialog reports nothing.
 */
public class ConnectionHelper implements ConfirmDialog.ButtonListener, SmartManager.ConnectionListener {

    public interface ConnectCallback {
        void onConnected();

        void failure(Throwable e);
    }

    public Activity activity;
    public ConnectCallback callback;
    /**
     * The listener that was set before the connect; it gets the slot back once the result is in.
     */
    public SmartManager.ConnectionListener previousListener = null;

    public ConnectionHelper(Activity activity, ConnectCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void show() {
        PasswordDialog dialog = DialogFactory.createNoticeDialog(activity, this);
        dialog.show();
    }

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        String password = ((PasswordDialog) dialog).getPassword();
        if (StringUtils.isBlank(password)) {
            Toast.makeText(activity, activity.getString(R.string.password_not_null), Toast.LENGTH_LONG).show();
            return;
        }
        // The first listed box with this password is connected; the dialog stays open on a wrong
        // password.
        for (ServerInfo server : SmartManager.getInstance().getDeviceList()) {
            if (password.equals(server.getLoginServer())) {
                dialog.cancel();
                previousListener = SmartManager.getInstance().connectionListener;
                SmartManager.getInstance().setConnectionListener(this);
                SmartManager.getInstance().connect(server);
                return;
            }
        }
        Toast.makeText(activity, activity.getString(R.string.password_check_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel(ConfirmDialog dialog) {
        dialog.cancel();
    }

    @Override
    public void onConnected(Connection dvc) {
        SmartManager.getInstance().setConnectionListener(previousListener);
        SmartManager.getInstance().setState(ConnectionType.LOCAL);
        callback.onConnected();
    }

    @Override
    public void onError(Exception e) {
        SmartManager.getInstance().setConnectionListener(previousListener);
        SmartManager.getInstance().setState(ConnectionType.NONE);
        callback.failure(e);
    }

    @Override
    public void onDisconnected(Connection dvc) {
    }
}
