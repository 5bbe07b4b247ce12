package cn.drarito.mobile.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import stubs.host.AppHost;

/** The ways into the library screens that the tests share. */
final class LibraryScreens {
    private LibraryScreens() {
    }

    /** The main screen after the saved user's log-in (a blank user logs in anonymously). */
    static MainActivity loggedIn(AppHost host, String user, String password) {
        host.savedUser(user, password).launch(SplashActivity.class);
        return host.waitFor(MainActivity.class, 30000);
    }

    /** Taps the My TV tab's menu row titled titleRes and waits for the screen it opens. */
    static <T extends Activity> T openFromMyTv(AppHost host, int titleRes, Class<T> screen) {
        host.current().findViewById(R.id.radio_myitv).performClick();
        host.step();
        ListView menu = host.current().findViewById(R.id.config_list);
        ListAdapter rows = menu.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            android.view.View row = rows.getView(i, null, menu);
            if (host.current().getString(titleRes).equals(((TextView) row.findViewById(R.id.config_item_title)).getText().toString())) {
                menu.performItemClick(row, i, i);
                return host.waitFor(screen, 10000);
            }
        }
        throw new AssertionError("no menu row " + host.current().getString(titleRes));
    }

    /** A title as the lists hand it to its detail screen. */
    static VedioDetailInfo title(String id, String name, ProgramKind kind) {
        VedioDetailInfo info = new VedioDetailInfo();
        info.setId(id);
        info.setName(name);
        info.setType(kind);
        return info;
    }

    /** The detail screen of a title, opened as a list row opens it. */
    static VODDetailActivity openDetail(AppHost host, VedioDetailInfo title) {
        host.start(new Intent(AppHost.app(), VODDetailActivity.class).putExtra("vodInfo", title));
        return host.waitFor(VODDetailActivity.class, 10000);
    }
}
