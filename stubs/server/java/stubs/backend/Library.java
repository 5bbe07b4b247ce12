package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's library services: search over the browse data, each user's favourites and viewing
 * history (kept in memory while the server runs), the AAA profile (GetUserInfo) and the web pages
 * that the app opens (stubs/server/data/library/web).
 */
public class Library {
    /** The EPG's and the AAA's code for a token that no log-in handed out (the app asks to log in again). */
    private static final int TOKEN_INVALID = Browse.TOKEN_INVALID;
    private static final int NO_SUCH_CONTENT = Browse.NO_SUCH_CONTENT;

    private final BackendServer server;
    /** user -> content id -> favourite entry, oldest first */
    private final Map<String, LinkedHashMap<String, JSONObject>> favourites = new ConcurrentHashMap<>();
    /** user -> content id (a series' id for its episodes) -> history record, oldest first */
    private final Map<String, LinkedHashMap<String, Record>> histories = new ConcurrentHashMap<>();

    /** One title's viewing record. */
    private static class Record {
        JSONObject content;
        JSONObject history = new JSONObject(true);
        /** the episodes watched, by id, for a series */
        LinkedHashMap<String, JSONObject> episodes = new LinkedHashMap<>();
    }

    private Library(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        Library library = new Library(server);
        server.on("api/Search", library::search);
        server.on("api/Favorite", library::favorite);
        server.on("api/GetFav", library::getFav);
        server.on("api/ViewHistory", library::viewHistory);
        server.on("api/GetViewHistory", library::getViewHistory);
        server.on("api/ClearViewHistory", library::clearViewHistory);
        server.on("UserAccountServices.ashx#GetUserInfo", library::userInfo);
        // the pages: REGISTER, COMMUNITY, LICENSE and a SmartService's ServiceUrl from the EPG config, SELF + about/getpwd/order
        for (String page : new String[] {"web/register.html", "web/community.html", "web/license.html", "web/service.html",
                "about", "getpwd", "order"}) {
            server.on(page, request -> library.page(page));
        }
    }

    // ---- content data: Browse's titles (browse-vod.json) and channels (browse-channels.json) ----

    /** Every title, episode and channel by ContentID; an episode carries "Series", its series' id. */
    Map<String, JSONObject> contents() throws Exception {
        Map<String, JSONObject> all = new LinkedHashMap<>();
        for (Object item : server.dataArray("browse-vod.json")) {
            JSONObject title = (JSONObject) item;
            all.put(title.getString("ContentID"), title);
            JSONArray episodes = title.getJSONArray("SubSeriesDetails");
            for (int i = 0; episodes != null && i < episodes.size(); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                episode.put("Series", title.getString("ContentID"));
                all.put(episode.getString("ContentID"), episode);
            }
        }
        for (Object item : server.dataArray("browse-channels.json")) {
            all.put(((JSONObject) item).getString("ContentID"), (JSONObject) item);
        }
        return all;
    }

    /** The user of the request's token, or null. */
    private String user(BackendServer.Request request) {
        return server.userOf(request.get("u"));
    }

    // ---- api/Search ----

