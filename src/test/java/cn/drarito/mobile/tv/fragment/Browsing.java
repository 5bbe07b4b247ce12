package cn.drarito.mobile.tv.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import java.time.Duration;

import stubs.host.AppHost;

/** The ways into the browse screens that the browse tests share. */
public final class Browsing {
    private Browsing() {
    }

    /** The main screen after the saved user's log-in (on the home tab). */
    public static MainActivity loggedIn(AppHost host, String user, String password) {
        host.savedUser(user, password).launch(SplashActivity.class);
        return host.waitFor(MainActivity.class, 30000);
    }

    /** The main screen after the saved user's log-in, on the tab tabId. */
    public static MainActivity onTab(AppHost host, String user, String password, int tabId) {
        MainActivity main = loggedIn(host, user, password);
        main.findViewById(tabId).performClick();
        host.step();
        return main;
    }

    /** Runs the main looper (not the host, which would start it) until the app asks for an activity: that intent. */
    public static Intent asked(AppHost host) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("the app asked for no activity; server saw " + host.server.log);
    }

    /** The list of the pager's page that shows a row named name (waits for it). */
    public static ListView pageWith(AppHost host, ViewPager pager, String name) {
        ListView[] found = new ListView[1];
        host.runUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView list = pager.getChildAt(i).findViewById(R.id.list_view);
                Adapter rows = list.getAdapter();
                for (int row = 0; rows != null && row < rows.getCount(); row++) {
                    if (name.equals(((cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo) rows.getItem(row)).getName())) {
                        found[0] = list;
                        return true;
                    }
                }
            }
            return false;
        }, 10000);
        if (found[0] == null) {
            throw new AssertionError("no page lists " + name + "; server saw " + host.server.log);
        }
        return found[0];
    }

    /** Taps row position of a list as a finger would: its item click. */
    public static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }
}
