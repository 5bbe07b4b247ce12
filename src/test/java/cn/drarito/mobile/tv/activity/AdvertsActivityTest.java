package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.launcher.data.AdvertManager;
import app.launcher.data.AdvertManagerTest;

import cn.drarito.mobile.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** The older advert screen (nothing starts it): the cached splash advert with a 5 s countdown, then the splash. */
@RunWith(RobolectricTestRunner.class)
public class AdvertsActivityTest {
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
    public void itShowsTheCachedAdvertCountsDownAndGoesToTheSplash() {
        AdvertManagerTest.request(host, "alice", AdvertManager.getInstance());
        AppHost.newProcess();

        AdvertsActivity adverts = host.launch(AdvertsActivity.class);
        assertEquals(View.GONE, adverts.findViewById(R.id.surfaceView_ad).getVisibility());
        assertEquals(90, ((BitmapDrawable) ((ImageView) adverts.findViewById(R.id.adverts_image)).getDrawable()).getBitmap().getWidth());
        assertEquals("5", ((TextView) adverts.findViewById(R.id.tv_time)).getText().toString());
        host.waitFor(SplashActivity.class, 10000);
        assertTrue(adverts.isFinishing());
    }
}
