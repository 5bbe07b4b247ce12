/*
 * Static helpers for HLS playlists. resolveKeys fetches a playlist and, when it arrives wrapped,
 * fetches a key and DES-decrypts the body. toOfflinePlaylist and toOnlinePlaylist convert between
 * a stored form with bare segment names and a playable form pointing at the file proxy.
 * selectVariant and parseSegmentUrls pick URIs out of playlists. Raw key responses are cached in
 * PlayProxyConfig.keyCache under the URL's version parameter and are shared by resolveKeys and
 * toOfflinePlaylist. primaryKey and secondaryKey must be set before any key is decoded.
 */
package app.hls;

import app.server.CryptoUtil;
import app.server.HttpRequest;
import app.server.Logger2;
import app.server.StringUtils;
import app.stream.HttpResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class M3u8Playlist {
    /**
     * The XOR helpers read the first 24 bytes of each key; primaryKey also encrypts keys written
     * into offline playlists.
     */
    public static byte[] primaryKey;
    public static byte[] secondaryKey;

    public static String resolveKeys(String url, String content) throws Exception {
        HttpResult res = HttpRequest.fetchBody(url, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
        // The text treated as the response body is read from the result's contentType field.
        String body = res.contentType;
        // A wrapped response has the key URL on its first line and the encrypted playlist on its
        // second. A body that is neither wrapped nor starts with #EXTM3U yields an empty string.
        if (body.startsWith("#KEYURI")) {
            String[] lines = body.split(body.contains("\r\n") ? "\r\n" : "\n");
            // Drops the first 8 characters, the 7-character #KEYURI tag plus one more; the second
            // line drops its first 6.
            String keyUrl = lines[0].substring(8);
            String keyBlock = lines[1].substring(6);
            String keyVersion = StringUtils.getQueryParameter(keyUrl, "version");

            byte[] keyBytes;
            if (keyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                // The cache holds the raw response, so a cached key is XOR-decoded again on each
                // call. HTTPS key URLs use secondaryKey and others use primaryKey.
                if (PlayProxyConfig.keyCache.containsKey(keyVersion)) {
                    keyBytes = PlayProxyConfig.keyCache.get(keyVersion);
                } else {
                    keyBytes = HttpRequest.postBytes(keyUrl, PlayProxyConfig.decryptContent(content, true), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
                    PlayProxyConfig.keyCache.put(keyVersion, keyBytes);
                }
                keyBytes = decryptWithSecondaryKey(keyBytes);
            } else {
                if (PlayProxyConfig.keyCache.containsKey(keyVersion)) {
                    keyBytes = PlayProxyConfig.keyCache.get(keyVersion);
                } else {
                    keyBytes = HttpRequest.postBytes(keyUrl, PlayProxyConfig.decryptContent(content, false), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
                    PlayProxyConfig.keyCache.put(keyVersion, keyBytes);
                }
                keyBytes = decryptWithPrimaryKey(keyBytes);
            }
            body = CryptoUtil.decryptDes(keyBlock, keyBytes);
        } else if (!body.startsWith("#EXTM3U")) {
            body = "";
        }
        return body;
    }


    public static String toOfflinePlaylist(String content, final String token) throws Exception {
        if (StringUtils.isBlank(content)) {
            return content;
        }
        String separator = content.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = content.split(separator);
        int lastIndex = lines.length;
        for (int i = 0; i < lastIndex; i++) {
            String line = lines[i];
            if (line.equals("#EXTM3U")) {
                lines[i] = "#EXTM3U-OFFLINE";
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
            } else if (line.startsWith("#EXTINF:")) {
                // The line after #EXTINF is the segment URI; only its file name is kept, so the
                // offline copy refers to files by name.
                i++;
                lines[i] = StringUtils.extractFileName(lines[i]);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                final String keyUrl = line.replaceAll(".*URI=(\"[^\"]*\"|[^,]*).*", "$1").replaceAll("\"", "");
                // Takes exactly 34 characters after IV=; a shorter line makes substring throw.
                final String keyIv = line.substring(line.indexOf("IV=") + 3, line.indexOf("IV=") + 37);
                String keyVersion = StringUtils.getQueryParameter(keyUrl, "version");
                String keyHex;
                if (PlayProxyConfig.keyCache.containsKey(keyVersion)) {
                    keyHex = StringUtils.bytesToHex(PlayProxyConfig.keyCache.get(keyVersion));
                } else {
                    // On a cache miss the key is fetched on a pool thread, but get() blocks, so
                    // the method still waits for it. shutdown lets the pool end once the task is
                    // done. A fetch failure is logged and rethrown, which aborts the whole
                    // conversion.
                    Callable<byte[]> keyCallable = new Callable<byte[]>() {
                        @Override
                        public byte[] call() throws Exception {
                            if (keyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                                return HttpRequest.postBytes(keyUrl, PlayProxyConfig.decryptContent(token, true), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
                            } else {
                                return HttpRequest.postBytes(keyUrl, PlayProxyConfig.decryptContent(token, false), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
                            }
                        }
                    };

                    FutureTask<byte[]> keyTask = new FutureTask<byte[]>(keyCallable);
                    ExecutorService fixedthreadExcutor = Executors.newFixedThreadPool(10);
                    fixedthreadExcutor.submit(keyTask);
                    fixedthreadExcutor.shutdown();

                    byte[] keyBytes;
                    try {
                        keyBytes = keyTask.get();
                    } catch (Exception e) {
                        Logger2.debug("m3u8", "SSLHelper.postBytes() failed: " + e.toString());
                        throw e;
                    }

                    PlayProxyConfig.keyCache.put(keyVersion, keyBytes);
                    keyHex = StringUtils.bytesToHex(keyBytes);
                }
                // The key line becomes the IV plus the key's hex text DES-encrypted with
                // primaryKey; toOnlinePlaylist leaves this line as is.
                lines[i] = String.format("#EXT-X-KEY-OFFLINE:IV=%s,KEY=%s", keyIv, CryptoUtil.encryptDes(keyHex, primaryKey));
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
            } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
            }
        }

        // Lines are joined with the separator found in the input, so its line endings are kept.
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lastIndex; i++) {
            builder.append(lines[i]);
            if (i - 1 < lastIndex) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String toOnlinePlaylist(String cacheDir, String content) {
        if (StringUtils.isBlank(content)) {
            return content;
        }
        String separator = content.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = content.split(separator);
        int lastIndex = lines.length;
        for (int i = 0; i < lastIndex; i++) {
            String line = lines[i];
            if (line.equals("#EXTM3U-OFFLINE")) {
                lines[i] = "#EXTM3U";
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
            } else if (line.startsWith("#EXTINF:")) {
                i++;
                // Segment names are rebuilt into file URIs under cacheDir and routed through the
                // proxy's file URL.
                String fileUri = "file://" + cacheDir + "/" + StringUtils.extractFileName(lines[i]);
                lines[i] = M3u8Proxy.getInstance().getFileProxyUrl(fileUri);
            } else if (line.startsWith("#EXT-X-KEY-OFFLINE:")) {
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
            } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
            }
        }

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lastIndex; i++) {
            builder.append(lines[i]);
            if (i - 1 < lastIndex) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String selectVariant(String url, int bitrateLevel) throws Exception {
        HttpResult res = HttpRequest.fetchBody(url, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
        String body = res.contentType;
        String[] lines = body.split(body.contains("\r\n") ? "\r\n" : "\n");
        int variantCount = -1;
        String variantUrl = "";
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                i++;
                // Variants are counted from 0 in #EXT-X-STREAM-INF order, so bitrateLevel 1
                // selects the URI line after the second tag. No match, including a negative level,
                // returns an empty string.
                if (++variantCount == bitrateLevel) {
                    variantUrl = lines[i];
                }
            }
        }
        return variantUrl;
    }


    /**
     * XORs the first 24 bytes of input with primaryKey; both arrays need at least 24 bytes or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] decryptWithPrimaryKey(byte[] input) {
        byte[] output = new byte[24];
        byte[] key = primaryKey;
        for (int i = 0; i < 24; i++) {
            output[i] = (byte) (input[i] ^ key[i]);
        }
        return output;
    }

    /**
     * Same 24-byte XOR, using secondaryKey.
     */
    public static byte[] decryptWithSecondaryKey(byte[] input) {
        byte[] output = new byte[24];
        byte[] key = secondaryKey;
        for (int i = 0; i < 24; i++) {
            output[i] = (byte) (input[i] ^ key[i]);
        }
        return output;
    }

    public static List<String> parseSegmentUrls(String playlist) {
        List<String> segments = new ArrayList<String>();
        if (playlist == null) {
            return segments;
        }
        String[] lines = playlist.split(playlist.contains("\r\n") ? "\r\n" : "\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#EXTINF")) {
                // The bounds check skips a trailing #EXTINF with no URI line; null input gives an
                // empty list.
                if (++i < lines.length) {
                    segments.add(lines[i]);
                }
            }
        }
        return segments;
    }

    public static void setPrimaryKey(byte[] key) {
        primaryKey = key;
    }

    public static void setSecondaryKey(byte[] key) {
        secondaryKey = key;
    }
}
