package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.dialog.ConfirmDialog;
import app.itv.core.types.ProgramKind;
import app.player.control.PlayerController;
import app.player.core.PlayerManager;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.mobile.tv.fragment.player.PCLiveFragment;
import cn.drarito.mobile.tv.fragment.player.PCScheduleFragment;
import cn.drarito.mobile.tv.widget.LiveSeekBar;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/**
 * Playing through the local HLS proxy: a live channel, a series episode after episode, catch-up of a
 * past programme, time-shift and back to live, a virtual channel and a channel-on-demand.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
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
    public void liveChannelPlaysItsSegmentsThroughTheProxy() {
        host.server.markPaid("ch000001");
        PlayerActivity player = Playing.play(host, Playing.item("ch000001", ProgramKind.LIVE, 0), ContinueChoice.NOCONTINUE);
        assertTrue(Playing.playing(host, 15000));
        assertTrue(host.runUntil(() -> host.server.log.contains("playback/segment.ts"), 10000));
        assertTrue(player.controllerFragment instanceof PCLiveFragment);
    }

    @Test
    public void theNextEpisodeFollowsAtTheEnd() {
        VedioDetailInfo series = Playing.item("ser00001", ProgramKind.LINK_VOD, 18);
        VedioDetailInfo first = Playing.item("ep000001", ProgramKind.LINK_VOD_CHILD, 6);
        VedioDetailInfo second = Playing.item("ep000002", ProgramKind.LINK_VOD_CHILD, 6);
        first.setParent(series);
        second.setParent(series);
        series.setChild(Arrays.asList(first, second));
        host.server.markPaid("ep000001");
        host.server.markPaid("ep000002");
        PlayerActivity player = Playing.play(host, first, ContinueChoice.NOCONTINUE);
        assertTrue(Playing.playing(host, 15000));
        assertTrue(host.runUntil(() -> second.equals(player.currentInfo) && Playing.playing(host, 1), 30000));
        assertEquals(second, PlayerController.getInstance().getBaseInfo());
    }

    @Test
    public void catchUpSeeksInAPastProgrammeThenGoesBackToLive() {
        VedioDetailInfo channel = Playing.item("ch000001", ProgramKind.LIVE, 0);
        long now = System.currentTimeMillis() / 1000;
        VedioScheduleInfo programme = new VedioScheduleInfo();
        programme.setId("ch000001-past-1");
        programme.setName("Morning news");
        programme.setType(ProgramKind.SCHEDULE);
        programme.setParent(channel);
        programme.setDisp(true);
        programme.setStartTimestamp((int) now - 7200);
        programme.setEndTimestamp((int) now - 3600);
        programme.setStartTime(new Date((now - 7200) * 1000));
        programme.setEndTime(new Date((now - 3600) * 1000));
        host.server.markPaid("ch000001");
        PlayerActivity player = Playing.play(host, programme, ContinueChoice.NOCONTINUE);
        assertTrue(Playing.playing(host, 15000));
        SeekBar bar = ((PCScheduleFragment) player.controllerFragment).scheduleSeek;
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 18, true);
        assertTrue(host.runUntil(() -> PlayerController.getInstance().getPosition() >= 18, 5000));
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        assertTrue(host.runUntil(() -> channel.equals(PlayerController.getInstance().getBaseInfo()) && Playing.playing(host, 1), 15000));
        assertTrue(player.controllerFragment instanceof PCLiveFragment);
    }

    @Test
    public void timeShiftOnTheLiveBarAndBackToLive() {
        host.server.markPaid("ch000002");
        PlayerActivity player = Playing.play(host, Playing.item("ch000002", ProgramKind.LIVE, 0), ContinueChoice.NOCONTINUE);
        assertTrue(Playing.playing(host, 15000));
        LiveSeekBar bar = ((PCLiveFragment) player.controllerFragment).liveSeek;
        assertTrue(host.runUntil(() -> bar.getMax() > 0, 10000));
        bar.userListener.onProgressChanged(bar, 0, true);
        assertTrue(host.runUntil(() -> url().contains("&delay=") && Playing.playing(host, 1), 15000));
        bar.userListener.onProgressChanged(bar, bar.getMax(), true);
        assertTrue(host.runUntil(() -> !url().contains("delay=") && Playing.playing(host, 1), 15000));
    }

    private static String url() {
        String url = PlayerManager.getInstance().getCurrentUrl();
        return url == null ? "" : url;
    }

    @Test
    public void aVirtualChannelPlaysTheProgrammeOfItsSchedule() {
        host.server.markPaid("ch000004");
        Playing.play(host, Playing.item("ch000004", ProgramKind.VIRTUAL_LIVE, 0), ContinueChoice.NOCONTINUE);
        assertTrue(Playing.playing(host, 15000));
        assertTrue(PlayerController.getInstance().getScheduleInfo().getId().startsWith("ch000004-"));
        assertTrue(url().contains("sid=ch000004-"));
    }

    @Test
    public void aChannelOnDemandPlaysTheTitlesOfItsCatalog() {
        VedioDetailInfo channel = Playing.item("ch000003", ProgramKind.COD, 0);
        channel.setCodID("210");
        host.server.markPaid("ch000003");
        Playing.play(host, channel, ContinueChoice.NOCONTINUE);
        assertTrue(Playing.playing(host, 15000));
        assertEquals(channel, PlayerController.getInstance().getBaseInfo());
        assertEquals("vod00001", PlayerController.getInstance().getDetailInfo().getId());
    }
}
