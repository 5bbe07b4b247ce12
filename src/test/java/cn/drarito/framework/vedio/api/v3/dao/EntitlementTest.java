package cn.drarito.framework.vedio.api.v3.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.dialog.ConfirmDialog;
import app.error.PlayException;
import app.itv.core.types.ProgramKind;
import app.player.callback2.ConfirmCallback;
import app.player.callback2.DetailCallback;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.activity.Playing;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.R;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/** The entitlement check before playing: unpaid content leads to ordering, paid content to its URL. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementTest {
    private AppHost host;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = Playing.loggedIn();
    }

    @After
    public void tearDown() {
        Playing.stop(host);
    }

    @Test
    public void thePlayerOffersTheOrderPageForUnpaidContent() {
        Playing.play(host, Playing.item("vod00001", ProgramKind.VOD, 8), ContinueChoice.NOCONTINUE);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 10000));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.error_permission), dialog.contentView.getText().toString());
        assertEquals(AppHost.app().getString(R.string.btn_order), dialog.okButton.getText().toString());
        dialog.okButton.performClick();
        Intent order = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WebFrameActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(WebFrameActivity.ACTION_ORDER, order.getIntExtra(WebFrameActivity.ACTION, 0));
        assertEquals("vod00001", order.getStringExtra("contentID"));
    }

    @Test
    public void orderingShowsThePriceButBillingRefusesUntilPaid() {
        VedioDetailInfo film = Playing.item("vod00001", ProgramKind.VOD, 8);
        PlayUrl url = new PlayUrl(film, false);
        url.setOrderCallback(new DetailCallback() {
            @Override
            public void orderVideo(VedioDetailInfo info, OrderInfo order, ConfirmCallback confirm, int pk) {
                results.add(order.getOrderPrice() + "/" + order.getUrlOrderType());
                confirm.yes();
            }

            @Override
            public void loadDetail(VedioDetailInfo info, ConfirmCallback confirm) {
                confirm.yes();
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onMessage(String message) {
            }
        });
        url.request(AppHost.app(), callback());
        assertTrue(host.runUntil(() -> results.size() == 2, 10000));
        assertEquals("2.00/1", results.get(0));
        assertEquals(302051, ((PlayException) results.get(1)).getDisplayCode());

        host.server.markPaid("vod00001");
        new PlayUrl(film, false).request(AppHost.app(), callback());
        assertTrue(host.runUntil(() -> results.size() == 3, 10000));
        PlayUrl.UrlInfo info = (PlayUrl.UrlInfo) results.get(2);
        assertEquals("http://" + host.server.host() + "/playback/index.m3u8?id=vod00001", info.getMainDomain() + info.getUrl());
    }

    @Test
    public void aReplyWithOnlyAPlayUriIsSplitIntoItsHostAndPath() {
        String uri = "http://" + host.server.host() + "/playback/index.m3u8?id=vod00001";
        BackendServer.Handler play = host.server.handler("api/Play");
        host.server.on("api/Play", request -> {
            JSONObject reply = (JSONObject) play.handle(request);
            reply.remove("MainDomain");
            reply.remove("Path");
            reply.put("PlayURI", uri);
            return reply;
        });
        host.server.markPaid("vod00001");
        new PlayUrl(Playing.item("vod00001", ProgramKind.VOD, 8), false).request(AppHost.app(), callback());
        assertTrue(host.runUntil(() -> results.size() == 1, 10000));
        PlayUrl.UrlInfo info = (PlayUrl.UrlInfo) results.get(0);
        assertEquals("http://" + host.server.host() + "/", info.getMainDomain());
        assertEquals(uri, info.getMainDomain() + info.getUrl());
    }

    private PlayUrl.PlayCallback callback() {
        return new PlayUrl.PlayCallback() {
            @Override
            public void playUrlSuccess(PlayUrl.UrlInfo info) {
                results.add(info);
            }

            @Override
            public void playUrlFailure(PlayException ex) {
                results.add(ex);
            }
        };
    }
}
