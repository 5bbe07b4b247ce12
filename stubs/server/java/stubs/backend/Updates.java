package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in's updates services: the update server's version query and its report counter, the
 * app's own update check (the UPGRADE domain, posted to as JSON) and the package file, served whole
 * or, for a Range request, from the asked offset. The release is updates/release.json with its
 * package file beside it; a client older than it is offered it, any other gets none.
 */
public class Updates {
    /** The path of the UPGRADE domain, which the user centre hands out as the update URL. */
    public static final String CHECK = "Update/ClientCheck.ashx";
    private static final String FILES = "Update/files/";
    private static final Map<BackendServer, Updates> STATE = Collections.synchronizedMap(new WeakHashMap<>());

    /** action -> number of reports received */
    public final Map<String, AtomicInteger> reports = new ConcurrentHashMap<>();
    /** the Range header of each package request, "" for a whole-file request */
    public final List<String> ranges = new CopyOnWriteArrayList<>();

    public static Updates of(BackendServer server) {
        return STATE.get(server);
    }

    static void register(BackendServer server) {
        Updates updates = new Updates();
        STATE.put(server, updates);
        server.on("Update/VersionQuery.ashx", request -> encode(versionQuery(server, request)));
        server.on("Report/UpdateReport.ashx", request -> {
            updates.reports.computeIfAbsent(String.valueOf(request.get("action")), a -> new AtomicInteger()).incrementAndGet();
            JSONObject reply = new JSONObject();
            reply.put("status", 0);
            return encode(reply);
        });
        server.on(CHECK, request -> clientCheck(server, JSON.parseObject(request.body)));
        JSONObject release = release(server);
        if (release != null) {
            server.on(FILES + release.getString("file"), request -> updates.packageFile(server, request));
        }
    }

    /** The release in the data folder, or null. */
    static JSONObject release(BackendServer server) {
        File file = server.dataFile("updates/release.json");
        try {
            return file.exists() ? JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static File packageOf(BackendServer server, JSONObject release) {
        return server.dataFile("updates/" + release.getString("file"));
    }

    /** The release when it is newer than the client's local_version; else none, with the next check's interval. */
    static JSONObject versionQuery(BackendServer server, BackendServer.Request request) throws Exception {
        JSONObject release = release(server);
        JSONObject reply = new JSONObject(true);
        reply.put("status", 0);
        if (release == null || !newer(release.getString("version"), request.get("local_version"))) {
            reply.put("interval", release == null ? 600 : release.getIntValue("interval"));
            return reply;
        }
        File file = packageOf(server, release);
        for (String key : new String[] {"name", "suffix", "version", "title", "description", "interval", "silent_mode", "type"}) {
            reply.put(key, release.get(key));
        }
        reply.put("url", "http://" + server.host() + "/" + FILES + release.getString("file"));
        reply.put("md5", md5(Files.readAllBytes(file.toPath())));
        reply.put("size", file.length());
        return reply;
    }

    /** UpdateChecker's device JSON; weatherclientversion is the app's versionName. */
    static JSONObject clientCheck(BackendServer server, JSONObject device) {
        JSONObject release = release(server);
        JSONObject reply = new JSONObject(true);
        boolean offer = release != null && newer(release.getString("version"), device.getString("weatherclientversion"));
        reply.put("weatherclientupdateurl", offer ? "http://" + server.host() + "/" + FILES + release.getString("file") : "");
        reply.put("weatherclientupdateexplain", offer ? release.getString("description") : "");
        reply.put("forceupdate", offer ? release.getIntValue("forceupdate") : 0);
        return reply;
    }

    /** The whole file (200), or from the offset of "Range: bytes=N-" on (206). */
    Object packageFile(BackendServer server, BackendServer.Request request) throws Exception {
        byte[] bytes = Files.readAllBytes(packageOf(server, release(server)).toPath());
        String range = request.header("Range");
        ranges.add(range == null ? "" : range);
        if (range == null || !range.matches("bytes=\\d+-")) {
            return new BackendServer.Reply(200, bytes);
        }
        int from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= bytes.length) {
            return new BackendServer.Reply(416, new byte[0]).header("Content-Range", "bytes */" + bytes.length);
        }
        return new BackendServer.Reply(206, Arrays.copyOfRange(bytes, from, bytes.length))
                .header("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
    }

    /** Versions compare by their numbers, part by part ("1.10" > "1.9"; a missing part counts 0). */
    static boolean newer(String version, String than) {
        int[] a = numbers(version);
        int[] b = numbers(than);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int[] numbers(String version) {
        if (version == null) {
            return new int[0];
        }
        return Arrays.stream(version.split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    /** The update server answers Base64 of the JSON. */
    static String encode(JSONObject reply) {
        return Base64.getEncoder().encodeToString(reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
