package cn.drarito.client.adverts.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.ad.loader.AdInfo;
import app.advert.AdvertDisplay;

import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Adverts;
import stubs.host.AppHost;

/** Banner adverts: the list of a slot shown in an AdvertsView, its impressions and clicks reported to the log URL. */
@RunWith(RobolectricTestRunner.class)
public class AdvertsViewTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The view as a layout holds it: <cn.drarito.client.adverts.widget.AdvertsView android:tag="11"/>, on the activity's screen. */
    private static AdvertsView banner(Activity activity) {
        AdvertsView view = new AdvertsView(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.tag, "11").build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    private int reports(int aid, int type) {
        java.util.concurrent.atomic.AtomicInteger count = Adverts.of(host.server).reports.get(aid + ":" + type);
        return count == null ? 0 : count.get();
    }

    private static AdImageView picture(AdvertsView view) {
        return view.getChildCount() > 1 && view.getChildAt(0).getChildAt(0) instanceof AdImageView
                ? (AdImageView) view.getChildAt(0).getChildAt(0) : null;
    }

    @Test
    public void theBannerShowsTheSlotsAdsReportsTheImpressionAndATapOpensTheLinkAndReportsTheClick() {
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        MainActivity main = host.waitFor(MainActivity.class, 30000);
        assertTrue(host.runUntil(() -> host.server.log.contains("adverts/splash.png"), 10000));

        AdvertsView view = banner(main);
        assertTrue(host.runUntil(() -> picture(view) != null && picture(view).getDrawable() != null && reports(1101, 1) == 1, 10000));
        assertEquals(320, picture(view).getDrawable().getIntrinsicWidth());
        assertEquals("New channels this week", ((AdTextView) view.getChildAt(1).getChildAt(0)).getText().toString());

        // the page on show (the flipper turns every few seconds) opens its own link
        AdInfo shown = ((AdvertDisplay) view.getCurrentView().getChildAt(0)).getAdverts();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(shown.getLinkUrl(), open.getDataString());
        assertTrue(open.getDataString().startsWith("http://" + host.server.host() + "/web/"));
        assertTrue(host.runUntil(() -> reports(shown.getAid(), 3) == 1, 10000));
    }

    @Test
    public void aBannerShownBeforeTheAdvertServerIsKnownLoadsOnceLogInConfiguresIt() {
        SplashActivity splash = host.savedUser("alice", "alice123").launch(SplashActivity.class);
        AdvertsView view = banner(splash);
        host.waitFor(MainActivity.class, 30000);
        assertTrue(host.runUntil(() -> picture(view) != null && picture(view).getAdverts() != null, 10000));
        assertEquals(1101, picture(view).getAdverts().getAid());
    }
}
