package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/** The search screen, from the VOD tab's search button: the hot list, a keyword search, a result's detail. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private AppHost host;
    private SearchActivity search;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        MainActivity main = LibraryScreens.loggedIn(host, "alice", "alice123");
        main.findViewById(R.id.radio_vod).performClick();
        host.step();
        main.findViewById(R.id.btn_search).performClick();
        search = host.waitFor(SearchActivity.class, 10000);
        list = search.findViewById(R.id.list_view);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void searchFor(String keyword) {
        EditText input = search.findViewById(R.id.input_keyword);
        // the field keeps the focus while the user types (Robolectric's activity keeps its own record of it)
        shadowOf(search).setCurrentFocus(input);
        input.setText(keyword);
        search.findViewById(R.id.search_action).performClick();
    }

    private String name(int position) {
        return ((VedioDetailInfo) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void showsTheHotListThenFindsByKeywordAndOpensTheDetail() {
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        assertEquals("The Long Road", name(0));

        searchFor("harbour");
        assertTrue(host.runUntil(() -> list.getAdapter() != null, 10000));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Harbour Lights", name(0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        VODDetailActivity detail = host.waitFor(VODDetailActivity.class, 10000);
        assertEquals("ser00001", ((VedioDetailInfo) detail.getIntent().getSerializableExtra("vodInfo")).getId());
    }

    @Test
    public void anEmptyKeywordIsRefusedAndNoHitShowsTheNoDataView() {
        searchFor("");
        assertEquals(search.getString(R.string.search_keyword_null), ShadowToast.getTextOfLatestToast());
        assertFalse(host.server.log.contains("api/Search"));

        searchFor("nothing like this");
        assertTrue(host.runUntil(() -> search.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 10000));
        assertEquals(search.getString(R.string.search_no_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSearchOffersARetry() {
        host.server.stop();
        searchFor("harbour");
        assertTrue(host.runUntil(() -> search.findViewById(R.id.retry).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void aResultOfAnUnknownVideoTypeOffersARetry() {
        BackendServer.Handler real = host.server.handler("api/Search");
        host.server.on("api/Search", request -> {
            JSONObject reply = (JSONObject) real.handle(request);
            // a newer server's kind of video, which this app does not know
            reply.getJSONArray("VideoList").getJSONObject(0).put("VideoType", 3);
            return reply;
        });
        // the hot list's own end hides the retry view, so it loads first, as the user sees it before typing
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        searchFor("harbour");
        assertTrue(host.runUntil(() -> search.findViewById(R.id.retry).getVisibility() == View.VISIBLE, 10000));
    }
}
