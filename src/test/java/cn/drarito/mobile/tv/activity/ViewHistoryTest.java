package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.ui.adapter.HistoryAdapter;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.player.PCVodFragment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** Viewing history: what the player records, the list from My TV with its row actions, remove one, clear all. */
@RunWith(RobolectricTestRunner.class)
public class ViewHistoryTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        LibraryScreens.loggedIn(host, "alice", "alice123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Records a title at a bookmark (seconds), as the player does when it stops. */
    private void record(VedioDetailInfo title, int bookmark) {
        int before = Collections.frequency(host.server.log, "api/ViewHistory");
        new ViewHistoryRetrofitRequest(RecordAction.ADD, null, title, bookmark).request(null);
        assertTrue(host.runUntil(() -> Collections.frequency(host.server.log, "api/ViewHistory") > before, 10000));
    }

    private ListView openList() {
        ListView list = LibraryScreens.openFromMyTv(host, R.string.title_viewhistory, ViewHistoryActivity.class)
                .findViewById(R.id.myfavorite_content_viewpager_list);
        assertTrue(host.runUntil(() -> list.getAdapter() != null || host.current().findViewById(R.id.myfavorite_no_data).isShown(), 10000));
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(host.current()).getNextStartedActivity();
    }

    @Test
    public void aFinishedEpisodeIsRecordedUnderItsSeriesAndMarkedWatched() {
        VedioDetailInfo series = LibraryScreens.title("ser00001", "Harbour Lights", ProgramKind.LINK_VOD);
        VedioDetailInfo first = LibraryScreens.title("ep000001", "Harbour Lights 1", ProgramKind.LINK_VOD_CHILD);
        VedioDetailInfo second = LibraryScreens.title("ep000002", "Harbour Lights 2", ProgramKind.LINK_VOD_CHILD);
        first.setParent(series);
        second.setParent(series);
        first.setLength(6);
        series.setChild(Arrays.asList(first, second));
        host.server.markPaid("ep000001");
        host.server.markPaid("ep000002");
        PlayerActivity player = host.start(new Intent(AppHost.app(), PlayerActivity.class)
                .putExtra("PARM_VEDIO", first).putExtra("continueTag", ContinueChoice.NOCONTINUE));
        assertTrue(host.runUntil(() -> host.server.log.contains("api/ViewHistory"), 30000));

        // the player's episode list marks the episode watched
        assertTrue(host.runUntil(() -> player.controllerFragment instanceof PCVodFragment
                && ((PCVodFragment) player.controllerFragment).linkVodGrid != null, 10000));
        PCVodFragment controls = (PCVodFragment) player.controllerFragment;
        controls.toggleLinkVodList();
        GridView episodes = controls.linkVodGrid;
        assertTrue(host.runUntil(() -> episodes.getAdapter() != null
                && ((HistoryAdapter) episodes.getAdapter()).watchedIds.contains("ep000001"), 10000));
        assertEquals(player.getResources().getColor(R.color.sky_blue),
                ((TextView) episodes.getAdapter().getView(0, null, episodes).findViewById(R.id.linkVodIndex)).getCurrentTextColor());

        player.finish();
        host.step();
        ListView list = openList();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour Lights", text(row, R.id.history_list_item_new_name));
        // the episode last watched: the first, or the second if leaving the player recorded it
        assertTrue(text(row, R.id.history_list_item_new_count).startsWith(player.getString(R.string.last_watch)));
    }

    @Test
    public void eachRowPlaysContinuesOrOpensItsDetail() {
        record(LibraryScreens.title("vod00001", "The Long Road", ProgramKind.VOD), 125);
        record(LibraryScreens.title("ch000001", "News 24", ProgramKind.LIVE), 0);
        ListView list = openList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1 News 24", text(list.getAdapter().getView(0, null, list), R.id.history_list_item_new_name));
        View film = list.getAdapter().getView(1, null, list);
        assertEquals("The Long Road", text(film, R.id.history_list_item_new_name));
        assertEquals("00:02:05", text(film, R.id.history_list_item_new_time));

        film.findViewById(R.id.history_list_item_new_play).performClick();
        Intent play = started();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(null, play.getSerializableExtra("continueTag"));
        film.findViewById(R.id.history_list_item_new_play_continue).performClick();
        assertEquals(ContinueChoice.CONTINUE, started().getSerializableExtra("continueTag"));
        film.performClick();
        Intent detail = started();
        assertEquals(VODDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("vod00001", ((VedioDetailInfo) detail.getSerializableExtra("vodInfo")).getId());
    }

    @Test
    public void aLongPressRemovesOneAndClearAllEmptiesTheList() {
        record(LibraryScreens.title("vod00001", "The Long Road", ProgramKind.VOD), 125);
        record(LibraryScreens.title("vod00002", "Laugh Lines", ProgramKind.VOD), 60);
        ListView list = openList();
        list.getAdapter().getView(0, null, list).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 1, 10000));
        assertEquals("The Long Road", text(list.getAdapter().getView(0, null, list), R.id.history_list_item_new_name));

        host.current().findViewById(R.id.myfavorite_delete_all_new).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(host.runUntil(() -> list.getAdapter() == null, 10000));
        host.current().finish();
        host.step();
        // the server keeps none: an empty list can't be cleared again
        assertEquals(null, openList().getAdapter());
        assertFalse(host.current().findViewById(R.id.myfavorite_delete_all_new).isEnabled());
    }

    @Test
    public void aFailedQueryOffersARetry() {
        host.server.stop();
        LibraryScreens.openFromMyTv(host, R.string.title_viewhistory, ViewHistoryActivity.class);
        assertTrue(host.runUntil(() -> host.current().findViewById(R.id.myfavorite_content_viewpager_try).isShown(), 10000));
        assertFalse(host.current().findViewById(R.id.myfavorite_progress_bar).isShown());
    }
}