    /** k (URL-encoded by the app) is looked for in the videos' names, case-insensitively; skip and limit page the hits. */
    Object search(BackendServer.Request request) throws Exception {
        String keyword = URLDecoder.decode(request.get("k"), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
        int skip = Integer.parseInt(request.get("skip"));
        int limit = Integer.parseInt(request.get("limit"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject content : contents().values()) {
            if (content.containsKey("VideoType") && content.getString("Name").toLowerCase(Locale.ROOT).contains(keyword)) {
                hits.add(content);
            }
        }
        JSONObject reply = BackendServer.epg(0);
        JSONArray list = new JSONArray();
        for (int i = skip; i < hits.size() && (limit <= 0 || i < skip + limit); i++) {
            JSONObject video = new JSONObject(true);
            for (String key : new String[] {"ContentID", "Name", "Rating", "IsForcedWatermark", "ImageURI", "Desc",
                    "Length", "IsParentalControl", "VideoType"}) {
                video.put(key, hits.get(i).get(key));
            }
            list.add(video);
        }
        reply.put("VideoList", list);
        return reply;
    }

    // ---- favourites: api/Favorite (ADD, DELETE, CLEAR) and api/GetFav ----

    /** A content entry as ContentFavList and ContentList give it: ContentType 1 is a video, 2 a channel. */
    private static JSONObject listEntry(JSONObject content) {
        JSONObject entry = new JSONObject(true);
        for (String key : new String[] {"ContentID", "CatalogID", "ChannelNumber", "Name", "Desc", "Length",
                "IsParentalControl", "ImageURI", "LogoURI", "VideoType", "ChannelType"}) {
            if (content.containsKey(key)) {
                entry.put(key, content.get(key));
            }
        }
        entry.put("ContentType", content.containsKey("ChannelType") ? 2 : 1);
        return entry;
    }

    /** ct/ft/vt "0" is every kind, "1" videos, "2" channels. */
    private static boolean ofType(JSONObject entry, String type) {
        return type == null || "0".equals(type) || type.equals(entry.getString("ContentType"));
    }

    private LinkedHashMap<String, JSONObject> favouritesOf(String user) {
        return favourites.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    Object favorite(BackendServer.Request request) throws Exception {
        String user = user(request);
        if (user == null) {
            return BackendServer.epg(TOKEN_INVALID);
        }
        LinkedHashMap<String, JSONObject> mine = favouritesOf(user);
        synchronized (mine) {
            String id = request.get("id");
            switch (String.valueOf(request.get("action"))) {
                case "ADD":
                    JSONObject content = contents().get(id);
                    if (content == null) {
                        return BackendServer.epg(NO_SUCH_CONTENT);
                    }
                    mine.remove(id);
                    mine.put(id, listEntry(content));
                    break;
                case "DELETE":
                    mine.remove(id);
                    break;
                case "CLEAR":
                    mine.values().removeIf(entry -> ofType(entry, request.get("ct")));
                    break;
                default:
                    throw new IllegalArgumentException("action " + request.get("action"));
            }
        }
        return BackendServer.epg(0);
    }

    /** With id: FavoriteFlg of that title; else ContentFavList of type ft, newest first. */
    Object getFav(BackendServer.Request request) {
        String user = user(request);
        if (user == null) {
            return BackendServer.epg(TOKEN_INVALID);
        }
        LinkedHashMap<String, JSONObject> mine = favouritesOf(user);
        JSONObject reply = BackendServer.epg(0);
        synchronized (mine) {
            if (request.get("id") != null) {
                reply.put("FavoriteFlg", mine.containsKey(request.get("id")) ? 1 : 0);
                return reply;
            }
            JSONArray list = new JSONArray();
            for (JSONObject entry : mine.values()) {
                if (ofType(entry, request.get("ft"))) {
                    list.add(0, entry);
                }
            }
            reply.put("ContentFavList", list);
        }
        return reply;
    }

    // ---- viewing history: api/ViewHistory, api/GetViewHistory, api/ClearViewHistory ----

    private LinkedHashMap<String, Record> historyOf(String user) {
        return histories.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    /**
     * id and bm (seconds) record a title; an episode is recorded under its series (SeriesBookmark,
     * SeriesIndex = its VolID, and the episode in the series' list). A channel on demand's cid and
     * codid aren't kept: the browse data has no such channel.
     */
    Object viewHistory(BackendServer.Request request) throws Exception {
        String user = user(request);
        if (user == null) {
            return BackendServer.epg(TOKEN_INVALID);
        }
        Map<String, JSONObject> contents = contents();
        String id = request.get("id");
        JSONObject content = contents.get(id);
        if (content == null) {
            return BackendServer.epg(NO_SUCH_CONTENT);
        }
        String series = content.getString("Series");
        String key = series != null ? series : content.getString("ContentID");
        JSONObject title = series != null ? contents.get(series) : content;
        if (title == null) {
            return BackendServer.epg(NO_SUCH_CONTENT);
        }
        int bookmark = Integer.parseInt(request.get("bm"));
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
        LinkedHashMap<String, Record> mine = historyOf(user);
        synchronized (mine) {
            Record record = mine.remove(key);
            if (record == null) {
                record = new Record();
                record.content = listEntry(title);
            }
            record.history.put("PlatformName", "1".equals(request.get("pt")) ? "STB" : "Mobile");
            record.history.put("ViewTime", time);
            record.history.put("Bookmark", bookmark);
            if (series != null) {
                record.history.put("SeriesBookmark", bookmark);
                record.history.put("SeriesIndex", content.getIntValue("VolID"));
                JSONObject episode = new JSONObject(true);
                episode.put("ContentID", id);
                episode.put("Bookmark", bookmark);
                episode.put("ViewTime", time);
                record.episodes.remove(id);
                record.episodes.put(id, episode);
            }
            mine.put(key, record);
        }
        return BackendServer.epg(0);
    }

    /**
     * With id: that title's record (Viewhistory, or SeriesViewHistory with its episodes), or an
     * episode's own (Viewhistory); else ContentList of type vt, newest first.
     */
    Object getViewHistory(BackendServer.Request request) {
        String user = user(request);
        if (user == null) {
            return BackendServer.epg(TOKEN_INVALID);
        }
        LinkedHashMap<String, Record> mine = historyOf(user);
        JSONObject reply = BackendServer.epg(0);
        synchronized (mine) {
            String id = request.get("id");
            if (id != null) {
                Record record = mine.get(id);
                if (record != null && !record.episodes.isEmpty()) {
                    JSONObject series = new JSONObject(true);
                    series.putAll(record.history);
                    series.put("ViewHistoryList", new JSONArray(new ArrayList<Object>(record.episodes.values())));
                    reply.put("SeriesViewHistory", series);
                } else if (record != null) {
                    reply.put("Viewhistory", record.history);
                } else {
                    for (Record title : mine.values()) {
                        if (title.episodes.containsKey(id)) {
                            reply.put("Viewhistory", title.episodes.get(id));
                        }
                    }
                }
                return reply;
            }
            JSONArray list = new JSONArray();
            for (Record record : mine.values()) {
                if (ofType(record.content, request.get("vt"))) {
                    JSONObject entry = new JSONObject(true);
                    entry.putAll(record.content);
                    entry.put(record.episodes.isEmpty() ? "Viewhistory" : "SeriesViewhistory", record.history);
                    list.add(0, entry);
                }
            }
            reply.put("ContentList", list);
        }
        return reply;
    }

    /** id removes one title's record; ct removes every record of that type. */
    Object clearViewHistory(BackendServer.Request request) {
        String user = user(request);
        if (user == null) {
            return BackendServer.epg(TOKEN_INVALID);
        }
        LinkedHashMap<String, Record> mine = historyOf(user);
        synchronized (mine) {
            if (request.get("id") != null) {
                mine.remove(request.get("id"));
            } else {
                mine.values().removeIf(record -> ofType(record.content, request.get("ct")));
            }
        }
        return BackendServer.epg(0);
    }

    // ---- AAA UserAccountServices.ashx, Cmd GetUserInfo ----

    /** The XML request's UserToken names the user; the reply holds the account's fields of users.json. */
    Object userInfo(BackendServer.Request request) throws Exception {
        String user = server.userOf(Browse.tag(request.body, "UserToken"));
        JSONObject account = user == null ? null : Login.user(server, user);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>");
        xml.append("<ErrorCode>").append(account == null ? TOKEN_INVALID : 0).append("</ErrorCode>");
        if (account != null) {
            for (String key : new String[] {"UserId", "UserName", "StbNum", "MobilePhone", "HomePhone", "Email", "ZipCode", "Address"}) {
                if (account.getString(key) != null) {
                    xml.append('<').append(key).append('>').append(escape(account.getString(key))).append("</").append(key).append('>');
                }
            }
        }
        return xml.append("</Response>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- web pages ----

    /** A page of data/library/web; the community page lists the browse data's videos as the web home's app links. */
    Object page(String path) throws Exception {
        String name = path.replaceFirst("^web/", "").replaceFirst("\\.html$", "") + ".html";
        String page = server.readData("library/web/" + name);
        if (page.contains("${videos}")) {
            StringBuilder links = new StringBuilder();
            for (JSONObject content : contents().values()) {
                if (content.containsKey("VideoType")) {
                    links.append("<li><a href=\"linglongapp&amp;type=1&amp;value=").append(content.getString("ContentID"))
                            .append("\">").append(escape(content.getString("Name"))).append("</a></li>");
                }
            }
            page = page.replace("${videos}", links);
        }
        return new BackendServer.Reply(200, page.getBytes(StandardCharsets.UTF_8)).header("Content-Type", "text/html; charset=utf-8");
    }
}
