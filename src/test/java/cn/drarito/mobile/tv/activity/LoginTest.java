package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void savedUserLogsInAutomaticallyAndReachesTheMainScreen() {
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        host.waitFor(MainActivity.class, 30000);
        assertEquals("alice", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        assertEquals("100", ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"));
        assertTrue(host.runUntil(() -> host.server.log.contains("api/Globalization"), 10000));
    }
}
