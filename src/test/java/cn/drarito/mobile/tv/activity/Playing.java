package cn.drarito.mobile.tv.activity;

import android.content.Intent;

import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.itv.core.types.PlayerState;
import app.itv.core.types.ProgramKind;
import app.player.control.PlayerController;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import stubs.host.AppHost;

/** For the playback tests: alice logged in on the stand-in, and the player started as the browse screens start it. */
public final class Playing {
    private Playing() {
    }

    public static AppHost loggedIn() throws Exception {
        AppHost host = new AppHost(0);
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        host.waitFor(MainActivity.class, 30000);
        return host;
    }

    /** Leaves the player, which stops the stream and the local proxy, then the stand-in. */
    public static void stop(AppHost host) {
        if (host.current() instanceof PlayerActivity) {
            host.current().finish();
            host.step();
        }
        host.stop();
    }

    public static VedioDetailInfo item(String id, ProgramKind kind, int length) {
        VedioDetailInfo info = new VedioDetailInfo();
        info.setId(id);
        info.setName(id);
        info.setType(kind);
        info.setLength(length);
        return info;
    }

    public static PlayerActivity play(AppHost host, VedioBaseInfo info, ContinueChoice choice) {
        Intent intent = new Intent(AppHost.app(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.VIDEO_PARAM_KEY, info);
        intent.putExtra(PlayerActivity.CONTINUE_TAG_KEY, choice);
        return host.start(intent);
    }

    public static boolean playing(AppHost host, long ms) {
        return host.runUntil(() -> PlayerController.getInstance().getPlayerState() == PlayerState.PLAYING, ms);
    }
}
