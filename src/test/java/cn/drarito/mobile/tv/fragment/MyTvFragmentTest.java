package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import app.dialog.ConfirmDialog;
import app.launcher.data.AppPreferences;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.ChangePasswordRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Browse;
import stubs.backend.Login;
import stubs.host.AppHost;

/** The My TV tab: its rows, the parental lock and the password change, both behind the password check. */
@RunWith(RobolectricTestRunner.class)
public class MyTvFragmentTest {
    private static final String PWD = "cn.drarito.api.config.auth.USER_PWD";
    private AppHost host;
    private MainActivity main;
    private MyTvFragment myTv;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        main = Browsing.onTab(host, "bob", "bob123", R.id.radio_myitv);
        myTv = (MyTvFragment) main.getCurrentFragment();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the row titled titleRes; the dialog that it opens. */
    private ConfirmDialog tap(int titleRes) {
        ListView rows = myTv.configList;
        for (int i = 0; i < myTv.items.size(); i++) {
            if (myTv.items.get(i).titleRes == titleRes) {
                Browsing.tapRow(rows, i);
                return (ConfirmDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + main.getString(titleRes));
    }

    /** bob's password as the server holds it. */
    private String serverPassword() {
        try {
            return Browse.password(host.server, Login.user(host.server, "bob"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void type(ConfirmDialog dialog, String old, String confirm) {
        dialog.oldPasswordEdit.setText(old);
        dialog.newPasswordEdit.setText(confirm);
        dialog.okButton.performClick();
    }

    @Test
    public void theRowsAreThoseTheSettingsSwitchOnAndTheHeaderNamesTheUser() {
        // the smart service of the config is a row of its own, titled by its name (no title resource)
        List<Integer> titles = new ArrayList<>();
        for (MyTvFragment.MenuItem item : myTv.items) {
            titles.add(item.titleRes);
        }
        assertEquals(List.of(R.string.title_viewhistory, R.string.mytv_myfav, R.string.language, R.string.mytv_parental_txt,
                R.string.mytv_change_password, 0, R.string.title_about), titles);
        assertEquals(View.VISIBLE, myTv.loginNameGroup.getVisibility());
        assertEquals("bob", myTv.loginNameText.getText().toString());
    }

    @Test
    public void theParentalLockTurnsOffAndOnOnlyAfterTheRightPassword() {
        AppPreferences prefs = AppPreferences.getInstance(main);
        assertTrue(prefs.isParentalEnabled()); // on until set
        ConfirmDialog verify = tap(R.string.mytv_parental_txt);
        type(verify, "wrong1", "");
        assertEquals(main.getString(R.string.parental_check_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isParentalEnabled());

        type(verify, "bob123", "");
        assertFalse(prefs.isParentalEnabled());
        type(tap(R.string.mytv_parental_txt), "bob123", "");
        assertTrue(prefs.isParentalEnabled());
    }

    @Test
    public void aNewPasswordIsStoredOnTheServerAndInTheApp() {
        type(tap(R.string.mytv_change_password), "bob123", "");
        type((ConfirmDialog) ShadowDialog.getLatestDialog(), "secret77", "secret77");
        assertTrue(host.runUntil(() -> main.getString(R.string.change_password_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("secret77", ItvContext.getParm(PWD));
        assertEquals("secret77", AppPreferences.getInstance(main).getString("pass_word", null));
        assertEquals("secret77", serverPassword());
    }

    @Test
    public void aNewPasswordIsKeptWhenTheUserLeavesMyTvBeforeTheReply() {
        type(tap(R.string.mytv_change_password), "bob123", "");
        type((ConfirmDialog) ShadowDialog.getLatestDialog(), "secret77", "secret77");
        main.findViewById(R.id.radio_home).performClick();
        assertTrue(host.runUntil(() -> main.getString(R.string.change_password_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("secret77", ItvContext.getParm(PWD));
        assertEquals("secret77", AppPreferences.getInstance(main).getString("pass_word", null));
    }

    @Test
    public void theServerRefusesAChangeFromAPasswordThatNoLongerHolds() {
        // changed meanwhile from elsewhere
        new ChangePasswordRequest(main, "bob123", "other999").request(null);
        assertTrue(host.runUntil(() -> "other999".equals(serverPassword()), 10000));

        type(tap(R.string.mytv_change_password), "bob123", "");
        type((ConfirmDialog) ShadowDialog.getLatestDialog(), "secret77", "secret77");
        assertTrue(host.runUntil(() -> main.getString(R.string.change_password_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("bob123", ItvContext.getParm(PWD));
    }
}
