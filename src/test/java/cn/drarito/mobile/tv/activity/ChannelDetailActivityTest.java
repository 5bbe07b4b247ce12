package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.itv.core.types.ProgramKind;
import app.ui.adapter.ScheduleAdapter;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.Browsing;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** A channel's detail: a tab and a schedule page per day, past programmes for catch-up, the current one live. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDetailActivityTest {
    private AppHost host;
    private ViewPager days;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        // off the home tab, whose banner auto-scroll the host's frozen clock can't run
        Browsing.onTab(host, "bob", "bob123", R.id.radio_myitv);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ChannelDetailActivity open(String id, String name) {
        VedioDetailInfo channel = new VedioDetailInfo();
        channel.setId(id);
        channel.setName(name);
        channel.setType(ProgramKind.LIVE);
        host.start(new Intent(AppHost.app(), ChannelDetailActivity.class).putExtra("channelInfo", channel));
        ChannelDetailActivity detail = host.waitFor(ChannelDetailActivity.class, 10000);
        days = detail.findViewById(R.id.view_pager);
        return detail;
    }

    /** The schedule list of the page of that day (waits for it). */
    private ListView day(LocalDate date) {
        ListView[] found = new ListView[1];
        assertTrue(host.runUntil(() -> {
            for (int i = 0; i < days.getChildCount(); i++) {
                ListView list = days.getChildAt(i).findViewById(R.id.list_view);
                ScheduleAdapter rows = (ScheduleAdapter) list.getAdapter();
                if (rows != null && rows.getCount() > 0 && rows.getItem(0).getStartTime().toInstant()
                        .atZone(ZoneId.systemDefault()).toLocalDate().equals(date)) {
                    found[0] = list;
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachDayListsItsProgrammesPastOnesForCatchUpAndTheCurrentOneLive() {
        ChannelDetailActivity detail = open("ch000001", "News 24");
        assertEquals(5, ((RadioGroup) detail.findViewById(R.id.tabs_group)).getChildCount()); // 3 days back, today, 1 ahead
        assertEquals(3, days.getCurrentItem());

        ListView yesterday = day(LocalDate.now().minusDays(1));
        assertEquals(4, yesterday.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = yesterday.getAdapter().getView(i, null, yesterday);
            assertTrue(shown(row, R.id.scheduleDemStatue) && !shown(row, R.id.scheduleLiveStatue));
        }
        yesterday.getAdapter().getView(0, null, yesterday).performClick();
        VedioBaseInfo catchUp = (VedioBaseInfo) Browsing.asked(host).getSerializableExtra("PARM_VEDIO");
        assertEquals("Night news", catchUp.getName());
        assertEquals(ProgramKind.SCHEDULE, catchUp.getType());

        int now = LocalTime.now().getHour() / 6; // the programmes start at 0, 6, 12 and 18 o'clock
        ListView today = day(LocalDate.now());
        for (int i = 0; i < 4; i++) {
            View row = today.getAdapter().getView(i, null, today);
            assertEquals("row " + i, i == now, shown(row, R.id.scheduleLiveStatue));
            assertEquals("row " + i, i < now, shown(row, R.id.scheduleDemStatue));
        }
        View live = today.getAdapter().getView(now, null, today);
        assertEquals(List.of("Night news", "Morning news", "Midday report", "Evening news").get(now),
                ((TextView) live.findViewById(R.id.scheduleName_blue)).getText().toString());
        live.performClick();
        assertEquals("ch000001", ((VedioBaseInfo) Browsing.asked(host).getSerializableExtra("PARM_VEDIO")).getId());
    }

    @Test
    public void aChannelWithoutProgrammesShowsNoDataOnItsDays() {
        open("ch000003", "World Report");
        assertTrue(host.runUntil(() -> days.getChildCount() == 2 + 1
                && days.getChildAt(0).findViewById(R.id.loading).getVisibility() == View.GONE
                && days.getChildAt(1).findViewById(R.id.loading).getVisibility() == View.GONE
                && days.getChildAt(2).findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
        for (int i = 0; i < days.getChildCount(); i++) {
            assertEquals(View.VISIBLE, days.getChildAt(i).findViewById(R.id.no_data).getVisibility());
            assertEquals(View.GONE, days.getChildAt(i).findViewById(R.id.retry).getVisibility());
        }
    }
}
