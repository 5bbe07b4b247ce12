package cn.drarito.mobile.tv.fragment.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import app.config.AppConfig;
import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.hls.ExoPlayerAdapter;
import app.hls.PlayProxyConfig;
import app.itv.core.types.PlayerState;
import app.itv.core.types.ProgramKind;
import app.launcher.data.AppPreferences;
import app.player.AbsPlayer;
import app.player.control.PlayerController;
import app.player.core.PlayerManager;
import app.stream.QualityLevel;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.Playing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.BackendServer;
import stubs.backend.Playback;
import stubs.host.AppHost;

/** The player's controls on a paid film: pause, quality, subtitles, lock, stats, the mobile-data prompt, error retry. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private AppHost host;
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        host = Playing.loggedIn();
        host.server.markPaid("vod00001");
    }

    private void playFilm() {
        player = Playing.play(host, Playing.item("vod00001", ProgramKind.VOD, 8), ContinueChoice.NOCONTINUE);
        assertTrue(Playing.playing(host, 15000));
    }

    @After
    public void tearDown() {
        AppConfig.exoPlayerFirst = true;
        Playing.stop(host);
    }

    private PlayerState state() {
        return PlayerController.getInstance().getPlayerState();
    }

    private List<String> actionsOf(String id) {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> report : new ArrayList<>(Playback.of(host.server).actions)) {
            if (id.equals(report.get("id"))) {
                actions.add(report.get("at"));
            }
        }
        return actions;
    }

    private Fragment container() {
        return player.getSupportFragmentManager().findFragmentByTag(PlayerActivity.CONTAINER_TAG);
    }

    @Test
    public void pauseAndPlayAgainAreReported() {
        playFilm();
        AbsPControllerFragment controls = player.controllerFragment;
        controls.pauseButton.performClick();
        assertTrue(host.runUntil(() -> state() == PlayerState.PAUSE, 5000));
        controls.playButton.performClick();
        assertTrue(host.runUntil(() -> state() == PlayerState.PLAYING, 5000));
        player.finish();
        host.step();
        // the report domain holds the film's play actions: start, pause, resume and stop
        assertTrue(host.runUntil(() -> actionsOf("vod00001").containsAll(List.of("0", "6", "7", "2")), 5000));
    }

    @Test
    public void theChosenQualityPlaysOnlyThatRendition() {
        playFilm();
        AbsPControllerFragment controls = player.controllerFragment;
        assertEquals(View.VISIBLE, controls.bitrateAbsButton.getVisibility());
        controls.bitrateAbsButton.performClick();
        controls.bitrateHighButton.performClick();
        assertTrue(host.runUntil(() -> PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.ready
                && PlayProxyConfig.bitrateController.getRenditions().size() == 1
                && PlayProxyConfig.bitrateController.getRenditions().get(0).bitrate == 1600000, 10000));
        assertTrue(Playing.playing(host, 10000));
        assertEquals(QualityLevel.Bitrate2.getValue(), AppPreferences.getInstance(player).getInt("bitrate_sp", 0));
    }

    @Test
    public void aChosenSubtitleShowsItsCueInTime() {
        playFilm();
        AbsPControllerFragment controls = player.controllerFragment;
        assertTrue(host.runUntil(() -> controls.subtitleButton.getVisibility() == View.VISIBLE, 10000));
        controls.subtitleButton.performClick();
        assertEquals("Default", ((SubtitleInfo) controls.subtitleList.getItemAtPosition(0)).getLanguageName());
        controls.subtitleList.performItemClick(null, 1, 1);
        assertTrue(host.runUntil(() -> "Here is the news.".equals(controls.subtitleText.getText().toString()), 10000));
    }

    @Test
    public void theLockSwallowsKeysUntilItsButtonIsTapped() {
        playFilm();
        player.controllerFragment.lockButton.performClick();
        host.step();
        assertTrue(container() instanceof PLockFragment);
        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(player.isFinishing());
        container().getView().findViewById(R.id.showLockBtn).performClick();
        host.step();
        assertTrue(container() instanceof AbsPControllerFragment);
    }

    @Test
    public void theStatsViewShowsTheDownloadAndTheServer() {
        playFilm();
        player.controllerFragment.speedTestButton.performClick();
        host.step();
        SpeedTestFragment stats = (SpeedTestFragment) container();
        assertTrue(host.runUntil(() -> !"0kb".equals(stats.networkSpeedView.getText().toString()), 10000));
        assertEquals("127", stats.cdnView.getText().toString());
    }

    @Test
    public void onMobileDataTheUserIsAskedBeforePlaying() {
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AppHost.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        player = Playing.play(host, Playing.item("vod00001", ProgramKind.VOD, 8), ContinueChoice.NOCONTINUE);
        host.step();
        assertFalse(host.server.log.contains("api/Play"));
        assertTrue(container() instanceof PRestartFragment);
        ((PRestartFragment) container()).btnOk.performClick();
        assertTrue(Playing.playing(host, 15000));
    }

    @Test
    public void aFailedLoadOnExoPlayerRetriesOnTheMediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        host.server.on("playback/segment.ts", request -> new BackendServer.Reply(503, new byte[0]));
        player = Playing.play(host, Playing.item("vod00001", ProgramKind.VOD, 8), ContinueChoice.NOCONTINUE);
        assertTrue(host.runUntil(() -> !AppConfig.exoPlayerFirst, 20000));
        assertTrue(host.runUntil(() -> Playing.playing(host, 1)
                && !(((AbsPlayer) PlayerManager.getInstance().getCurrentPlayer()).mediaPlayer instanceof ExoPlayerAdapter), 20000));
    }

    @Test
    public void aSourceThatTheMediaPlayerCannotOpenShowsTheErrorNotice() {
        AppConfig.exoPlayerFirst = false;
        // the media player knows no source: its setDataSource throws
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        player = Playing.play(host, Playing.item("vod00001", ProgramKind.VOD, 8), ContinueChoice.NOCONTINUE);
        assertTrue(host.runUntil(() -> player.errorDialog != null && player.errorDialog.isShowing(), 20000));
    }

}
