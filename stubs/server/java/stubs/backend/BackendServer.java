/*
 * Stand-in for the IPTV back end (login centre, user centre, AAA, EPG, report, advert and update
 * servers), which can't be had here. One small HTTP server on 127.0.0.1 answers the requests that
 * the app sends, computed from the request and from the data files in stubs/server/data.
 * Billing and entitlement answer unpaid; only a test's own call (markPaid) marks an item paid.
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    /** Decrypts the 3DES-hex fields that the app encrypts with its login key. */
    public interface Decryptor {
        String decrypt(String hex);
    }

    /** One request: its path below the server root, its decoded parameters, its headers and its body. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final String body;
        private final com.sun.net.httpserver.Headers headers;

        Request(String path, Map<String, String> params, String body, com.sun.net.httpserver.Headers headers) {
            this.path = path;
            this.params = params;
            this.body = body;
            this.headers = headers;
        }

        public String get(String key) {
            return params.get(key);
        }

        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    /** An answer with its own status and headers. */
    public static class Reply {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Answers one path. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private final File dataDir;
    private final Decryptor decryptor;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    /** token -> user id of each logged-in user */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** content ids that a test marked paid */
    public final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
    /** every request path that came in, in order */
    public final java.util.List<String> log = Collections.synchronizedList(new java.util.ArrayList<String>());
    /** the MQTT broker that the EPG config names (MQTT_HOST_URL); none when empty */
    public String mqtt = "";
    private HttpServer http;

    public BackendServer(File dataDir, Decryptor decryptor) {
        this.dataDir = dataDir;
        this.decryptor = decryptor;
        Login.register(this);
        Browse.register(this);
        Playback.register(this);
        Library.register(this);
        Updates.register(this);
        Adverts.register(this);
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** The handler of a path, or null. */
    public Handler handler(String path) {
        return handlers.get(path);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** host:port, as the app's domain settings take it */
    public String host() {
        return "127.0.0.1:" + port();
    }

    /** Only a test calls this: the item is paid from now on. */
    public void markPaid(String contentId) {
        paid.add(contentId);
    }

    public JSONObject data(String name) throws IOException {
        return JSON.parseObject(readData(name));
    }

    public JSONArray dataArray(String name) throws IOException {
        return JSON.parseArray(readData(name));
    }

    /** A data file's text, with ${host} standing for this server's host:port, ${port} for its port and ${mqtt} for the broker. */
    public String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)
                .replace("${host}", host()).replace("${port}", String.valueOf(port())).replace("${mqtt}", mqtt);
    }

    public File dataFile(String name) {
        return new File(dataDir, name);
    }

    public String decrypt(String hex) {
        return hex == null ? null : decryptor.decrypt(hex);
    }

    /** The user of a token that HAuthenticate handed out, or null. */
    public String userOf(String token) {
        return token == null ? null : sessions.get(token);
    }

    public String newToken(String user) {
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String body = read(exchange.getRequestBody());
        Map<String, String> params = decodeParams(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestHeaders().getFirst("Content-Type") != null
                && exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
            params.putAll(splitPairs(body, true));
        }
        log.add(path);
        Handler handler = handlers.get(path);
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if (handler == null) {
                status = 404;
                out = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
            } else {
                Object answer = handler.handle(new Request(path, params, body, exchange.getRequestHeaders()));
                if (answer instanceof Reply) {
                    Reply reply = (Reply) answer;
                    status = reply.status;
                    out = reply.body;
                    type = "application/octet-stream";
                    for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                        exchange.getResponseHeaders().set(header.getKey(), header.getValue());
                    }
                } else if (answer instanceof byte[]) {
                    out = (byte[]) answer;
                    type = "application/octet-stream";
                } else if (answer instanceof String && ((String) answer).startsWith("<")) {
                    out = ((String) answer).getBytes(StandardCharsets.UTF_8);
                    type = "text/xml; charset=utf-8";
                } else {
                    out = (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The app sends its parameters Base64-packed in "data" ("k=v&k=v"), with checkkey beside it;
     * other parameters come plain.
     */
    static Map<String, String> decodeParams(String rawQuery) {
        Map<String, String> params = splitPairs(rawQuery, true);
        String data = params.remove("data");
        if (data != null) {
            params.putAll(splitPairs(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8), false));
        }
        return params;
    }

    static Map<String, String> splitPairs(String text, boolean urlEncoded) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (urlEncoded) {
                key = URLDecoder.decode(key, StandardCharsets.UTF_8);
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            map.put(key, value);
        }
        return map;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** {"ErrorInfo":{"ErrorCode":code}} merged with the given fields */
    public static JSONObject aaa(int code) {
        JSONObject reply = new JSONObject(true);
        JSONObject error = new JSONObject();
        error.put("ErrorCode", code);
        reply.put("ErrorInfo", error);
        return reply;
    }

    /** {"ResultCode":code} */
    public static JSONObject epg(int code) {
        JSONObject reply = new JSONObject(true);
        reply.put("ResultCode", code);
        return reply;
    }
}
