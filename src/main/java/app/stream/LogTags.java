/*
 * Log tag strings used by the stream code.
 */
package app.stream;

public class LogTags {

    /**
     * All area tags share one value, so general, control, server, cache, download, parser and
     * player logs appear under a single tag; only the error and info tags below differ.
     */
    public static final String TAG_GENERAL = "m3u8";
    public static final String TAG_CONTROL = "m3u8";
    public static final String TAG_SERVER = "m3u8";
    public static final String TAG_CACHE = "m3u8";
    public static final String TAG_DOWNLOAD = "m3u8";
    public static final String TAG_PARSER = "m3u8";
    public static final String TAG_PLAYER = "m3u8";

    public static final String ERR_THROW = "m3u8_err_throw";
    public static final String ERR_HTTP = "m3u8_err_http";
    public static final String ERR_UDP = "m3u8_err_udp";
    public static final String INFO_TS_TIMESTAMP = "m3u8_info_throw_TsTimestamp";
    public static final String INFO_MULTI_DELAY = "m3u8_info_throw_MultiDelay";
    public static final String INFO_BUFFER_END = "m3u8_info_throw_BufferEnd";

    public static final String UNIT_TEST_TAG = "unitTest";
}
