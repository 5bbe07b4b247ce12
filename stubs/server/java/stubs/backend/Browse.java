package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's browse services, computed from the browse data files (browse-catalog.json: the
 * catalog tree; browse-channels.json: channels, their catalogs and their daily programmes;
 * browse-vod.json: titles, their catalogs and a series' episodes; browse-focus.json: the home
 * banners; browse-packages.json: the packages that users.json's "Packages" name; browse-poster.png:
 * the one placeholder image that every poster, logo and banner names): the EPG's focus
 * list, catalogs, content lists, details, episodes, schedules and channel list, the AAA's program
 * authentication (unpaid unless a test marked an item paid) and the AAA XML account commands
 * GetUserNowPackage and ModifyPassword. UserAccountServices.ashx and ProductOrderServices.ashx
 * hand each XML request on to the handler registered under "&lt;path&gt;#&lt;Cmd&gt;".
 */
public class Browse {
    /** The EPG's code for an id that the data doesn't hold (display code 210301: "programme not found"). */
    public static final int NO_SUCH_CONTENT = 10301;
    /** The AAA's code for a token that no log-in handed out. */
    public static final int TOKEN_INVALID = 2012;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter DASH_DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    private final BackendServer server;
    /** user -> password set by ModifyPassword while the server runs */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    private static final Map<BackendServer, Browse> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());

    private Browse(BackendServer server) {
        this.server = server;
    }

    /** The user's password (a users.json entry) as ModifyPassword left it: what a log-in must match. */
    public static String password(BackendServer server, JSONObject user) {
        Browse browse = RUNNING.get(server);
        return browse == null ? user.getString("Pwd") : browse.password(user);
    }

    static void register(BackendServer server) {
        Browse browse = new Browse(server);
        RUNNING.put(server, browse);
        server.on("api/FocusList", request -> browse.focusList());
        server.on("api/Catalog", browse::catalog);
        server.on("api/ContentList", browse::contentList);
        server.on("api/ContentDetail", browse::contentDetail);
        server.on("api/SubSeriesDetail", browse::subSeries);
        server.on("api/Schedule", browse::schedule);
        server.on("api/AllChannelList", request -> browse.allChannels());
        server.on("browse/poster.png", request -> new BackendServer.Reply(200,
                Files.readAllBytes(server.dataFile("browse-poster.png").toPath())).header("Content-Type", "image/png"));
        server.on("ProgramAuthenticate.ashx", browse::programAuthenticate);
        dispatchByCmd(server, "UserAccountServices.ashx");
        dispatchByCmd(server, "ProductOrderServices.ashx");
        server.on("UserAccountServices.ashx#GetUserNowPackage", browse::userPackages);
        server.on("UserAccountServices.ashx#ModifyPassword", browse::modifyPassword);
    }

    /** The AAA XML services take one path for all their commands: the body's Cmd picks the handler. */
    private static void dispatchByCmd(BackendServer server, String path) {
        server.on(path, request -> {
            String cmd = tag(request.body, "Cmd");
            BackendServer.Handler handler = server.handler(path + "#" + cmd);
            if (handler == null) {
                throw new IllegalArgumentException("no command " + cmd + " on " + path);
            }
            return handler.handle(request);
        });
    }

    /** The text of the first &lt;name&gt; element of an XML request, its entities decoded, or null. */
    static String tag(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml == null ? "" : xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&") : null;
    }

    // ---- data ----

    private JSONArray channels() throws Exception {
        return server.dataArray("browse-channels.json");
    }

    private JSONArray titles() throws Exception {
        return server.dataArray("browse-vod.json");
    }

    private static JSONObject byId(JSONArray items, String id) {
        for (Object item : items) {
            if (((JSONObject) item).getString("ContentID").equals(id)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    /** The catalog node of that id anywhere in the tree, or null. */
    private static JSONObject findCatalog(JSONArray nodes, String id) {
        if (nodes != null) {
            for (Object item : nodes) {
                JSONObject node = (JSONObject) item;
                JSONObject found = id.equals(node.getString("CatalogID")) ? node : findCatalog(node.getJSONArray("CatalogList"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An entry as the replies give it: the data's fields but the stand-in's own (catalogs, programmes, episodes). */
    private static JSONObject entry(JSONObject item) {
        JSONObject entry = new JSONObject(true);
        entry.putAll(item);
        entry.remove("Catalogs");
        entry.remove("Programs");
        entry.remove("SubSeriesDetails");
        return entry;
    }

    private static boolean inCatalog(JSONObject item, String catalogId) {
        JSONArray catalogs = item.getJSONArray("Catalogs");
        return catalogs != null && catalogs.contains(catalogId);
    }

    // ---- EPG ----

    Object focusList() throws Exception {
        JSONObject reply = BackendServer.epg(0);
        reply.put("FocusList", server.dataArray("browse-focus.json"));
        return reply;
    }

    /** CatalogList: the children of catalog id, each with its own children; a catalog without children is a leaf. */
    Object catalog(BackendServer.Request request) throws Exception {
        JSONObject node = findCatalog(server.dataArray("browse-catalog.json"), request.get("id"));
        if (node == null) {
            return BackendServer.epg(NO_SUCH_CONTENT);
        }
        JSONObject reply = BackendServer.epg(0);
        reply.put("CatalogList", catalogList(node.getJSONArray("CatalogList")));
        return reply;
    }

    private static JSONArray catalogList(JSONArray nodes) {
        JSONArray list = new JSONArray();
        if (nodes != null) {
            for (Object item : nodes) {
                JSONObject out = new JSONObject(true);
                out.putAll((JSONObject) item);
                JSONArray children = catalogList(((JSONObject) item).getJSONArray("CatalogList"));
                out.put("LeafFlag", children.isEmpty() ? 1 : 0);
                out.put("CatalogList", children);
                list.add(out);
            }
        }
        return list;
    }

    /** VideoList and ChannelList: the titles and channels that the data puts in catalog id. */
    Object contentList(BackendServer.Request request) throws Exception {
        String id = request.get("id");
        if (findCatalog(server.dataArray("browse-catalog.json"), id) == null) {
            return BackendServer.epg(NO_SUCH_CONTENT);
        }
        JSONArray videos = new JSONArray();
        for (Object title : titles()) {
            if (inCatalog((JSONObject) title, id)) {
                videos.add(entry((JSONObject) title));
            }
        }
        JSONArray channels = new JSONArray();
        for (Object channel : channels()) {
            if (inCatalog((JSONObject) channel, id)) {
                channels.add(entry((JSONObject) channel));
            }
        }
        JSONObject reply = BackendServer.epg(0);
        reply.put("VideoList", videos);
        reply.put("ChannelList", channels);
        return reply;
    }

    /** ChannelDetail for a channel, SeriesDetail for a series, VideoDetail for a film or an episode. */
    Object contentDetail(BackendServer.Request request) throws Exception {
        String id = request.get("id");
        JSONObject reply = BackendServer.epg(0);
        JSONObject channel = byId(channels(), id);
        if (channel != null) {
            reply.put("ChannelDetail", entry(channel));
            return reply;
        }
        for (Object item : titles()) {
            JSONObject title = (JSONObject) item;
            JSONArray episodes = title.getJSONArray("SubSeriesDetails");
            if (title.getString("ContentID").equals(id)) {
                JSONObject detail = entry(title);
                if (episodes != null) {
                    detail.put("SeriesCount", episodes.size());
                }
                reply.put(episodes != null ? "SeriesDetail" : "VideoDetail", detail);
                return reply;
            }
            JSONObject episode = episodes == null ? null : byId(episodes, id);
            if (episode != null) {
                reply.put("VideoDetail", entry(episode));
                return reply;
            }
        }
        return BackendServer.epg(NO_SUCH_CONTENT);
    }

    /** SubSeriesDetails: the episodes of series id, paged by skip and limit (0 = all). */
    Object subSeries(BackendServer.Request request) throws Exception {
        JSONObject series = byId(titles(), request.get("id"));
        JSONArray episodes = series == null ? null : series.getJSONArray("SubSeriesDetails");
        if (episodes == null) {
            return BackendServer.epg(NO_SUCH_CONTENT);
        }
        int skip = Integer.parseInt(request.params.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(request.params.getOrDefault("limit", "0"));
        JSONArray page = new JSONArray();
        for (int i = skip; i < episodes.size() && (limit <= 0 || i < skip + limit); i++) {
            page.add(episodes.get(i));
        }
        JSONObject reply = BackendServer.epg(0);
        reply.put("SubSeriesDetails", page);
        return reply;
    }

    /**
     * The channel and its programmes on the day date (yyyyMMdd, today without it): each of the
     * channel's daily programmes runs from its start to the next one's, the last to midnight. A
     * programme that has ended is a catch-up (ScheduleType 3), the others live (2).
     */
    Object schedule(BackendServer.Request request) throws Exception {
        JSONObject channel = byId(channels(), request.get("id"));
        if (channel == null) {
            return BackendServer.epg(NO_SUCH_CONTENT);
        }
        String date = request.get("date");
        LocalDate day = date == null ? LocalDate.now() : LocalDate.parse(date, DAY);
        ZoneId zone = ZoneId.systemDefault();
        long now = System.currentTimeMillis() / 1000;
        JSONArray programs = channel.getJSONArray("Programs");
        JSONArray list = new JSONArray();
        for (int i = 0; i < programs.size(); i++) {
            JSONObject program = programs.getJSONObject(i);
            ZonedDateTime start = day.atTime(LocalTime.parse(program.getString("Start"))).atZone(zone);
            ZonedDateTime end = i + 1 < programs.size()
                    ? day.atTime(LocalTime.parse(programs.getJSONObject(i + 1).getString("Start"))).atZone(zone)
                    : day.plusDays(1).atStartOfDay(zone);
            JSONObject item = new JSONObject(true);
            item.put("ScheduleID", channel.getString("ContentID") + "-" + day.format(DAY) + "-" + i);
            item.put("Name", program.getString("Name"));
            item.put("StartTimestamp", start.toEpochSecond());
            item.put("EndTimestamp", end.toEpochSecond());
            item.put("DispFlag", 1);
            item.put("Status", 1);
            item.put("ScheduleType", end.toEpochSecond() <= now ? 3 : 2);
            item.put("StartDate", start.format(DAY));
            item.put("StartTime", start.format(TIME));
            list.add(item);
        }
        JSONObject reply = BackendServer.epg(0);
        reply.put("Channel", entry(channel));
        reply.put("ScheduleList", list);
        reply.put("ServerTime", now);
        return reply;
    }

    Object allChannels() throws Exception {
        JSONArray list = new JSONArray();
        for (Object channel : channels()) {
            list.add(entry((JSONObject) channel));
        }
        JSONObject reply = BackendServer.epg(0);
        reply.put("ChannelList", list);
        return reply;
    }

    // ---- AAA ----

    /** Unpaid: not all channels, and each channel's Result false unless a test marked it paid. */
    Object programAuthenticate(BackendServer.Request request) throws Exception {
        boolean known = server.userOf(request.get("UserToken")) != null;
        JSONObject reply = BackendServer.aaa(known ? 0 : TOKEN_INVALID);
        reply.put("AllChannelAuthResult", false);
        JSONArray results = new JSONArray();
        if (known) {
            for (Object item : channels()) {
                String id = ((JSONObject) item).getString("ContentID");
                JSONObject result = new JSONObject(true);
                result.put("programId", id);
                result.put("Result", server.paid.contains(id));
                result.put("PlayStatus", 0);
                result.put("EndTimeStamp", "");
                results.add(result);
            }
        }
        reply.put("AuthResultList", results);
        return reply;
    }

    /** The user's password: the one ModifyPassword set, else users.json's. */
    private String password(JSONObject user) {
        return passwords.getOrDefault(user.getString("UserId"), user.getString("Pwd"));
    }

    private static String response(int code, String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><ErrorCode>" + code + "</ErrorCode>" + items + "</Response>";
    }

    /** The packages that users.json gives the token's user, dated from today; PageSize and PageNum page them. */
    Object userPackages(BackendServer.Request request) throws Exception {
        String userId = server.userOf(tag(request.body, "UserToken"));
        JSONObject user = userId == null ? null : Login.user(server, userId);
        if (user == null) {
            return response(TOKEN_INVALID, "");
        }
        JSONArray mine = user.getJSONArray("Packages");
        int size = Integer.parseInt(tag(request.body, "PageSize"));
        int first = (Integer.parseInt(tag(request.body, "PageNum")) - 1) * size;
        StringBuilder items = new StringBuilder("<Items>");
        LocalDate today = LocalDate.now();
        int num = 0;
        for (Object item : server.dataArray("browse-packages.json")) {
            JSONObject pack = (JSONObject) item;
            if (!mine.contains(pack.getString("PackageID")) || num++ < first || num > first + size) {
                continue;
            }
            items.append("<Item><Num>").append(num).append("</Num>")
                    .append("<Name>").append(pack.getString("Name")).append("</Name>")
                    .append("<CreatTime>").append(today.minusDays(pack.getIntValue("OrderedDaysAgo")).format(DASH_DAY)).append("</CreatTime>")
                    .append("<ExpirationTime>").append(today.plusDays(pack.getIntValue("ExpiresInDays")).format(DASH_DAY)).append("</ExpirationTime>")
                    .append("<Money>").append(pack.getString("Money")).append("</Money>")
                    .append("<Status>").append(pack.getString("Status")).append("</Status></Item>");
        }
        return response(0, items.append("</Items>").toString());
    }

    /** OldPassword must be the user's password; NewPassword then replaces it while the server runs. */
    Object modifyPassword(BackendServer.Request request) throws Exception {
        String userId = server.userOf(tag(request.body, "UserToken"));
        JSONObject user = userId == null ? null : Login.user(server, userId);
        if (user == null) {
            return response(TOKEN_INVALID, "");
        }
        if (!password(user).equals(tag(request.body, "OldPassword"))) {
            return response(Login.WRONG_PASSWORD, "");
        }
        passwords.put(userId, tag(request.body, "NewPassword"));
        return response(0, "");
    }
}
