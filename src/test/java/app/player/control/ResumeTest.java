package app.player.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.continueplay.ContinuePlayCallback;
import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.activity.Playing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** Playing a series from its history bookmark (episode and time) once the user agrees to continue. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = Playing.loggedIn();
    }

    @After
    public void tearDown() {
        Playing.stop(host);
    }

    @Test
    public void aConfirmedBookmarkIsWhereTheSeriesGoesOn() {
        VedioDetailInfo series = Playing.item("ser00001", ProgramKind.LINK_VOD, 18);
        VedioDetailInfo second = Playing.item("ep000002", ProgramKind.LINK_VOD_CHILD, 6);
        second.setIndex(2);
        second.setParent(series);
        new ViewHistoryRetrofitRequest(RecordAction.ADD, null, second, 4).request(null);
        assertTrue(host.runUntil(() -> host.server.log.contains("api/ViewHistory"), 5000));
        host.server.markPaid("ep000002");
        Playing.play(host, series, ContinueChoice.SHOWCONFIMCONTINUE);
        assertTrue(host.runUntil(() -> ContinuePlayCallback.continueDialog != null
                && ContinuePlayCallback.continueDialog.isShowing(), 10000));
        ContinuePlayCallback.continueDialog.okButton.performClick();
        assertTrue(Playing.playing(host, 15000));
        assertEquals("ep000002", PlayerController.getInstance().getBaseInfo().getId());
        assertTrue(PlayerController.getInstance().getPosition() >= 4);
    }
}
