/*
 * Holds a static host-to-IP lookup point for HttpRequest. resolveHost never returns an address, so
 * callers always use the original host name.
 */
package app.server;

import java.util.HashMap;
import java.util.Map;

public class DnsCache {

    public static int ttl = 1800;
    public static Map<String, String> hostCache = new HashMap<>();

    /**
     * 查询host对应的ip地址，目前总是返回null
     */
    public static String resolveHost(String host) {

        synchronized (DnsCache.class) {
            return null;
        }
    }
}
