package cn.drarito.mobile.tv.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import app.crypto.TripleDesCrypto;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** Binding by QR code: the log-in dialog's scan button, the scanner decoding a frame, the dialog's host logging in as that account. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /** The key that the log-in dialog's host (BaseActivity) decrypts the box's code with. */
    private static final String KEY = "QR_LOGIN_KEY_PLACEHOLDER";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Anonymous on My TV, opens the log-in dialog and taps its scan button: the scanner that comes up. */
    private MainActivity scanFromTheLoginDialog() {
        host.savedUser("", "").launch(SplashActivity.class);
        MainActivity main = host.waitFor(MainActivity.class, 30000);
        main.findViewById(R.id.radio_myitv).performClick();
        host.step();
        main.findViewById(R.id.myitv_login_group_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sao_yi_sao_btn).performClick();
        return main;
    }

    /** The scanner reads a camera frame that shows a QR code of text, and returns what it read to the caller. */
    private void scan(MainActivity caller, String text) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).peekNextStartedActivityForResult();
        CaptureActivity capture = host.waitFor(CaptureActivity.class, 5000);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                frame[y * 240 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        capture.previewWidth = 240;
        capture.previewHeight = 240;
        capture.onPreviewFrame(frame, null);
        assertTrue("the scanner read the code", host.runUntil(capture::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(caller).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void theBoxsCodeLogsThePhoneInAsTheBoxsAccount() throws Exception {
        MainActivity main = scanFromTheLoginDialog();
        scan(main, TripleDesCrypto.encryptWithKey(KEY, "{\"v\":\"1\",\"u\":\"bob\",\"p\":\"bob123\"}"));
        assertTrue(host.runUntil(() -> "bob".equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")), 10000));
    }

    @Test
    public void aCodeThatIsNotTheBoxsLeavesTheUserAsTheyWere() throws Exception {
        MainActivity main = scanFromTheLoginDialog();
        scan(main, "https://example.com/not-a-box");
        host.runUntil(() -> false, 1000);
        assertEquals("ANONYMOUS", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
