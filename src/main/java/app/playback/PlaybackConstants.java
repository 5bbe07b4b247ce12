/*
 * Compile-time constants for the playback layer, grouped into nested classes of error, request and
 * result codes, player settings, bundle keys and play-mode names. CodPlaySession uses the
 * ORDER_CALLBACK and CONFIRM_CALLBACK keys, LivePlaySession returns the PAUSE and TIME_SHIFT
 * names, and 651 is also PlayException's default error code.
 */
package app.playback;

public final class PlaybackConstants {

    public static final int ERROR_BASE = 500018;
    public static final int ERROR_LIMIT = 500025;

    public static final class PlayerSettings {
        /**
         * Unlike every other member here, enabled is a mutable static, so a change made at run
         * time is seen process-wide.
         */
        public static boolean enabled = false;
        public static final int MAX_COUNT = 10;
        public static final int MAX_RETRY = 4;
        public static final int RETRY_DELAY = 2000;
        public static final int TIMEOUT = 1000;
    }

    public static final class ResultCodes {
        public static final int RESULT_ONE = 174;
        public static final int RESULT_TWO = 178;
    }

    public static final class RequestCodes {
        public static final int REQUEST_CODE_1 = 10101;
        public static final int REQUEST_CODE_2 = 10102;
        public static final int REQUEST_CODE_3 = 10103;
        public static final int REQUEST_CODE_4 = 10104;
        public static final int REQUEST_CODE_5 = 10105;
    }

    public static final class ErrorCodes {
        public static final int ERROR_CODE_1 = 651;
        public static final int ERROR_CODE_2 = 653;
        public static final int ERROR_CODE_3 = 655;
        public static final int ERROR_CODE_4 = 656;
        public static final int ERROR_CODE_5 = 657;
    }

    public static final class CallbackKeys {
        public static final String ORDER_CALLBACK = "PLAY_ORDER_CALLBACK";
        public static final String CONFIRM_CALLBACK = "PLAY_CONFIRM_CALLBACK";
        public static final String CONTINUE_CALLBACK = "PLAY_CONTINUE_CALLBACK";
        public static final String POSITION = "PLAY_POSITION";
        public static final String ASPECT = "PLAY_ASPECT";
    }

    /**
     * 播放控制常量
     */
    public static final class PlayModes {
        /**
         * LivePlaySession.getPlayMode returns PAUSE or TIME_SHIFT, or null when neither applies.
         */
        public static final String PAUSE = "Pause";
        public static final String TIME_SHIFT = "TimeShift";
        public static final String PLAYBACK = "Playback";
    }
}
