package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The stand-in's playback services: the play URL behind the entitlement check (EPG api/Play), the
 * subtitle list (api/Subtitle), the playing-status report (api/onlineStatus), the play-action report
 * (api/playaction, kept per server: {@link #of}), the price and order
 * commands of the AAA order service, and the media itself on this server: HLS playlists (a live
 * channel's sliding window, moved back by delay= for time-shift; a film's or episode's whole list,
 * and a catch-up's, with an end), their TS segments, and the subtitle files. What can be played
 * comes from the catalog (the channels and the VOD of browse-channels.json and browse-vod.json, a
 * VOD's media lasting its Length); offers, subtitles and the media's shape from
 * playback/playback.json. Nothing is paid unless a test marked it (markPaid); ordering never pays.
 */
public class Playback {
    /** EPG ResultCode of a play request for content the user hasn't ordered */
    public static final int NOT_ORDERED = 2036;
    /** EPG ResultCode of a play or subtitle request for content that doesn't exist */
    public static final int NO_CONTENT = 2004;
    /** EPG ResultCode of a play request without a user */
    public static final int NO_USER = 2011;
    /** AAA ErrorCodes of the order service */
    public static final int ORDER_NO_CONTENT = 2004;
    public static final int ORDER_BAD_CHECK = 2005;
    public static final int ORDER_REFUSED = 2051;

    static final String DATA = "playback/playback.json";
    static final int TS_PACKETS = 8;
    private static final Map<BackendServer, Playback> STATE = Collections.synchronizedMap(new WeakHashMap<>());

    /** the play-action reports received from logged-in users, in order: each request's parameters */
    public final List<Map<String, String>> actions = Collections.synchronizedList(new ArrayList<>());

    public static Playback of(BackendServer server) {
        return STATE.get(server);
    }

    static void register(BackendServer server) {
        Playback playback = new Playback();
        STATE.put(server, playback);
        server.on("api/playaction", request -> playback.action(server, request));
        server.on("api/Play", request -> play(server, request));
        server.on("api/Subtitle", request -> subtitles(server, request));
        server.on("api/onlineStatus", request -> onlineStatus(server, request));
        server.on("ProductOrderServices.ashx#GetProgramPrice", request -> price(server, request));
        server.on("ProductOrderServices.ashx#OrderProgram", request -> order(server, request));
        server.on("playback/index.m3u8", request -> playlist(server, request));
        server.on("playback/segment.ts", request -> segment(request));
        server.on("playback/subtitle.srt", request -> subtitleFile(server, request));
    }

    /**
     * The media of a catalog item: {"kind":"live"} for a channel, {"kind":"vod","seconds":Length}
     * for a film, a series or an episode; null for anything else.
     */
    static JSONObject item(BackendServer server, String id) throws Exception {
        if (id == null) {
            return null;
        }
        for (Object o : server.dataArray("browse-channels.json")) {
            if (id.equals(((JSONObject) o).getString("ContentID"))) {
                JSONObject media = new JSONObject();
                media.put("kind", "live");
                return media;
            }
        }
        for (Object o : server.dataArray("browse-vod.json")) {
            JSONObject vod = (JSONObject) o;
            JSONArray parts = vod.getJSONArray("SubSeriesDetails");
            for (int i = -1; i < (parts == null ? 0 : parts.size()); i++) {
                JSONObject entry = i < 0 ? vod : parts.getJSONObject(i);
                if (id.equals(entry.getString("ContentID"))) {
                    JSONObject media = new JSONObject();
                    media.put("kind", "vod");
                    media.put("seconds", entry.getIntValue("Length"));
                    return media;
                }
            }
        }
        return null;
    }

    /** The channel of a schedule entry: the schedule's ids begin with their channel's id and "-". */
    static String channelOf(BackendServer server, String sid) throws Exception {
        for (Object o : server.dataArray("browse-channels.json")) {
            String channel = ((JSONObject) o).getString("ContentID");
            if (sid.startsWith(channel + "-")) {
                return channel;
            }
        }
        return sid;
    }

    /**
     * id (a channel or VOD, with codid the channel-on-demand it plays in) or sid (a schedule entry,
     * for catch-up and virtual channels); pk 1 default, 2 catch-up, 3 time-shift. Entitled only
     * when the id (or, without one, the schedule entry's channel) or the codid was marked paid.
     */
    static Object play(BackendServer server, BackendServer.Request request) throws Exception {
        if (server.userOf(request.get("u")) == null) {
            return BackendServer.epg(NO_USER);
        }
        String id = request.get("id");
        String sid = request.get("sid");
        String path;
        if (id != null) {
            if (item(server, id) == null) {
                return BackendServer.epg(NO_CONTENT);
            }
            path = "playback/index.m3u8?id=" + id;
        } else if (sid != null) {
            path = "playback/index.m3u8?sid=" + sid;
        } else {
            return BackendServer.epg(NO_CONTENT);
        }
        if (!server.paid.contains(id != null ? id : channelOf(server, sid)) && !server.paid.contains(request.get("codid"))) {
            return BackendServer.epg(NOT_ORDERED);
        }
        JSONObject reply = BackendServer.epg(0);
        reply.put("MainDomain", server.host());
        reply.put("SpareDomain", server.host());
        reply.put("Path", path);
        reply.put("HlsPlayDrm", 0);
        reply.put("MultPlayDrm", 0);
        reply.put("Aspect", "16:9");
        return reply;
    }

    /** The heartbeat and playing-status report (the report domain's onlineStatus): taken from a logged-in user. */
    static Object onlineStatus(BackendServer server, BackendServer.Request request) {
        return BackendServer.epg(server.userOf(request.get("u")) == null ? NO_USER : 0);
    }

    /** A play action (at: 0 start, 1 play, 2 stop, 3 stall, 4 end, 5 seek, 6 pause, 7 resume): taken from a logged-in user. */
    Object action(BackendServer server, BackendServer.Request request) {
        if (server.userOf(request.get("u")) == null) {
            return BackendServer.epg(NO_USER);
        }
        actions.add(request.params);
        return BackendServer.epg(0);
    }

    static Object subtitles(BackendServer server, BackendServer.Request request) throws Exception {
        String id = request.get("id");
        if (item(server, id) == null) {
            return BackendServer.epg(NO_CONTENT);
        }
        JSONArray list = new JSONArray();
        JSONArray tracks = server.data(DATA).getJSONObject("subtitles").getJSONArray(id);
        for (int i = 0; tracks != null && i < tracks.size(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            JSONObject entry = new JSONObject(true);
            entry.put("Language", track.getString("Language"));
            entry.put("LanguageName", track.getString("LanguageName"));
            entry.put("Url", "http://" + server.host() + "/playback/subtitle.srt?file=" + track.getString("File"));
            list.add(entry);
        }
        JSONObject reply = BackendServer.epg(0);
        reply.put("SubtitleList", list);
        return reply;
    }

    static String xml(int errorCode, String... fields) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
        }
        return sb.append("<ErrorCode>").append(errorCode).append("</ErrorCode></Response>").toString();
    }

    /** GetProgramPrice for a logged-in user: OrderStatus 1 (can be ordered) with the item's offer, or 0 once paid. */
    static Object price(BackendServer server, BackendServer.Request request) throws Exception {
        if (server.userOf(Browse.tag(request.body, "UserToken")) == null) {
            return xml(Browse.TOKEN_INVALID);
        }
        String id = Browse.tag(request.body, "ContentID");
        JSONObject offer = id == null ? null : server.data(DATA).getJSONObject("offers").getJSONObject(id);
        if (offer == null) {
            return xml(ORDER_NO_CONTENT);
        }
        String price = offer.getString("price");
        return xml(0, "OrderStatus", server.paid.contains(id) ? "0" : "1", "OrderPrice", price, "UserPrice", price,
                "Days", offer.getString("days"), "Description", offer.getString("description"),
                "Currency", server.data(DATA).getString("currency"));
    }

    /**
     * OrderProgram: the CheckNum must be the one the app computes from the token and the id. The
     * stand-in's billing takes no payment, so only an item already paid answers success.
     */
    static Object order(BackendServer server, BackendServer.Request request) throws Exception {
        String id = Browse.tag(request.body, "ContentID");
        String token = Browse.tag(request.body, "UserToken");
        if (server.userOf(token) == null) {
            return xml(Browse.TOKEN_INVALID, "ErrorMsg", "Not logged in");
        }
        if (id == null || server.data(DATA).getJSONObject("offers").getJSONObject(id) == null) {
            return xml(ORDER_NO_CONTENT, "ErrorMsg", "No such content");
        }
        int check = 12315;
        for (int i = 0; i < 3 && i < token.length(); i++) {
            check += token.charAt(i);
        }
        for (int i = 0; i < 8 && i < id.length(); i++) {
            check += id.charAt(i);
        }
        if (!String.valueOf(check).equals(Browse.tag(request.body, "CheckNum"))) {
            return xml(ORDER_BAD_CHECK, "ErrorMsg", "Bad check number");
        }
        if (!server.paid.contains(id)) {
            return xml(ORDER_REFUSED, "ErrorMsg", "Payment refused");
        }
        return xml(0);
    }

    /**
     * Without bw=, the master list of the item's renditions (playback.json's "bandwidths"), each
     * carrying the request's delay=, and for an item in "resolutions" its RESOLUTION after the
     * BANDWIDTH, as packagers write it. With it, the rendition's list: a live channel's window of
     * liveWindow segments ending at the present, moved back by delay= seconds; a VOD's seconds, or
     * a catch-up's catchupSeconds, as a whole list with an end, its segments numbered from 1 (the
     * app's proxy drops a first segment numbered 0).
     */
    static Object playlist(BackendServer server, BackendServer.Request request) throws Exception {
        JSONObject data = server.data(DATA);
        int seconds = data.getIntValue("segmentSeconds");
        String id = request.get("id");
        JSONObject item = item(server, id);
        if (item == null && (id != null || request.get("sid") == null)) {
            return new BackendServer.Reply(404, new byte[0]);
        }
        String name = (id != null ? "id=" + id : "sid=" + request.get("sid"))
                + (request.get("delay") == null ? "" : "&delay=" + request.get("delay"));
        if (request.get("bw") == null) {
            String resolution = id == null ? null : data.getJSONObject("resolutions").getString(id);
            StringBuilder sb = new StringBuilder("#EXTM3U\n");
            for (Object bandwidth : data.getJSONArray("bandwidths")) {
                sb.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bandwidth)
                        .append(resolution == null ? "" : ",RESOLUTION=" + resolution).append('\n')
                        .append("http://").append(server.host()).append("/playback/index.m3u8?").append(name)
                        .append("&bw=").append(bandwidth).append('\n');
            }
            return mpegUrl(sb);
        }
        name += "&bw=" + request.get("bw");
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n");
        if (item != null && "live".equals(item.getString("kind"))) {
            String delay = request.get("delay");
            long now = System.currentTimeMillis() / 1000 - (delay == null ? 0 : Long.parseLong(delay));
            long last = now / seconds;
            long first = last - data.getIntValue("liveWindow") + 1;
            sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long seq = first; seq <= last; seq++) {
                appendSegment(sb, server, name, seq, seconds);
            }
        } else {
            int length = item != null ? item.getIntValue("seconds") : data.getIntValue("catchupSeconds");
            sb.append("#EXT-X-MEDIA-SEQUENCE:1\n");
            for (int seq = 1; (seq - 1) * seconds < length; seq++) {
                appendSegment(sb, server, name, seq, Math.min(seconds, length - (seq - 1) * seconds));
            }
            sb.append("#EXT-X-ENDLIST\n");
        }
        return mpegUrl(sb);
    }

    static BackendServer.Reply mpegUrl(StringBuilder playlist) {
        return new BackendServer.Reply(200, playlist.toString().getBytes(StandardCharsets.UTF_8))
                .header("Content-Type", "application/vnd.apple.mpegurl");
    }

    static void appendSegment(StringBuilder sb, BackendServer server, String name, long seq, int seconds) {
        sb.append(String.format(Locale.ROOT, "#EXTINF:%d.000,\nhttp://%s/playback/segment.ts?%s&seq=%d\n",
                seconds, server.host(), name, seq));
    }

    /** A few TS packets of one PID whose payload names the segment; nothing decodes them. */
    static Object segment(BackendServer.Request request) {
        byte[] label = (request.get("id") + "/" + request.get("sid") + "/" + request.get("bw") + "/" + request.get("delay")
                + "/" + request.get("seq")).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < TS_PACKETS; i++) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((i == 0 ? 0x40 : 0) | 0x01);
            packet[2] = 0x00;
            packet[3] = (byte) (0x10 | (i & 0x0f));
            System.arraycopy(label, 0, packet, 4, Math.min(label.length, 184));
            out.write(packet, 0, packet.length);
        }
        return new BackendServer.Reply(200, out.toByteArray()).header("Content-Type", "video/mp2t");
    }

    /** The subtitle files are kept as UTF-8 text and served as the app reads them: UTF-16 with a BOM. */
    static Object subtitleFile(BackendServer server, BackendServer.Request request) throws Exception {
        String file = request.get("file");
        if (file == null || !file.matches("[\\w.-]+\\.srt") || !server.dataFile("playback/" + file).isFile()) {
            return new BackendServer.Reply(404, new byte[0]);
        }
        return new BackendServer.Reply(200, server.readData("playback/" + file).getBytes(StandardCharsets.UTF_16))
                .header("Content-Type", "application/x-subrip");
    }
}
