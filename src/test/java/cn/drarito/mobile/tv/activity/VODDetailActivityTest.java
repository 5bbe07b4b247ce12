package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.Browsing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** A title's detail: its description, its episodes, its favourite mark, and play. */
@RunWith(RobolectricTestRunner.class)
public class VODDetailActivityTest {
    private AppHost host;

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

    private VODDetailActivity open(String id, String name, ProgramKind kind) {
        VedioDetailInfo title = new VedioDetailInfo();
        title.setId(id);
        title.setName(name);
        title.setType(kind);
        host.start(new Intent(AppHost.app(), VODDetailActivity.class).putExtra("vodInfo", title));
        return host.waitFor(VODDetailActivity.class, 10000);
    }

    private static String text(VODDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static String played(AppHost host) {
        return ((VedioDetailInfo) Browsing.asked(host).getSerializableExtra("PARM_VEDIO")).getId();
    }

    @Test
    public void aSeriesShowsItsDetailItsEpisodesItsFavouriteMarkAndPlays() {
        VODDetailActivity detail = open("ser00001", "Harbour Lights", ProgramKind.LINK_VOD);
        assertTrue(host.runUntil(() -> text(detail, R.id.desc_content).equals("A town by the sea, in three parts."), 10000));
        assertTrue(text(detail, R.id.director).contains("H. Harbour"));

        GridView episodes = detail.findViewById(R.id.drama);
        assertTrue(host.runUntil(() -> episodes.getAdapter() != null, 10000));
        assertEquals(3, episodes.getAdapter().getCount());

        assertTrue(host.runUntil(() -> Boolean.FALSE.equals(detail.favoriteButton.getTag()), 10000));
        detail.favoriteButton.performClick();
        assertTrue(host.runUntil(() -> Boolean.TRUE.equals(detail.favoriteButton.getTag()), 10000));

        detail.findViewById(R.id.btn_play).performClick();
        assertEquals("ser00001", played(host));
        episodes.performItemClick(null, 1, 1);
        assertEquals("ep000002", played(host));
    }

    @Test
    public void aTitleTheServerDoesNotKnowIsReportedAndTheScreenCloses() {
        VODDetailActivity detail = open("vod09999", "Gone", ProgramKind.VOD);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 10000));
        ConfirmDialog notFound = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.error__301), notFound.contentView.getText().toString());
        notFound.okButton.performClick();
        assertTrue(detail.isFinishing());
    }
}
