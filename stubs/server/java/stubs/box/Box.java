/*
 * Stand-in for the set-top box that the phone drives as a remote control, which can't be had here.
 * It speaks the LAN protocol of app/smart/remote (notes smart.md §2) on loopback only, written from
 * that protocol: the tree's own box half (SearchServerThread, AcceptThread, ServerChannel) needs
 * Android's Looper and content providers and shares SmartApi's statics with the phone half, so it
 * can't run here.
 *   - UDP 127.0.0.1:45231: a search ({"a":"search","ip","port"}) is answered, to the ip and port
 *     that the search names, with the box's account, its TCP port and its login server (stb_info).
 *   - TCP 127.0.0.1:<port>: each command frame (4-byte big-endian length + UTF-8 JSON) is printed
 *     and kept; a push_file makes the box fetch the url over HTTP; play, pause, resume, seek,
 *     set_vol, stop and push_stop are answered with status frames, and while the box plays it
 *     reports its position every second.
 *   - MQTT (with --mqtt): on ItvMqttToStbUser<user> a command is answered on
 *     ItvMqttToMobileUser<user> with ActionCode ITVMQTT03002; a stb_info request with the box's
 *     address, which makes the phone connect over TCP.
 * Run it as its own process with
 *   java -cp <paho jar> stubs/server/java/stubs/box/Box.java --port 45300 --user alice --password alice123
 *        --login-server 127.0.0.1:18080 [--mqtt tcp://127.0.0.1:1883]
 * (the Paho jar is needed only for --mqtt), or in a test: new Box(user, password, loginServer).start(0).
 */
