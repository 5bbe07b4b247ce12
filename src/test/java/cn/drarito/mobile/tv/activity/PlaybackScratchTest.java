package cn.drarito.mobile.tv.activity;

import android.content.Intent;

import app.itv.core.types.ProgramKind;
import app.player.control.PlayerController;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScratchTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        host = new AppHost(0);
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        host.waitFor(MainActivity.class, 30000);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void live() {
        VedioDetailInfo channel = new VedioDetailInfo();
        channel.setId("ch000001");
        channel.setName("News");
        channel.setType(ProgramKind.LIVE);
        host.server.markPaid("ch000001");
        Intent intent = new Intent(AppHost.app(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.VIDEO_PARAM_KEY, channel);
        host.start(intent);
        host.runUntil(() -> false, 8000);
        System.out.println("SCRATCH state=" + PlayerController.getInstance().getPlayerConfig() + " log=" + host.server.log);
    }
}
