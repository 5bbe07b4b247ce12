package app.model;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Constants of the remote-control screens: the key codes sent to the set-top box, and the
 * request/result codes of the activities started for a result (QR scan, speech recognition).
 */
public class RemoteKeyCodes {

    /**
     * Key codes sent to the box as the decimal text of the int, e.g. VOL_UP goes out as "24". The
     * box injects them as Android key events and its launcher maps them with
     * app.keycode.KeyCodeMapper, so every value is the android.view.KeyEvent code. Names that
     * come in pairs (OK/KEY_OK, VOL_UP/VOLUME_UP, ...) are used by different screens and carry
     * the same value.
     */
    public static class KeyCode {

        public static final int HOME = KeyEvent.KEYCODE_HOME;  // 3
        public static final int BACK = KeyEvent.KEYCODE_BACK;  // 4
        public static final int MENU = KeyEvent.KEYCODE_MENU;  // 82
        public static final int POWER = KeyEvent.KEYCODE_POWER;  // 26

        // 方向键与确认键
        public static final int UP = KeyEvent.KEYCODE_DPAD_UP;  // 19
        public static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;  // 20
        public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;  // 21
        public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;  // 22
        public static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;  // 23

        // 键盘页的方向键 (KeyboardFragment)
        public static final int KEY_UP = UP;
        public static final int KEY_DOWN = DOWN;
        public static final int KEY_LEFT = LEFT;
        public static final int KEY_RIGHT = RIGHT;
        public static final int KEY_OK = OK;
        public static final int KEY_BACK = BACK;

        // 音量
        public static final int VOL_UP = KeyEvent.KEYCODE_VOLUME_UP;  // 24
        public static final int VOL_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;  // 25
        public static final int VOLUME_UP = VOL_UP;
        public static final int VOLUME_DOWN = VOL_DOWN;

        // 频道
        public static final int CHANNEL_UP = KeyEvent.KEYCODE_CHANNEL_UP;  // 166
        public static final int CHANNEL_DOWN = KeyEvent.KEYCODE_CHANNEL_DOWN;  // 167

        // 数字键
        public static final int NUM_0 = KeyEvent.KEYCODE_0;  // 7
        public static final int NUM_1 = KeyEvent.KEYCODE_1;  // 8
        public static final int NUM_2 = KeyEvent.KEYCODE_2;  // 9
        public static final int NUM_3 = KeyEvent.KEYCODE_3;  // 10
        public static final int NUM_4 = KeyEvent.KEYCODE_4;  // 11
        public static final int NUM_5 = KeyEvent.KEYCODE_5;  // 12
        public static final int NUM_6 = KeyEvent.KEYCODE_6;  // 13
        public static final int NUM_7 = KeyEvent.KEYCODE_7;  // 14
        public static final int NUM_8 = KeyEvent.KEYCODE_8;  // 15
        public static final int NUM_9 = KeyEvent.KEYCODE_9;  // 16
        public static final int NUM_DOT = KeyEvent.KEYCODE_PERIOD;  // 56
        /**
         * KeyCodeMapper turns KEYCODE_DEL into KEY_PRE_CHANNEL (previous channel) unless the box
         * config remaps it.
         */
        public static final int NUM_DEL = KeyEvent.KEYCODE_DEL;  // 67
    }

    /**
     * Request and result codes of the QR scanner (CaptureActivity). The scan is started with
     * different names (LoginDialog: CAPTURE_REQUEST_CODE, MultiNodeActivity: REQUEST_CODE,
     * WebFrameActivity: REQUEST_SCAN_QR) and checked in onActivityResult with others
     * (SplashActivity/MultiNodeActivity: REQUEST_CODE/RESULT_CODE, WebFrameActivity:
     * REQUEST_SCAN_QR/RESULT_SCAN_QR). A scan started from the login dialog is only recognised
     * by its host activity if they are equal, so all request codes share one value and all result
     * codes share another. As a consequence MultiNodeActivity also treats a login-dialog scan as
     * a node QR.
     */
    public static class ActivityRequestCodes {

        /**
         * Must fit in 16 bits: FragmentActivity rejects larger request codes.
         */
        public static final int REQUEST_CODE = 0x2001;
        public static final int CAPTURE_REQUEST_CODE = REQUEST_CODE;
        public static final int REQUEST_SCAN_QR = REQUEST_CODE;

        /**
         * CaptureActivity returns a successful scan with this result code and the decoded text in
         * the "result" extra. It is Activity.RESULT_OK, so a cancelled scan (RESULT_CANCELED) is
         * never taken for a result.
         */
        public static final int RESULT_CODE = Activity.RESULT_OK;
        public static final int RESULT_SCAN_QR = RESULT_CODE;
    }

    /**
     * Speech recognition. VoiceThFragment starts the recogniser through its activity with
     * VOICE_RECOGNITION, and RemoteControlActivity.onActivityResult checks RequestCode.SPEECH, so
     * the two must be equal.
     */
    public static class RequestCodes {

        public static final int VOICE_RECOGNITION = 0x2002;
    }

    public static class RequestCode {

        public static final int SPEECH = RequestCodes.VOICE_RECOGNITION;
    }
}