package stubs.box;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Box {
    public static final int SEARCH_PORT = 45231;
    /** The newest version of stb_info that the phone's PushService takes (ver <= 20190124). */
    static final long MQTT_VER = 20190101L;

    public final String user;
    public final String password;
    public final String loginServer;
    public final String mcid = "box-" + ProcessHandle.current().pid();
    /** every command frame that came in, as its JSON text, in order */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    /** every pushed url that the box fetched, as "url -> status, N bytes" */
    public final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
    /** every MQTT command that came in, as its payload */
    public final List<String> mqtt = Collections.synchronizedList(new ArrayList<String>());

    private DatagramSocket search;
    private ServerSocket server;
    /** the phones connected now: each gets the status frames, as the box's ServerChannel does */
    private final List<Socket> phones = new java.util.concurrent.CopyOnWriteArrayList<>();
    private MqttClient broker;
    private volatile boolean running;
    /** The state of what the box plays: position and duration in ms, volume 0-100. */
    private int position, duration, volume = 50;
    /** whether the box plays now: then it reports its progress every second, as a player does */
    private volatile boolean playing;

    public Box(String user, String password, String loginServer) {
        this.user = user;
        this.password = password;
        this.loginServer = loginServer;
    }

    /** Listens for searches on 127.0.0.1:45231 and for the phone on 127.0.0.1:tcpPort (0: any free port). */
    public Box start(int tcpPort) throws IOException {
        return start(tcpPort, true);
    }

    /** onLan false: a box on another network, which no search reaches (only MQTT finds it). */
    public Box start(int tcpPort, boolean onLan) throws IOException {
        running = true;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
        if (onLan) {
            search = new DatagramSocket(null);
            search.setReuseAddress(true);
            search.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SEARCH_PORT));
            thread("box search", this::answerSearches);
        }
        thread("box accept", this::acceptPhones);
        thread("box progress", this::reportProgress);
        log("listening: " + (onLan ? "search udp 127.0.0.1:" + SEARCH_PORT + ", " : "") + "commands tcp 127.0.0.1:" + port());
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Subscribes to the box's command topic on the broker at uri (tcp://host:port). */
    public Box mqtt(String uri) throws Exception {
        broker = new MqttClient(uri, mcid, new MemoryPersistence());
        broker.connect();
        broker.subscribe("ItvMqttToStbUser" + user, (topic, message) -> {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            mqtt.add(payload);
            log("mqtt " + topic + ": " + payload);
            Object content = Json.parse(payload) instanceof Map ? ((Map<?, ?>) Json.parse(payload)).get("content") : null;
            if (content instanceof Map) {
                answerMqtt((Map<?, ?>) content);
            }
        });
        log("mqtt: subscribed to ItvMqttToStbUser" + user + " on " + uri);
        return this;
    }

    public void stop() {
        running = false;
        close(search);
        close(server);
        phones.forEach(Box::close);
        if (broker != null) {
            try {
                broker.disconnect();
                broker.close();
            } catch (Exception e) {
                log("mqtt close: " + e);
            }
        }
    }

    /** Sends one frame to each connected phone, in one write. */
    public synchronized void send(Map<String, ?> json) {
        byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        for (Socket socket : phones) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
                out.flush();
                log("sent " + Json.write(json));
            } catch (IOException e) {
                log("send failed: " + e);
            }
        }
    }

    /** Closes the links to the phones, as a box that is switched off. */
    public void dropPhone() {
        phones.forEach(Box::close);
    }

    private void answerSearches() {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                search.receive(packet);
                int length = ByteBuffer.wrap(packet.getData(), 0, 4).getInt();
                Map<?, ?> json = (Map<?, ?>) Json.parse(new String(packet.getData(), 4, length, StandardCharsets.UTF_8));
                if (!"search".equals(json.get("a"))) {
                    continue;
                }
                Map<String, Object> info = stbInfo();
                info.put("password", password);
                // version 2 and up: the box takes voice, so the phone shows its push-to-talk panel
                info.put("v", "2");
                byte[] body = Json.write(info).getBytes(StandardCharsets.UTF_8);
                byte[] reply = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
                search.send(new DatagramPacket(reply, reply.length, InetAddress.getByName(String.valueOf(json.get("ip"))),
                        Integer.parseInt(String.valueOf(json.get("port")))));
            } catch (Exception e) {
                if (running) {
                    log("search: " + e);
                }
            }
        }
    }

    private Map<String, Object> stbInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("a", "stb_info");
        info.put("username", user);
        info.put("mcid", mcid);
        info.put("ip", "127.0.0.1");
        info.put("port", port());
        info.put("login_server", loginServer);
        return info;
    }

    private void acceptPhones() {
        while (running) {
            try {
                Socket socket = server.accept();
                phones.add(socket);
                log("phone connected from " + socket.getRemoteSocketAddress());
                thread("box read", () -> readCommands(socket));
            } catch (IOException e) {
                if (running) {
                    log("accept: " + e);
                }
            }
        }
    }

    private void readCommands(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                frames.add(text);
                log("got " + text);
                command((Map<?, ?>) Json.parse(text));
            }
        } catch (Exception e) {
            log("phone gone: " + e);
            phones.remove(socket);
            close(socket);
        }
    }

    /** While playing, the position moves on and each connected phone gets it every second. */
    private void reportProgress() {
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (playing && !phones.isEmpty()) {
                    position = Math.min(position + 1000, duration);
                    Map<String, Object> status = new LinkedHashMap<>();
                    status.put("status", 1);
                    status.put("position", position);
                    status.put("duration", duration);
                    status.put("available", duration);
                    send(status);
                }
            }
        }
    }

    /** Acts on one command frame and answers with the box's new state. */
    private void command(Map<?, ?> json) {
        String action = String.valueOf(json.get("a"));
        Map<String, Object> status = new LinkedHashMap<>();
        switch (action) {
            case "push_file":
                fetch(String.valueOf(json.get("url")));
                position = 0;
                status.put("status", 1);
                playing = true;
                break;
            case "play":
                position = number(json.get("start_time"));
                duration = 3600 * 1000;
                status.put("status", 1);
                status.put("content_id", json.get("content_id"));
                playing = true;
                break;
            case "pause":
                status.put("status", 2);
                playing = false;
                break;
            case "resume":
                status.put("status", 1);
                playing = true;
                break;
            case "seek":
                position = number(json.get("time"));
                break;
            case "set_vol":
                volume = number(json.get("vol"));
                status.put("vol", volume);
                send(status);
                return;
            case "stop":
            case "push_stop":
                position = 0;
                status.put("status", 3);
                playing = false;
                break;
            default:
                // keys, mouse moves, text and voice: the box only shows them (printed above)
                return;
        }
        status.put("position", position);
        status.put("duration", duration);
        status.put("available", duration);
        send(status);
    }

    /** Fetches a pushed file as a player would, from its start (with Range), and takes its length as the duration. */
    private void fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Range", "bytes=0-");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.transferTo(body);
                }
            }
            duration = body.size();
            fetched.add(url + " -> " + code + ", " + body.size() + " bytes");
            log("fetched " + url + " -> " + code + ", " + body.size() + " bytes");
        } catch (Exception e) {
            fetched.add(url + " -> " + e);
            log("fetch " + url + " failed: " + e);
        }
    }

    /** An MQTT command: stb_info is answered with the box's address, anything else with an acknowledgement. */
    private void answerMqtt(Map<?, ?> command) {
        Map<String, Object> reply = "stb_info".equals(command.get("a")) ? stbInfo() : new LinkedHashMap<>();
        reply.put("ActionCode", "ITVMQTT03002");
        reply.put("ver", MQTT_VER);
        if (!reply.containsKey("a")) {
            reply.put("a", command.get("a"));
        }
        String payload = "{\"clientid\":\"*\",\"content\":" + Json.write(reply) + "}";
        try {
            broker.publish("ItvMqttToMobileUser" + user, new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
            log("mqtt answered: " + payload);
        } catch (Exception e) {
            log("mqtt answer failed: " + e);
        }
    }

    private static int number(Object value) {
        try {
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    private void log(String message) {
        System.out.println("[box " + user + "] " + message);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Box box = new Box(options.getOrDefault("user", "alice"), options.getOrDefault("password", "alice123"),
                options.getOrDefault("login-server", "127.0.0.1:18080"))
                .start(Integer.parseInt(options.getOrDefault("port", "45300")));
        if (options.containsKey("mqtt")) {
            box.mqtt(options.get("mqtt"));
        }
        Thread.currentThread().join();
    }

    /** The little JSON that the protocol needs: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    out.append(ch);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return "null".equals(word) ? null : "true".equals(word) || "false".equals(word) ? Boolean.valueOf(word) : word;
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
