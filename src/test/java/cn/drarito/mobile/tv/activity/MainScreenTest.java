package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.dialog.ListDialog;
import app.launcher.data.AppPreferences;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.MyTvFragment;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

/** The main screen's own jobs: the language switch, the hidden server switch and the double Back that exits. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        main = host.waitFor(MainActivity.class, 30000);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the My TV row with the given title. */
    private void tapMyTvRow(int titleRes) {
        main.findViewById(R.id.radio_myitv).performClick();
        host.step();
        ListView rows = main.findViewById(R.id.config_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            MyTvFragment.MenuItem item = (MyTvFragment.MenuItem) rows.getAdapter().getItem(i);
            if (item.titleRes == titleRes) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        throw new AssertionError("no My TV row " + main.getString(titleRes));
    }

    @Test
    public void choosingALanguageReopensTheMainScreenInItOnMyTv() {
        tapMyTvRow(R.string.language);
        ListDialog languages = (ListDialog) ShadowDialog.getLatestDialog();
        ListView list = languages.findViewById(R.id.list_view);
        int zh = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("zh".equals(((cn.drarito.framework.vedio.api.v3.bean.GroupInfo) list.getAdapter().getItem(i)).getId())) {
                zh = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(zh, null, list), zh, zh);
        host.step();

        assertEquals(main, host.current());
        assertEquals("zh", AppPreferences.getInstance(main).getString("language", null));
        assertEquals("zh", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals(R.id.radio_myitv, ((RadioGroup) main.findViewById(R.id.navigation_bar)).getCheckedRadioButtonId());
        assertEquals("直播", ((TextView) main.findViewById(R.id.radio_channel)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_community).getVisibility());
    }

    @Test
    public void fiveTapsOnTheLogoThenTheLanguageRowSwitchTheServerAndRestartTheSplash() {
        main.findViewById(R.id.radio_myitv).performClick();
        host.step();
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.mytv_logo).performClick();
        }
        tapMyTvRow(R.string.language);
        ListView servers = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);

        AppPreferences prefs = AppPreferences.getInstance(main);
        String chosen = ((cn.drarito.framework.vedio.api.v3.bean.GroupInfo) servers.getAdapter().getItem(0)).getId();
        assertTrue(chosen.equals(prefs.getString("domain_user_center", null)) || chosen.equals(prefs.getString("domain", null)));
        assertEquals("", prefs.getString("user_name", null));
        assertTrue(main.isFinishing());
        // The restart is not run here: the chosen server is not on this machine.
        assertEquals(SplashActivity.class.getName(), shadowOf(AppHost.app()).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnceWarnsAndBackTwiceQuickly() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.exit_txt), ShadowToast.getTextOfLatestToast());

        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            throw new AssertionError("the second Back did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
    }
}
