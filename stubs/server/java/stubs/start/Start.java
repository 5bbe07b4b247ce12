/*
 * The start: brings up the stand-in back end on 127.0.0.1, points the app at it through its own
 * preferences, creates the real Application and launches the launcher activity under Robolectric,
 * then plays the host until the main screen has loaded, printing Android's log. Run it with the
 * README's start command; -Dstart.user, -Dstart.password and -Dstart.port change its defaults.
 */
package stubs.start;

import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AppHost host = new AppHost(Integer.getInteger("start.port", 18080))
                .savedUser(System.getProperty("start.user", "alice"), System.getProperty("start.password", "alice123"));
        System.out.println("== back end stand-in on " + host.server.host());
        try {
            host.launch(SplashActivity.class);
            MainActivity main = host.waitFor(MainActivity.class, 60000);
            host.runUntil(() -> false, Long.getLong("start.seconds", 10) * 1000);
            System.out.println("== the main screen is up: " + main.getClass().getName()
                    + "; requests served: " + host.server.log);
        } finally {
            host.stop();
        }
    }
}
