package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.dialog.LoginDialog;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** Favourites: added and removed on the detail screen, listed from My TV, removed by a long press, cleared. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
    private static final VedioDetailInfo FILM = LibraryScreens.title("vod00001", "The Long Road", ProgramKind.VOD);
    private static final VedioDetailInfo SERIES = LibraryScreens.title("ser00001", "Harbour Lights", ProgramKind.LINK_VOD);
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the title's detail screen, waits for its favourite state, taps the button and waits for the new state. */
    private void toggleOnDetail(VedioDetailInfo title, boolean favourite) {
        VODDetailActivity detail = LibraryScreens.openDetail(host, title);
        View button = detail.findViewById(R.id.btn_favorite);
        assertTrue(host.runUntil(() -> Boolean.valueOf(!favourite).equals(button.getTag()), 10000));
        button.performClick();
        assertTrue(host.runUntil(() -> Boolean.valueOf(favourite).equals(button.getTag()), 10000));
        detail.finish();
        host.step();
    }

    private ListView openList() {
        ListView list = LibraryScreens.openFromMyTv(host, R.string.mytv_myfav, FavoriteActivity.class)
                .findViewById(R.id.myfavorite_content_viewpager_list);
        assertTrue(host.runUntil(() -> list.getAdapter() != null || host.current().findViewById(R.id.myfavorite_no_data).isShown(), 10000));
        return list;
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_name)).getText().toString();
    }

    @Test
    public void aFavouriteAddedOnTheDetailIsListedAndALongPressRemovesIt() {
        LibraryScreens.loggedIn(host, "alice", "alice123");
        toggleOnDetail(FILM, true);
        ListView list = openList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("The Long Road", name(list, 0));

        list.getAdapter().getView(0, null, list).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 0, 10000));
        assertTrue(host.current().findViewById(R.id.myfavorite_no_data).isShown());
        // the detail screen no longer shows it as a favourite
        toggleOnDetail(FILM, true);
    }

    @Test
    public void removedOnTheDetailAndClearAllEmptiesTheList() {
        LibraryScreens.loggedIn(host, "alice", "alice123");
        toggleOnDetail(FILM, true);
        toggleOnDetail(SERIES, true);
        toggleOnDetail(FILM, false);
        ListView list = openList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Harbour Lights", name(list, 0));

        View clearAll = host.current().findViewById(R.id.myfavorite_delete_all_new);
        clearAll.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(host.runUntil(() -> host.current().findViewById(R.id.myfavorite_no_data).isShown(), 10000));
        host.current().finish();
        host.step();
        assertEquals(null, openList().getAdapter());
        assertFalse(host.current().findViewById(R.id.myfavorite_delete_all_new).isEnabled());
    }

    @Test
    public void thePlayerAddsTheTitleItPlays() {
        LibraryScreens.loggedIn(host, "alice", "alice123");
        host.server.markPaid("vod00001");
        PlayerActivity player = host.start(new Intent(AppHost.app(), PlayerActivity.class)
                .putExtra("PARM_VEDIO", FILM).putExtra("continueTag", ContinueChoice.NOCONTINUE));
        View button = player.findViewById(R.id.pc_title_favorite_btn);
        assertTrue(host.runUntil(() -> Boolean.FALSE.equals(button.getTag()), 10000));
        button.performClick();
        assertTrue(host.runUntil(() -> Boolean.TRUE.equals(button.getTag()), 10000));
        player.finish();
        host.step();
        assertEquals("The Long Road", name(openList(), 0));
    }

    @Test
    public void aFailedQueryOffersARetry() {
        LibraryScreens.loggedIn(host, "alice", "alice123");
        host.server.stop();
        LibraryScreens.openFromMyTv(host, R.string.mytv_myfav, FavoriteActivity.class);
        assertTrue(host.runUntil(() -> host.current().findViewById(R.id.myfavorite_content_viewpager_try).isShown(), 10000));
        assertFalse(host.current().findViewById(R.id.myfavorite_progress_bar).isShown());
    }

    @Test
    public void theFavouritesTabAsksAnAnonymousUserToLogIn() {
        LibraryScreens.loggedIn(host, "", "").findViewById(R.id.radio_favorite).performClick();
        host.step();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertFalse(host.server.log.contains("api/GetFav"));
    }
}
