package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The stand-in's advert services (the ADM domain): the advert list of a slot (app.aspx, JSON), the
 * materials it names and the log URL that counts the impression and click reports. The data is
 * adverts/adverts.json: per slot (mid) its Lid, size and ads; an ad with "Users" goes to those
 * users only. The materials are made when the server starts, so no binary sits in the data.
 */
public class Adverts {
    public static final String LIST = "app.aspx";
    public static final String LOG = "adverts/log.aspx";
    private static final String DATA = "adverts/adverts.json";
    private static final Map<BackendServer, Adverts> STATE = Collections.synchronizedMap(new WeakHashMap<>());

    /** "Aid:Type" -> number of valid reports received (Type 1 start, 2 stop, 3 click, 4, 5) */
    public final Map<String, AtomicInteger> reports = new ConcurrentHashMap<>();

    public static Adverts of(BackendServer server) {
        return STATE.get(server);
    }

    static void register(BackendServer server) {
        Adverts adverts = new Adverts();
        STATE.put(server, adverts);
        server.on(LIST, request -> list(server, request));
        server.on(LOG, request -> adverts.report(request));
        try {
            JSONObject materials = JSON.parseObject(new String(Files.readAllBytes(server.dataFile(DATA).toPath()),
                    StandardCharsets.UTF_8)).getJSONObject("Materials");
            for (String path : materials.keySet()) {
                byte[] body = material(path, materials.getJSONObject(path));
                server.on(path, request -> body);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {Lid, LogUrl, Width, Height, Ads[AdType, Aid, LinkUrl, Content, MaterialPath, MaterialTime]} of slot mid for the token's user */
    static Object list(BackendServer server, BackendServer.Request request) throws IOException {
        JSONObject slot = server.data(DATA).getJSONObject("Slots").getJSONObject(String.valueOf(request.get("mid")));
        String user = server.userOf(request.get("u"));
        JSONObject reply = new JSONObject(true);
        reply.put("Lid", slot == null ? 0 : slot.getIntValue("Lid"));
        reply.put("LogUrl", "http://" + server.host() + "/" + LOG);
        reply.put("Width", slot == null ? 0 : slot.getIntValue("Width"));
        reply.put("Height", slot == null ? 0 : slot.getIntValue("Height"));
        JSONArray ads = new JSONArray();
        for (Object o : slot == null ? new JSONArray() : slot.getJSONArray("Ads")) {
            JSONObject ad = (JSONObject) o;
            JSONArray users = (JSONArray) ad.remove("Users");
            if (users == null || users.contains(user)) {
                ads.add(ad);
            }
        }
        reply.put("Ads", ads);
        return reply;
    }

    /** Aid, Lid, MD5 = Aid²+Lid³+Aid+Lid, Type: a report whose MD5 fails is refused and not counted. */
    Object report(BackendServer.Request request) {
        try {
            long aid = Long.parseLong(request.get("Aid"));
            long lid = Long.parseLong(request.get("Lid"));
            if (Long.parseLong(request.get("MD5")) == aid * aid + lid * lid * lid + aid + lid) {
                reports.computeIfAbsent(aid + ":" + request.get("Type"), k -> new AtomicInteger()).incrementAndGet();
                return new BackendServer.Reply(200, new byte[0]);
            }
        } catch (NumberFormatException e) {
            // counted as a bad report below
        }
        return new BackendServer.Reply(400, new byte[0]);
    }

    /** An image of the given size and colour as PNG, or for a video a placeholder that holds only its file-type box. */
    static byte[] material(String path, JSONObject spec) throws IOException {
        if (path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(spec.getIntValue("Width"), spec.getIntValue("Height"), BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(spec.getString("Colour")).getRGB();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        return new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
    }
}
