package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** The VOD tab (two levels): the root's groups in a grid, a group's titles in pages, Back steps up. */
@RunWith(RobolectricTestRunner.class)
public class VODFragmentTest {
    private AppHost host;
    private MainActivity main;
    private VODFragment vod;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        main = Browsing.onTab(host, "bob", "bob123", R.id.radio_vod);
        vod = (VODFragment) main.getCurrentFragment();
        assertTrue(host.runUntil(() -> vod.gridView.getAdapter() != null, 10000));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> grid() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < vod.gridView.getAdapter().getCount(); i++) {
            names.add(((GroupInfo) vod.gridView.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void open(int group) {
        vod.gridView.performItemClick(vod.gridView.getAdapter().getView(group, null, vod.gridView), group, group);
        host.step();
    }

    @Test
    public void aGroupOpensItsTitlesBackStepsUpAndATitleOpensItsDetail() {
        assertEquals(List.of("Films", "Series", "Kids"), grid());

        open(0);
        assertEquals("Films", vod.titleText.getText().toString());
        assertEquals(View.GONE, vod.gridView.getVisibility());
        assertEquals(2, vod.levelRadioGroup.getChildCount());
        assertEquals("Comedy", ((RadioButton) vod.levelRadioGroup.getChildAt(1)).getText().toString().trim());
        Browsing.pageWith(host, vod.pager, "The Long Road");

        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        host.step();
        assertEquals(View.VISIBLE, vod.gridView.getVisibility());
        assertEquals(main.getString(R.string.main_tab_vod), vod.titleText.getText().toString());
        assertEquals(List.of("Films", "Series", "Kids"), grid());

        open(1);
        ListView series = Browsing.pageWith(host, vod.pager, "Harbour Lights");
        Browsing.tapRow(series, 0);
        VODDetailActivity detail = host.waitFor(VODDetailActivity.class, 10000);
        assertEquals("Harbour Lights", ((TextView) detail.findViewById(R.id.detail_name)).getText().toString());
    }

    @Test
    public void aGroupWithoutTitlesShowsNoData() {
        open(2);
        assertTrue(host.runUntil(() -> vod.pager.getChildCount() == 1
                && vod.pager.getChildAt(0).findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, ((ListView) vod.pager.getChildAt(0).findViewById(R.id.list_view)).getAdapter().getCount());
    }
}
