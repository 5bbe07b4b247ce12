package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import app.launcher.data.SmartManager;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PushPictureActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.box.MediaFiles;
import stubs.box.Phone;
import stubs.host.AppHost;

/** A box with a password of its own: pushing without a connection asks for it, and only the right one connects. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("alice", "alice123", "8888", true);
        phone.login();
    }

    @After
    public void tearDown() {
        MediaFiles.clear();
        phone.stop();
    }

    @Test
    public void aWrongBoxPasswordIsRefusedAndTheRightOneConnects() throws Exception {
        File photo = folder.newFile("beach.jpg");
        Files.write(photo.toPath(), new byte[12000]);
        MediaFiles.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "beach");
        phone.discover();
        PushPictureActivity pictures = phone.host.start(new Intent(AppHost.app(), PushPictureActivity.class));
        GridView cells = pictures.findViewById(R.id.gridViewPhotoGrid);
        assertTrue(phone.host.runUntil(() -> cells.getAdapter() != null && cells.getAdapter().getCount() == 1, 5000));
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);

        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("alice123");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(pictures.getString(R.string.password_check_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        phone.host.runUntil(() -> false, 500);
        assertFalse(SmartManager.getInstance().isConnected());

        ((EditText) dialog.findViewById(R.id.password_edit)).setText("8888");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(phone.host.runUntil(() -> SmartManager.getInstance().isConnected(), 5000));
        assertFalse(dialog.isShowing());
    }
}
