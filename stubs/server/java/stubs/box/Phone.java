/*
 * For the tests of the set-top box screens: the app logged in against the back-end stand-in, with
 * the box stand-in (Box) running in this process on its own threads, and the steps that the user
 * takes to reach a box (the network comes up, the box list, a tap on the box).
 */
package stubs.box;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import app.config.AppConfig;
import app.launcher.data.SmartManager;
import app.push.PushManager;
import app.smart.remote.SmartApi;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.activity.STBListActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.service.PushService;

import java.io.IOException;

import stubs.host.AppHost;

public class Phone {
    public final AppHost host;
    public final Box box;

    private final String user;
    private final String password;

    /**
     * The app of a fresh start, logged in as user; the box, on the same Wi-Fi, holds the user's
     * account with a password of its own (so the phone connects only when told to: a box with the
     * user's own password is connected by itself once found).
     */
    public Phone(String user, String password) throws IOException {
        this(user, password, "0000", true);
        login();
    }

    /**
     * Not logged in yet, so that a test can change the back end's answers first. The box holds the
     * user's account and boxPassword (the user's own password unless the box has one of its own);
     * boxOnLan false: no search reaches the box.
     */
    public Phone(String user, String password, String boxPassword, boolean boxOnLan) throws IOException {
        this.user = user;
        this.password = password;
        host = new AppHost(0);
        box = new Box(user, boxPassword, host.server.host()).start(0, boxOnLan);
    }

    public void login() {
        host.savedUser(user, password).launch(SplashActivity.class);
        host.waitFor(MainActivity.class, 30000);
    }

    /** The phone joins the Wi-Fi, as Android tells the screens that listen for it. */
    public void networkUp() {
        Context app = AppHost.app();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
        host.step();
    }

    /** The network comes up: the main screen starts the search, which lists the box. */
    public void discover() {
        networkUp();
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

    /** The app goes: its push connection is unregistered, the link to the box closed and the search stopped. */
    public void stop() {
        PushService.stop(AppHost.app());
        host.startServices(PushService.class);
        host.runUntil(() -> PushManager.getInstance().client == null, 5000);
        host.stopServices();
        SmartManager.getInstance().reset();
        SmartApi.disconnect();
        SmartApi.clearListeners();
        AppConfig.newRemoteControl = false;
        box.stop();
        host.stop();
    }
}
