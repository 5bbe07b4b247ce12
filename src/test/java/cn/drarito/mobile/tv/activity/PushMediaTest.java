package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.box.MediaFiles;
import stubs.box.Phone;
import stubs.host.AppHost;

/** Pushing the phone's own media to the set-top box stand-in, which fetches it from the phone's file server. */
@RunWith(RobolectricTestRunner.class)
public class PushMediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("alice", "alice123");
    }

    @After
    public void tearDown() {
        MediaFiles.clear();
        phone.stop();
    }

    @Test
    public void pushesAVideoThatTheBoxFetchesAndControlsItsPlayback() throws Exception {
        File video = folder.newFile("holiday.mp4");
        Files.write(video.toPath(), new byte[20000]);
        MediaFiles.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "holiday");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.discover();
        RemoteControlActivity remote = phone.connect();

        ((RadioGroup) remote.findViewById(R.id.remoteControl_navigationBar_radioGroup)).check(R.id.remoteControl_push_radioBtn);
        phone.host.step();
        remote.findViewById(R.id.relativeLayoutVedio).performClick();
        PushVideoActivity grid = phone.host.waitFor(PushVideoActivity.class, 5000);
        GridView cells = grid.findViewById(R.id.gridViewVideoGrid);
        assertTrue(phone.host.runUntil(() -> cells.getAdapter() != null && cells.getAdapter().getCount() == 1, 5000));
        cells.performItemClick(null, 0, 0);

        phone.frame("\"a\":\"push_file\"", "\"type\":\"push.video\"", "holiday.mp4&contentType=video");
        PushPlayerActivity player = phone.host.waitFor(PushPlayerActivity.class, 5000);
        assertTrue(phone.host.runUntil(() -> phone.box.fetched.stream().anyMatch(f -> f.endsWith("20000 bytes")), 5000));
        SeekBar progress = player.findViewById(R.id.progress);
        assertTrue("the box's status sets the duration", phone.host.runUntil(() -> progress.getMax() == 20000, 5000));

        player.findViewById(R.id.btnPlay).performClick();
        phone.frame("\"a\":\"pause\"");
        progress.setProgress(5000);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        phone.frame("\"a\":\"seek\"", "\"time\":\"5000\"");
        TextView time = player.findViewById(R.id.textTime);
        assertTrue("the box's position comes back", phone.host.runUntil(() -> "00:00:05/00:00:20".equals(time.getText().toString()), 5000));
        SeekBar volume = player.findViewById(R.id.push_player_vol_seek);
        volume.setProgress(volume.getMax() / 2);
        phone.frame("\"a\":\"set_vol\"", "\"vol\":\"50\"");
        player.finish();
        phone.host.step();
        phone.frame("\"a\":\"push_stop\"");
    }
}
