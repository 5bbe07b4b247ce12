package cn.drarito.update.core.backstage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import app.dialog.ConfirmDialog;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Updates;
import stubs.host.AppHost;

/** The background update check that MainActivity starts (path A), against the stand-in's release. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private AppHost host;
    private byte[] served;
    /** where the engine keeps the downloaded package */
    private File apk;
    private File partial;

    @Before
    public void setUp() throws Exception {
        // A fresh process: the service keeps its schedule in statics.
        UpdateService.currentPeriod = -1;
        UpdateService.delay = 1000;
        host = new AppHost(0).savedUser("alice", "alice123");
        JSONObject release = host.server.data("updates/release.json");
        served = Files.readAllBytes(host.server.dataFile("updates/" + release.getString("file")).toPath());
        apk = new File(Environment.getExternalStorageDirectory(),
                "cn.drarito.mobile.tv/update/" + release.getString("name") + release.getString("suffix"));
        partial = new File(apk.getPath() + ".temp");
        AppHost.signedAsThisApp(apk);
        // The user has let the app install packages.
        shadowOf(AppHost.app().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        host.stopServices();
        host.stop();
    }

    private Updates updates() {
        return Updates.of(host.server);
    }

    private static void allowStorage() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity mainScreen() {
        host.launch(SplashActivity.class);
        return host.waitFor(MainActivity.class, 30000);
    }

    /** The update broadcast reaches UpdateReceiver, and Android starts the service that it asks for. */
    private boolean updateServiceStarts() {
        return host.runUntil(() -> host.startServices(UpdateService.class) != null, 5000);
    }

    /** The install prompt, if it is showing (other dialogs of the main screen may be above it). */
    private static ConfirmDialog prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ConfirmDialog && dialog.isShowing() && AppHost.app().getString(R.string.update_title)
                    .equals(((ConfirmDialog) dialog).titleView.getText().toString())) {
                return (ConfirmDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void theCheckAtStartDownloadsTheNewerPackageVerifiesItAndTheInstallPromptOpensIt() throws Exception {
        allowStorage();
        mainScreen();
        assertTrue(updateServiceStarts());

        assertTrue(host.runUntil(() -> prompt() != null, 20000));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertEquals(Arrays.asList(""), updates().ranges);
        assertTrue(host.runUntil(() -> updates().reports.containsKey("d_begin") && updates().reports.containsKey("d_end"), 5000));

        prompt().okButton.performClick();
        Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.drarito.mobile.tv.fileprovider", install.getData().getAuthority());
        assertEquals("/external/cn.drarito.mobile.tv/update/" + apk.getName(), install.getData().getPath());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void grantingStoragePermissionOnTheFirstRunStartsTheCheck() {
        MainActivity main = mainScreen();
        assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().stream()
                .noneMatch(sent -> "cn.drarito.intent.action.BOOTCOMPLETED".equals(sent.getAction())));

        // The user allows storage in the permission dialog that MainActivity asked for.
        allowStorage();
        main.onRequestPermissionsResult(1006, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        assertTrue(updateServiceStarts());
        assertTrue(host.runUntil(() -> prompt() != null, 20000));
    }

    @Test
    public void withNoNewerVersionNothingIsShownAndTheNextCheckComesAtTheServersInterval() {
        allowStorage();
        // The installed app is already at the release's version ("1.1" and its build letter).
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName()).versionName = "1.1b";
        mainScreen();
        assertTrue(updateServiceStarts());

        assertTrue(host.runUntil(() -> UpdateService.currentPeriod == 1800 * 1000L, 10000));
        assertTrue(host.server.log.contains("Update/VersionQuery.ashx"));
        assertTrue(updates().ranges.isEmpty());
        assertNull(prompt());
    }

    @Test
    public void aFailedQueryIsRetriedAfterTheRetryInterval() {
        allowStorage();
        mainScreen();
        host.server.stop();
        assertTrue(updateServiceStarts());

        assertTrue(host.runUntil(() -> UpdateService.currentPeriod == 5 * 60 * 1000L, 10000));
        assertNull(prompt());
    }

    @Test
    public void aDownloadInterruptedInAnEarlierRunResumesWhereItStopped() throws Exception {
        allowStorage();
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(served, 1500));
        mainScreen();
        assertTrue(updateServiceStarts());

        assertTrue(host.runUntil(() -> prompt() != null, 20000));
        assertEquals(Arrays.asList("bytes=1500-"), updates().ranges);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aPackageWhoseMd5DiffersFromTheServersIsDeletedAndReported() throws Exception {
        allowStorage();
        // A partial left by another package: its bytes differ from the release's.
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[1500]);
        mainScreen();
        assertTrue(updateServiceStarts());

        assertTrue(host.runUntil(() -> updates().reports.containsKey("u_end") && UpdateService.currentPeriod == 1800 * 1000L, 20000));
        assertFalse(apk.exists());
        assertNull(prompt());
    }
}
