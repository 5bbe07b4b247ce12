/*
 * For the tests of the set-top box screens: the app logged in against the back-end stand-in, with
 * the box stand-in (Box) running in this process on its own threads, and the steps that the user
 * takes to reach a box (the network comes up, the box list, a tap on the box).
 */
package stubs.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import app.config.AppConfig;
import app.launcher.data.SmartManager;
import app.smart.remote.SmartApi;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.activity.STBListActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import java.io.IOException;

import stubs.host.AppHost;

public class Phone {
    public final AppHost host;
    public final Box box;

    /** The app of a fresh start, logged in as user; the box is the user's own. */
    public Phone(String user, String password) throws IOException {
        SmartManager.instance = null;
        host = new AppHost(0);
        box = new Box(user, password, host.server.host()).start(0);
        host.savedUser(user, password).launch(SplashActivity.class);
        host.waitFor(MainActivity.class, 30000);
    }

    /** The phone joins the Wi-Fi: the main screen starts the search, which lists the box. */
    public void discover() {
        Context app = AppHost.app();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
        if (!host.runUntil(() -> SmartManager.getInstance().getDeviceList().size() == 1, 10000)) {
            throw new AssertionError("no box listed: " + SmartManager.getInstance().getDeviceList());
        }
    }

    /** Opens the box list, taps the box and waits for the remote control that the connect opens. */
    public RemoteControlActivity connect() {
        STBListActivity list = host.start(new Intent(AppHost.app(), STBListActivity.class));
        ListView rows = list.findViewById(R.id.stb_act_listview);
        rows.performItemClick(null, 0, 0);
        return host.waitFor(RemoteControlActivity.class, 10000);
    }

    /** Waits until the box got a command frame containing each of the given parts. */
    public String frame(String... parts) {
        String[] found = new String[1];
        host.runUntil(() -> {
            synchronized (box.frames) {
                for (String frame : box.frames) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= frame.contains(part);
                    }
                    if (all) {
                        found[0] = frame;
                        return true;
                    }
                }
            }
            return false;
        }, 5000);
        if (found[0] == null) {
            throw new AssertionError("the box got no frame with " + String.join(", ", parts) + "; it got " + box.frames);
        }
        return found[0];
    }

    public void stop() {
        SmartManager.getInstance().reset();
        SmartApi.disconnect();
        SmartApi.clearListeners();
        shadowOf(Looper.getMainLooper()).idle();
        AppConfig.landscapeLocked = false;
        box.stop();
        host.stop();
    }
}
