package app.launcher.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import app.dialog.ConfirmDialog;

import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** The manual update check (path B), as MyTvFragment.openSettings runs it; no My TV row offers it yet. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManager2Test {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The download offer showing the release's explanation, if it is up. */
    private static ConfirmDialog offer(String explain) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ConfirmDialog && dialog.isShowing()
                    && explain.equals(((ConfirmDialog) dialog).contentView.getText().toString())) {
                return (ConfirmDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void theCheckOffersTheNewerPackageAndItsDownloadOpensTheInstaller() throws Exception {
        JSONObject release = host.server.data("updates/release.json");
        host.savedUser("alice", "alice123").launch(SplashActivity.class);
        MainActivity main = host.waitFor(MainActivity.class, 30000);
        File apk = new File(main.getFilesDir(), "itv_client.apk");
        AppHost.signedAsThisApp(apk);

        new UpdateManager2(main).checkUpdate(UpdateManager2.UpdateTrigger.SETTING, new UpdateManager2.UpdateListener() {
            public void onUpdateDismissed() {
            }

            public void onUpdateConfirmed(boolean needExit) {
            }
        });
        String explain = release.getString("description");
        assertTrue(host.runUntil(() -> offer(explain) != null, 10000));
        assertTrue(host.server.log.contains("Update/ClientCheck.ashx"));

        offer(explain).okButton.performClick();
        // The installer is another app: wait for the intent without the host's step, which starts only this app's activities.
        Intent install = null;
        for (long end = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            install = shadowOf(AppHost.app()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.drarito.mobile.tv.fileprovider", install.getData().getAuthority());
        assertArrayEquals(Files.readAllBytes(host.server.dataFile("updates/" + release.getString("file")).toPath()),
                Files.readAllBytes(apk.toPath()));
    }
}
