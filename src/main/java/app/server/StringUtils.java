package app.server;

import android.net.Uri;

import app.crypto.HexCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * String, URL and byte helpers for the proxy. Query values are handled as they stand in the URL,
 * without decoding.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Appends name=value with '?' or '&', whether or not the name is already there.
     */
    public static String appendParam(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + value;
    }

    /**
     * The value of the first name=value pair in the query, or null when the name is absent.
     */
    public static String getQueryParameter(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    /**
     * Replaces the value of every pair with this name, or appends the pair when there is none.
     */
    public static String setQueryParameter(String url, String name, String value) {
        if (getQueryParameter(url, name) == null) {
            return appendParam(url, name, value);
        }
        int q = url.indexOf('?');
        StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
        String[] pairs = url.substring(q + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (i > 0) {
                sb.append('&');
            }
            sb.append(key.equals(name) ? name + "=" + value : pair);
        }
        return sb.toString();
    }

    /**
     * Drops every pair with this name; the '?' goes too when no pair is left.
     */
    public static String removeQueryParameter(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder();
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (!key.equals(name)) {
                sb.append(sb.length() == 0 ? "" : "&").append(pair);
            }
        }
        return sb.length() == 0 ? url.substring(0, q) : url.substring(0, q + 1) + sb;
    }

    public static String extractHost(String url) {
        return Uri.parse(url).getHost();
    }

    /**
     * The last path segment, without query or fragment: "http://h/a/b.ts?x=1" gives "b.ts".
     */
    public static String extractFileName(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension of the file name with its leading dot, e.g. ".m3u8", or "" when it has none.
     */
    public static String getFileExtension(String url) {
        String name = extractFileName(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static boolean isSameList(List<String> a, List<String> b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String padLeft(char pad, int length, String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    public static String bytesToHex(byte[] bytes) {
        return HexCodec.encode(bytes);
    }

    /**
     * Hex text to bytes; a leading "0x" (as in an EXT-X-KEY IV) is skipped.
     */
    public static byte[] fromHex(String hex) {
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        return HexCodec.decode(hex);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static InputStream toInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
