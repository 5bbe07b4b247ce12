package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.bridge.JsBridge;
import app.launcher.data.AppPreferences;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.WebFragment;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/**
 * The web pages, opened as their callers open them: the page the web view loads must be served, and
 * the page's calls of the "client" bridge (Robolectric's web view runs no script) or its app links
 * do the page's job.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The page that the web view was told to load, as the web view gets it. */
    private static String page(WebView view) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("text/html"));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsBridge client(WebFrameActivity web) {
        return (JsBridge) shadowOf(web.webView).getJavascriptInterface(WebFrameActivity.CLIENT_INTERFACE);
    }

    /** The log-in dialog of an anonymous user's My TV tab. */
    private android.app.Dialog loginDialog() {
        LibraryScreens.loggedIn(host, "", "").findViewById(R.id.radio_myitv).performClick();
        host.step();
        host.current().findViewById(R.id.myitv_login_group_login).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theRegisterPageLogsInThroughTheBridge() throws Exception {
        loginDialog().findViewById(R.id.register_button).performClick();
        WebFrameActivity web = host.waitFor(WebFrameActivity.class, 10000);
        assertTrue(page(web.webView).contains("window.client.n_login("));

        client(web).n_login("alice", "alice123");
        assertTrue(host.runUntil(web::isDestroyed, 10000));
        assertEquals("alice", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
    }

    @Test
    public void theForgottenPasswordPageClosesThroughTheBridge() throws Exception {
        loginDialog().findViewById(R.id.forgot_password).performClick();
        WebFrameActivity web = host.waitFor(WebFrameActivity.class, 10000);
        assertTrue(page(web.webView).contains("window.client.n_close()"));

        client(web).n_close();
        assertTrue(host.runUntil(web::isDestroyed, 10000));
    }

    @Test
    public void theAboutPageFromMyTvTheOrderPageAsThePlayerOpensItAndASmartService() throws Exception {
        LibraryScreens.loggedIn(host, "alice", "alice123");
        WebFrameActivity about = LibraryScreens.openFromMyTv(host, R.string.title_about, WebFrameActivity.class);
        assertTrue(page(about.webView).contains("<h1>About</h1>"));
        about.finish();
        host.step();

        WebFrameActivity order = host.start(new Intent(AppHost.app(), WebFrameActivity.class)
                .putExtra("action", 2).putExtra("contentID", "vod00001"));
        assertTrue(shadowOf(order.webView).getLastLoadedUrl().contains("/order?content=vod00001&"));
        assertTrue(page(order.webView).contains("window.client.n_close()"));
        order.finish();
        host.step();

        // a SmartService of the EPG config, as the My TV row opens it
        WebFrameActivity service = host.start(new Intent(AppHost.app(), WebFrameActivity.class).putExtra("action", 8)
                .putExtra("ServiceName", "Smart service").putExtra("ServiceUrl", "http://" + host.server.host() + "/web/service.html"));
        assertEquals("Smart service", ((TextView) service.findViewById(R.id.title)).getText().toString());
        assertTrue(page(service.webView).contains("window.client.n_close()"));
    }

    @Test
    public void aSmartServiceWithoutAnImageStillHasItsMyTvRow() {
        BackendServer.Handler config = host.server.handler("api/Config");
        host.server.on("api/Config", request -> {
            JSONObject reply = (JSONObject) config.handle(request);
            reply.getJSONObject("LoginResp").put("SmartService", "[{\"ServiceName\":\"Smart service\",\"ServiceUrl\":\"http://"
                    + host.server.host() + "/web/service.html\",\"IsLogin\":\"0\"}]");
            return reply;
        });
        MainActivity main = LibraryScreens.loggedIn(host, "alice", "alice123");
        main.findViewById(R.id.radio_myitv).performClick();
        host.step();
        ListView menu = main.findViewById(R.id.config_list);
        ListAdapter rows = menu.getAdapter();
        boolean listed = false;
        for (int i = 0; i < rows.getCount(); i++) {
            TextView title = rows.getView(i, null, menu).findViewById(R.id.config_item_title);
            listed |= "Smart service".equals(title.getText().toString());
        }
        assertTrue(listed);
    }

    @Test
    public void theLicenceIsDeclinedOrAgreedIntoTheMainScreen() {
        LibraryScreens.loggedIn(host, "alice", "alice123").finish();
        Intent licence = new Intent(AppHost.app(), WebFrameActivity.class).putExtra("action", 3);
        WebFrameActivity declined = host.start(licence);
        assertTrue(declined.findViewById(R.id.title_license).isShown());
        declined.findViewById(R.id.decline).performClick();
        host.step();
        assertEquals(null, host.current());

        host.start(licence).findViewById(R.id.agree).performClick();
        host.waitFor(MainActivity.class, 10000);
        assertFalse(AppPreferences.getInstance(AppHost.app()).getBoolean("declare_show", true));
    }

    @Test
    public void theCommunityTabsAppLinkPlaysATitle() throws Exception {
        MainActivity main = LibraryScreens.loggedIn(host, "alice", "alice123");
        main.findViewById(R.id.radio_community).performClick();
        host.step();
        WebView view = ((WebFragment) main.currentFragment).webView;
        Matcher link = Pattern.compile("href=\"(linglongapp&amp;[^\"]*)\"").matcher(page(view));
        assertTrue(link.find());

        String url = URI.create(shadowOf(view).getLastLoadedUrl()).resolve(link.group(1).replace("&amp;", "&")).toString();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        PlayerActivity player = host.waitFor(PlayerActivity.class, 10000);
        assertEquals("vod00001", ((VedioBaseInfo) player.getIntent().getSerializableExtra("PARM_VEDIO")).getId());
    }
}
