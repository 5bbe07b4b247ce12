package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The stand-in's log-in services: the login centre's node list, the user centre's server list,
 * the AAA's authentication and the EPG's config and error texts.
 */
public class Login {
    /** AAA error codes, as the data's error texts name them */
    public static final int NO_SUCH_USER = 2039;
    public static final int WRONG_PASSWORD = 2014;

    static void register(BackendServer server) {
        server.on("GetDomain.ashx", request -> nodes(server, request));
        server.on("HUserCenterController.ashx", request -> userCenter(server, request));
        server.on("HAuthenticate.ashx", request -> authenticate(server, request));
        server.on("api/Config", request -> {
            JSONObject reply = BackendServer.epg(0);
            reply.put("LoginResp", server.data("config.json"));
            return reply;
        });
        server.on("api/Globalization", request -> {
            JSONObject reply = BackendServer.epg(0);
            reply.putAll(server.data("globalization.json"));
            return reply;
        });
    }

    /** The account of a user in users.json, or null. */
    public static JSONObject user(BackendServer server, String userId) throws Exception {
        for (Object o : server.dataArray("users.json")) {
            JSONObject user = (JSONObject) o;
            if (user.getString("UserId").equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /** token = 3DES("random$ip$name$deviceType$00$CTC"): a named lookup needs a known user. */
    static Object nodes(BackendServer server, BackendServer.Request request) throws Exception {
        String data = server.decrypt(request.get("token"));
        String name = data == null ? null : data.split("\\$")[2];
        boolean anonymous = "GetAAAServerByAnonymous".equals(request.get("Action"));
        if (!anonymous && user(server, name) == null) {
            return BackendServer.aaa(NO_SUCH_USER);
        }
        JSONObject reply = BackendServer.aaa(0);
        reply.put("DomainList", server.dataArray("nodes.json"));
        return reply;
    }

    static Object userCenter(BackendServer server, BackendServer.Request request) {
        JSONObject reply = BackendServer.aaa(0);
        JSONObject servers = new JSONObject(true);
        for (String key : new String[] {"AAADomain", "EpgDomain", "AdmDomain", "AppStoreDomain", "NewAppStoreDomain",
                "LogReportDomain", "NewLogReportDomain", "SelfDomain", "RegisterUrl", "LauncherUrl"}) {
            servers.put(key, server.host());
        }
        servers.put("UpdateUrl", "http://" + server.host() + "/" + Updates.CHECK);
        servers.put("NtpDomain", "127.0.0.1");
        servers.put("NTPDomainBackup", "127.0.0.1");
        servers.put("NodeLogo", "");
        reply.put("ServerList", servers);
        JSONObject para = new JSONObject(true);
        para.put("Timezone", "+08:00");
        para.put("TimezoneId", "Asia/Shanghai");
        para.put("NodeId", "1");
        para.put("TimeSpan", String.valueOf(System.currentTimeMillis() / 1000));
        reply.put("ParaList", para);
        // The phone is bound to no account: the user types one in.
        JSONObject account = new JSONObject(true);
        account.put("OpenMobileRemoteControl", "1");
        account.put("UserLevel", "1");
        account.put("UserType", "1");
        account.put("CityId", "1");
        account.put("OpenBufferReport", "false");
        account.put("Pwd", "");
        account.put("UserId", "");
        reply.put("UserAccount", account);
        reply.put("ClientIp", "127.0.0.1");
        reply.put("CheckKey", "ck1");
        return reply;
    }

    static Object authenticate(BackendServer server, BackendServer.Request request) throws Exception {
        if ("Logout".equals(request.get("Action"))) {
            server.sessions.remove(request.get("UserToken"));
            return BackendServer.aaa(0);
        }
        JSONObject user = user(server, request.get("UserID"));
        if (user == null) {
            return BackendServer.aaa(NO_SUCH_USER);
        }
        if (!Browse.password(server, user).equals(server.decrypt(request.get("Pwd")))) {
            return BackendServer.aaa(WRONG_PASSWORD);
        }
        JSONObject reply = BackendServer.aaa(0);
        reply.put("UserToken", server.newToken(user.getString("UserId")));
        reply.put("TokenExpiredSeconds", 86400);
        return reply;
    }
}
