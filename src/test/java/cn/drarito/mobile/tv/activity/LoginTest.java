package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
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

/** The start: launch, log-in node, log in and the main screen, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String userId() {
        return ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
    }

    /** The main screen after an anonymous log-in, on the My TV tab. */
    private MainActivity anonymousOnMyTv() {
        host.savedUser("", "").launch(SplashActivity.class);
        MainActivity main = host.waitFor(MainActivity.class, 30000);
        main.findViewById(R.id.radio_myitv).performClick();
        host.step();
        return main;
    }

    private LoginDialog typeInLoginDialog(MainActivity main, String user, String password) {
        main.findViewById(R.id.myitv_login_group_login).performClick();
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username_edit)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password_edit)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
        return dialog;
    }

    @Test
    public void firstLaunchListsTheNodesAndChoosingOneLogsInAgainstIt() {
        host.launch(SplashActivity.class);
        MultiNodeActivity nodes = host.waitFor(MultiNodeActivity.class, 30000);
        ListView list = nodes.findViewById(R.id.multinode_lv);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.waitFor(MainActivity.class, 30000);
        assertEquals("ANONYMOUS", userId());
        AppPreferences prefs = AppPreferences.getInstance(AppHost.app());
        assertFalse(prefs.getBoolean("isfirstlogin", true));
        assertEquals("http://localhost:" + host.server.port() + "/", prefs.getString("domain", null));
    }

    @Test
    public void savedUserLogsInAutomaticallyAndLoadsTheConfigAndErrorTexts() {
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        host.waitFor(MainActivity.class, 30000);
        assertEquals("alice", userId());
        assertEquals("100", ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"));
        assertTrue(host.runUntil(() -> host.server.log.contains("api/Globalization"), 10000));
    }

    @Test
    public void theLoginDialogLogsTheUserInAndSavesTheCredentials() {
        MainActivity main = anonymousOnMyTv();
        assertEquals("ANONYMOUS", userId());

        typeInLoginDialog(main, "alice", "alice123");
        assertTrue(host.runUntil(() -> "alice".equals(userId()), 10000));
        assertEquals("alice", AppPreferences.getInstance(main).getString("user_name", null));
        assertEquals("alice123", AppPreferences.getInstance(main).getString("pass_word", null));
    }

    private ConfirmDialog failureAfter(LoginDialog login) {
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != login, 10000));
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(ConfirmDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.content_txt)).getText().toString();
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorText() {
        MainActivity main = anonymousOnMyTv();
        assertTrue(host.runUntil(() -> host.server.log.contains("api/Globalization"), 10000));

        ConfirmDialog failure = failureAfter(typeInLoginDialog(main, "alice", "wrong"));
        assertEquals("The password is wrong.(302014)", text(failure));
        assertEquals("ANONYMOUS", userId());
    }

    @Test
    public void anUnreachableServerOffersTheErrorDetailsScreen() {
        MainActivity main = anonymousOnMyTv();
        host.server.stop();

        ConfirmDialog failure = failureAfter(typeInLoginDialog(main, "alice", "alice123"));
        assertEquals(main.getString(R.string.error_connect_server) + "(300002)", text(failure));
        failure.findViewById(R.id.tv_details).performClick();
        assertNotNull(host.waitFor(ErrorNotifyActivity.class, 10000));
    }

    @Test
    public void anEmptyNodeListStillMovesOnToTheNodeScreen() {
        host.server.on("GetDomain.ashx", request -> {
            com.alibaba.fastjson.JSONObject reply = stubs.backend.BackendServer.aaa(0);
            reply.put("DomainList", new com.alibaba.fastjson.JSONArray());
            return reply;
        });
        host.launch(SplashActivity.class);
        MultiNodeActivity nodes = host.waitFor(MultiNodeActivity.class, 30000);
        ListView list = nodes.findViewById(R.id.multinode_lv);
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
    }

    @Test
    public void withNoNetworkTheSplashShowsTheConnectionError() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                AppHost.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        host.server.stop();
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 10000));
        ConfirmDialog failure = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(failure).endsWith("(300001)"));
    }
}
