package app.launcher.data;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.box.Phone;

/** Pushing a VOD or a programme to the connected box, and the box's reports coming back to the player's listener. */
@RunWith(RobolectricTestRunner.class)
public class SmartManagerTest {
    private Phone phone;
    private final List<String> heard = Collections.synchronizedList(new java.util.ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        phone = new Phone("alice", "alice123");
        phone.discover();
        phone.connect();
        SmartManager.getInstance().setPlayListener((SmartManager.PlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SmartManager.PlayerListener.class},
                (proxy, method, args) -> heard.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)))));
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private static Map<String, Object> status(int status, String contentId) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("status", status);
        frame.put("content_id", contentId);
        return frame;
    }

    @Test
    public void aPushedVodPlaysOnTheBoxAndItsEndIsReportedOnlyForThePushedContent() {
        SmartManager manager = SmartManager.getInstance();
        manager.setPlayRequested(true);
        manager.play("vod42", "", "0", "0");
        phone.frame("\"a\":\"play\"", "\"content_id\":\"vod42\"", "\"start_time\":\"0\"");
        assertTrue(phone.host.runUntil(() -> heard.contains("onPlay"), 5000));

        phone.box.send(status(4, "vod7"));
        phone.box.send(status(1, "vod42"));
        phone.box.send(status(4, "vod42"));
        assertTrue(phone.host.runUntil(() -> heard.contains("onContentComplete"), 5000));
        assertTrue(heard.indexOf("onContentComplete") == heard.lastIndexOf("onContentComplete"));
    }

    @Test
    public void aProgrammeIsPushedWithItsScheduleAndTheBoxsVolumeAndProgressComeBack() {
        SmartManager.getInstance().play("ch1", "s9", "20261215", "600");
        phone.frame("\"content_id\":\"ch1\"", "\"schedule_id\":\"s9\"", "\"schedule_date\":\"20261215\"", "\"start_time\":\"600\"");
        assertTrue(phone.host.runUntil(() -> heard.contains("onProgress[600, 3600000, 3600000]"), 5000));
        SmartManager.getInstance().setVolume(30);
        assertTrue(phone.host.runUntil(() -> heard.contains("onVolumeChange[30]"), 5000));
    }
}
