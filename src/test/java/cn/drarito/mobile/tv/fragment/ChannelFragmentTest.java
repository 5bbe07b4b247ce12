package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** The channels tab: a tab and a page of channels per live group; a row plays or opens the schedule. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> tabs(ChannelFragment channels) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < channels.radioGroup.getChildCount(); i++) {
            names.add(((RadioButton) channels.radioGroup.getChildAt(i)).getText().toString().trim());
        }
        return names;
    }

    @Test
    public void eachLiveGroupHasATabAndAPageAndARowPlaysOrOpensTheSchedule() {
        MainActivity main = Browsing.onTab(host, "bob", "bob123", R.id.radio_channel);
        ChannelFragment channels = (ChannelFragment) main.getCurrentFragment();
        assertTrue(host.runUntil(() -> channels.radioGroup.getChildCount() == 3, 10000));
        assertEquals(List.of("News", "Sports", "Most watched"), tabs(channels));

        ListView news = Browsing.pageWith(host, channels.viewPager, "News 24");
        View row = news.getAdapter().getView(0, null, news);
        assertEquals("1 News 24", ((TextView) row.findViewById(R.id.list_item_name)).getText().toString());
        channels.radioGroup.check(1);
        Browsing.pageWith(host, channels.viewPager, "Sports 2");

        Browsing.tapRow(news, 0);
        Intent play = Browsing.asked(host);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("ch000001", ((VedioDetailInfo) play.getSerializableExtra("PARM_VEDIO")).getId());

        row.findViewById(R.id.list_item_btn_detail).performClick();
        ChannelDetailActivity detail = host.waitFor(ChannelDetailActivity.class, 10000);
        assertEquals("News 24", ((TextView) detail.findViewById(R.id.detail_name)).getText().toString());
    }

    @Test
    public void aFailedLoadOffersRetryAndRetryBuildsTheTabs() throws Exception {
        MainActivity main = Browsing.loggedIn(host, "bob", "bob123");
        int port = host.server.port();
        host.server.stop();
        main.findViewById(R.id.radio_channel).performClick();
        ChannelFragment channels = (ChannelFragment) main.getCurrentFragment();
        assertTrue(host.runUntil(() -> channels.retryView.getVisibility() == View.VISIBLE, 15000));
        assertEquals(0, channels.radioGroup.getChildCount());

        host.server.start(port);
        channels.retryView.performClick();
        assertTrue(host.runUntil(() -> channels.radioGroup.getChildCount() == 3, 10000));
        assertEquals(View.GONE, channels.retryView.getVisibility());
    }
}
