package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.dialog.LoginDialog;
import app.launcher.data.AppPreferences;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** My profile, from the My TV tab: the account's details from the AAA, and log-off. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        LibraryScreens.loggedIn(host, "alice", "alice123").findViewById(R.id.radio_myitv).performClick();
        host.step();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private MyProfileActivity openProfile() {
        host.current().findViewById(R.id.myitv_login_myprofile_img).performClick();
        return host.waitFor(MyProfileActivity.class, 10000);
    }

    private static String text(MyProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountOfTheLoggedInUser() {
        MyProfileActivity profile = openProfile();
        assertTrue(host.runUntil(() -> "Alice".equals(text(profile, R.id.myprofile_name)), 10000));
        assertEquals("10000000001", text(profile, R.id.myprofile_mobile));
        assertEquals("20000001", text(profile, R.id.myprofile_phone));
        assertEquals("alice@localhost", text(profile, R.id.myprofile_email));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsAsksToLogInAgain() {
        host.server.sessions.clear();
        openProfile();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog, 10000));
    }

    @Test
    public void logOffLogsOutTheTokenAndGoesBackToAnonymous() {
        String token = ItvContext.getToken();
        MyProfileActivity profile = openProfile();
        profile.findViewById(R.id.my_profile_logoff).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        assertTrue(host.runUntil(() -> profile.isDestroyed(), 10000));
        assertEquals("ANONYMOUS", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        assertNull(host.server.userOf(token));
        AppPreferences prefs = AppPreferences.getInstance(profile);
        assertEquals("", prefs.getString("user_name", null));
        assertEquals("", prefs.getString("pass_word", null));
        assertEquals(ItvContext.getToken(), prefs.getString("Last_Token", null));
        assertTrue(host.current().findViewById(R.id.myitv_login_group_login).isShown());
    }
}
