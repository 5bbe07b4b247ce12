package app.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** An SRT file from the back end, read as the app's files come (UTF-16), shows each cue in its time. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleLoaderTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void eachCueShowsFromItsStartUntilBeforeItsEnd() {
        SubtitleLoader subtitle = SubtitleLoader.load(AppHost.app(),
                "http://" + host.server.host() + "/playback/subtitle.srt?file=vod00001-en.srt");
        assertTrue(host.runUntil(() -> !subtitle.loading && subtitle.cues.size() == 3, 10000));
        assertNull(subtitle.getCueAt(499));
        assertEquals("Good evening.", subtitle.getCueAt(500).getText());
        assertEquals("Good evening.", subtitle.getTextAt(2).toString());
        assertNull(subtitle.getCueAt(2500));
        assertEquals("Here is the news.", subtitle.getTextAt(3).toString());
        assertEquals("", subtitle.getTextAt(5).toString());
        assertEquals("Good night.", subtitle.getTextAt(7).toString());
    }
}
