package app.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.stream.CpuAbi;
import app.stream.QualityLevel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** The local proxy rewrites the chosen rendition's playlist to its own segment addresses and serves them. */
@RunWith(RobolectricTestRunner.class)
public class M3u8ProxyTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        M3u8Proxy.getInstance().stopProxy();
        host.stop();
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theProxyListsItsOwnSegmentsAndServesTheBackEndsBytes() throws Exception {
        M3u8Proxy.getInstance().loadLibraries(AppHost.app(), CpuAbi.automatic, true);
        String origin = "http://" + host.server.host() + "/playback/index.m3u8?id=vod00001";
        String proxy = M3u8Proxy.getInstance().buildProxyUrl(origin, QualityLevel.Bitrate1, false, 0);
        assertTrue(host.runUntil(() -> PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.ready, 10000));

        String playlist = new String(get(proxy), StandardCharsets.UTF_8);
        List<String> segments = new ArrayList<>();
        for (String line : playlist.split("\n")) {
            if (!line.startsWith("#")) {
                segments.add(line);
            }
        }
        assertEquals(playlist, 4, segments.size());
        assertTrue(playlist, playlist.endsWith("#EXT-X-ENDLIST\n"));
        String local = "http://127.0.0.1:" + M3u8Proxy.getInstance().getProxyServer().getListeningPort() + "/";
        assertTrue(segments.get(0), segments.get(0).startsWith(local));
        for (int i = 0; i < segments.size(); i++) {
            String backEnd = "http://" + host.server.host() + "/playback/segment.ts?id=vod00001&bw=800000&seq=" + (i + 1);
            assertEquals(new String(get(backEnd), StandardCharsets.ISO_8859_1),
                    new String(get(segments.get(i)), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void aMasterListWithAttributesAfterTheBandwidthPlaysThroughTheProxy() throws Exception {
        M3u8Proxy.getInstance().loadLibraries(AppHost.app(), CpuAbi.automatic, true);
        String origin = "http://" + host.server.host() + "/playback/index.m3u8?id=vod00002";
        String master = new String(get(origin), StandardCharsets.UTF_8);
        assertTrue(master, master.contains("BANDWIDTH=800000,RESOLUTION=640x360\n"));
        String proxy = M3u8Proxy.getInstance().buildProxyUrl(origin, QualityLevel.Bitrate1, false, 0);
        assertTrue(host.runUntil(() -> PlayProxyConfig.bitrateController != null && PlayProxyConfig.bitrateController.ready, 10000));

        String playlist = new String(get(proxy), StandardCharsets.UTF_8);
        String[] lines = playlist.split("\n");
        String last = lines[lines.length - 2];
        assertTrue(playlist, playlist.endsWith("#EXT-X-ENDLIST\n"));
        String backEnd = "http://" + host.server.host() + "/playback/segment.ts?id=vod00002&bw=800000&seq=4";
        assertEquals(new String(get(backEnd), StandardCharsets.ISO_8859_1),
                new String(get(last), StandardCharsets.ISO_8859_1));
    }
}
