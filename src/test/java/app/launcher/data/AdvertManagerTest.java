package app.launcher.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ad.loader.AdInfo;
import app.ad.loader.AdLoadListener;
import app.ad.loader.AdvertsManager;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stubs.host.AppHost;

/** The splash advert: fetched after log-in, cached, shown on the next launch with its countdown, skipped by a tap. */
@RunWith(RobolectricTestRunner.class)
public class AdvertManagerTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The advert info as saved now (the singleton keeps the one it read first). */
    private static AdInfo saved() {
        return new AdvertManager().getAdvertInfo();
    }

    private static File cached(AdInfo info) {
        return DownloadCache.getInstance().getCachedFile(AppHost.app(), info.getMaterialPath(), null);
    }

    /** The app ends; the next launch is a new process. */
    private static void newProcess() {
        AppHost.newProcess();
        AdvertsManager.instance = null;
    }

    private List<AdInfo> request(String user, AdLoadListener then) {
        return request(host, user, then);
    }

    /** The request that MainActivity makes after log-in, with the user's token (none: anonymous); returns the list got. */
    public static List<AdInfo> request(AppHost host, String user, AdLoadListener then) {
        List<List<AdInfo>> got = Collections.synchronizedList(new ArrayList<List<AdInfo>>());
        AdvertsManager ads = AdvertsManager.getInstance();
        ads.setAppKey(user == null ? null : host.server.newToken(user));
        ads.setExtraParams(new HashMap<String, String>());
        ads.configure(host.server.host());
        ads.requestPagedAds(AppHost.app(), "36", list -> {
            got.add(list);
            then.onAdsLoaded(list);
        });
        assertTrue(host.runUntil(() -> !got.isEmpty() && DownloadCache.getInstance().tasks.isEmpty(), 10000));
        host.step();
        return got.get(0);
    }

    @Test
    public void theAdvertIsCachedAndTheNextSplashShowsItWithItsCountdownUntilATapSkipsIt() {
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        MainActivity main = host.waitFor(MainActivity.class, 30000);
        assertTrue(host.runUntil(() -> saved() != null, 10000));
        assertEquals(3601, saved().getAid());
        assertNotNull(cached(saved()));
        main.finish();
        host.step();
        newProcess();

        SplashActivity splash = host.launch(SplashActivity.class);
        ImageView picture = splash.findViewById(R.id.ad_pic);
        assertEquals(View.GONE, splash.findViewById(R.id.ad_video).getVisibility());
        assertEquals(90, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals("4", ((TextView) splash.findViewById(R.id.splash_tv_time)).getText().toString());

        // the countdown's clock stands still while the log-in completes; then a tap skips the rest
        long end = System.currentTimeMillis() + 20000;
        while (!(splash.loginSuccess && splash.loginReady) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(splash.loginSuccess && splash.loginReady);
        assertEquals("4", ((TextView) splash.findViewById(R.id.splash_tv_time)).getText().toString());
        splash.findViewById(R.id.splash_ll_adverts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewAdvertReplacesTheOldFileAndNoAdvertClearsTheSplash() {
        request("alice", AdvertManager.getInstance());
        File picture = cached(saved());
        newProcess();

        request("bob", AdvertManager.getInstance());
        assertEquals(20, saved().getAdType());
        assertFalse(picture.exists());
        File video = cached(saved());
        assertNotNull(video);
        newProcess();

        request(null, AdvertManager.getInstance());
        assertNull(saved());
        assertFalse(video.exists());
        newProcess();
        SplashActivity splash = host.launch(SplashActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.ad_video).getVisibility());
        assertEquals("5", ((TextView) splash.findViewById(R.id.splash_tv_time)).getText().toString());
    }

    @Test
    public void aVideoAdvertPlaysOnTheSplashWhenItsSurfaceIsUpAndCountsDownItsLength() {
        request("bob", AdvertManager.getInstance());
        File video = cached(saved());
        newProcess();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));

        SplashActivity splash = host.launch(SplashActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.ad_pic).getVisibility());
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) splash.findViewById(R.id.ad_video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.advertPlayer.isPlaying());
        assertEquals("6", ((TextView) splash.findViewById(R.id.splash_tv_time)).getText().toString());
    }

    @Test
    public void anUnreachableMaterialKeepsTheAdvertBefore() {
        request("alice", AdvertManager.getInstance());
        newProcess();

        List<AdInfo> bobs = request("bob", list -> { });
        host.server.stop();
        AdvertManager.getInstance().onAdsLoaded(bobs);
        assertTrue(host.runUntil(() -> DownloadCache.getInstance().tasks.isEmpty(), 10000));
        host.step();
        assertEquals(3601, saved().getAid());
        assertNotNull(cached(saved()));
    }

    @Test
    public void theListIsKeptForAnHourThenAskedAgain() {
        request("alice", list -> { });
        int asked = Collections.frequency(host.server.log, "app.aspx");
        assertEquals(3601, request("alice", list -> { }).get(0).getAid());
        assertEquals(asked, Collections.frequency(host.server.log, "app.aspx"));

        for (AdInfo ad : AdvertsManager.getInstance().prefetchCache.get("36")) {
            ad.setTimestamp(ad.getTimestamp() - Duration.ofMinutes(61).toMillis()); // an hour on
        }
        request("alice", list -> { });
        assertEquals(asked + 1, Collections.frequency(host.server.log, "app.aspx"));
    }
}
