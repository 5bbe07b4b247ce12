/*
 * Collects network facts for the device: connection type from ConnectivityManager or from a
 * content provider, local IP and MAC addresses from network interfaces or shell commands, and a
 * rough latency probe against a URL. measureSpeed chains several helpers. getDomain pulls the
 * dotted host name out of the URL, resolveIp times a DNS lookup, getHost and getPort pick the
 * socket target, and buildHttpRequest supplies the GET sent before waiting for the first reply
 * bytes. NetworkType is the shared result of the type queries, and each query maps platform states
 * onto it in its own way. No state is kept between calls apart from the compiled ipPattern.
 */
package app.device;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络状态
 */
public class NetworkUtils {

    public static final Pattern ipPattern =
            Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");

    /**
     * 网络速度测试： 参数是URL地址
     */
    public static SpeedResult measureSpeed(String url) {

        // A null url gives null. Otherwise a result object is always returned, and any timing
        // whose step was never reached stays 0.
        if (url == null) {
            Log.d("itvapp", "url == null");
            return null;
        }
        SpeedResult entity = new SpeedResult();
        long now = System.currentTimeMillis();
        String domain = getDomain(url);
        Log.d("itvapp", "domain = " + domain);
        String ip = resolveIp(domain);
        if (ip != null) {
            Log.d("itvapp", "ip = " + ip);
        } else {
            Log.d("itvapp", "ip == null");
        }
        // dnsTime covers both getDomain and resolveIp and is recorded even when resolution fails.
        // The resolved address is only logged; the socket below connects by host name through
        // getHost.
        long dnsTime = System.currentTimeMillis() - now;
        entity.setDnsTime(dnsTime);

        int port = 80;
        Socket sock = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The mark is taken again here, so connectTime covers port lookup, the socket connect
            // and writing plus flushing the request.
            now = System.currentTimeMillis();
            port = getPort(url, port);
            sock = new Socket(getHost(url), port);
            // A server that accepts but never answers ends the read below after 10 seconds.
            sock.setSoTimeout(10 * 1000);
            out = sock.getOutputStream();
            in = sock.getInputStream();
            out.write(buildHttpRequest(url));
            out.flush();

            long connTime = System.currentTimeMillis() - now;
            entity.setConnectTime(connTime);

            byte[] b = new byte[64];
            int len = 0;
            Log.d("cn.drarito.net.speed.moon", "downloading ... start..........");
            // Only the first successful read counts, after which the loop breaks and the rest of
            // the response is left unread. firstByteTime uses the same start mark as connectTime,
            // so it includes the connect. For example, a 40 ms connect and a reply at 120 ms give
            // connectTime 40 and firstByteTime 120. A read that returns -1 or times out leaves
            // firstByteTime at 0.
            while ((len = in.read(b)) > 0) {
                long firstByteDelay = System.currentTimeMillis() - now;
                entity.setFirstByteTime(firstByteDelay);
                break;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("itvapp", "Exception = " + ex.getMessage());
        } finally {
            // Closing errors are only printed. The socket is closed before its streams.
            try {
                if (sock != null) {
                    sock.close();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex1) {
                ex1.printStackTrace();
            }
        }
        return entity;
    }


    /**
     * OFFLINEMULTI comes only from getNetworkTypeWithOffline, MOBILE only from
     * getDetailedNetworkType, and UNKNOWN only from getNetworkStatus.
     */
    public enum NetworkType {
        OFFLINEMULTI, LINECONNECTED, WIFICONNECTED, DISCONNECTED, MOBILE, UNKNOWN
    }

    /**
     * 获取网络状态
     */
    public static NetworkType getNetworkStatus(Context context) {
        // Only the first row's netType is used: 1 gives LINECONNECTED, 0 gives WIFICONNECTED and
        // -1 gives DISCONNECTED. Any other value, an empty or null cursor, or an exception all
        // give UNKNOWN. The cursor is closed in finally on every path.
        Uri uri_query_net_status = Uri.parse("content://cn.drarito.localinterface.interfaceprovider/cn.drarito.net_status");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri_query_net_status, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int nettype = cursor.getInt(cursor.getColumnIndex("netType"));
                if (nettype == 1) {
                    return NetworkType.LINECONNECTED;
                } else if (nettype == 0) {
                    return NetworkType.WIFICONNECTED;
                } else if (nettype == -1) {
                    return NetworkType.DISCONNECTED;
                }
                return NetworkType.UNKNOWN;
            } else {
                return NetworkType.UNKNOWN;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return NetworkType.UNKNOWN;
    }

    /**
     * @param url e,g www.cctv.com
     * @return www.cctv.com
     */
    public static String getDomain(String url) {
        if (url == null || url.trim().equals("")) return null;
        String rexp = "(?<=//|)(([\\w-])+\\.)+[\\w-]+";
        java.util.regex.Pattern pattern;
        java.util.regex.Matcher matcher;
        pattern = java.util.regex.Pattern.compile(rexp);
        matcher = pattern.matcher(url);
        String domain = "";
        if (matcher.find()) {
            domain = matcher.group();
        }
        if (domain == "" || domain.length() == 0)
            return null;

        return domain;
    }

    /**
     * 获取以太网MAC地址
     */
    public static String getEthMacAddress() throws Exception {
        // Only the first output line is used, with its colons removed, so "00:11:22:33:44:55"
        // becomes "001122334455". No output gives null, and exec failures propagate to the caller.
        Process p = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address ");
        InputStreamReader ir = new InputStreamReader(p.getInputStream());
        LineNumberReader input = new LineNumberReader(ir);
        String line = "";
        while (line != null) {
            line = input.readLine();
            if (line != null) {
                line.trim();
                StringBuffer sb = new StringBuffer();
                String[] ss = line.split(":");
                for (String s : ss) {
                    sb.append(s);
                }
                return sb.toString();
            }
        }
        return null;

    }

    /**
     * @param url e,g www.cctv.com
     * @return e,g www.cctv.com
     */
    public static String getHost(String url) {
        // Derived from getDomain, so a null domain gives null. Anything from the first colon
        // onward is cut off.
        String domain = getDomain(url);
        if (domain == null) return null;
        int index = domain.indexOf(":");
        if (index >= 0)
            return domain.substring(0, index);
        return domain;
    }

    /**获取端口号
     */
    public static int getPort(String url, int defaultPort) {
        // Falls back to defaultPort when there is no domain or no colon. Otherwise it parses the
        // text starting at the colon, and any parse failure also yields defaultPort.
        String domain = getDomain(url);
        if (domain == null) return defaultPort;
        int index = domain.indexOf(":");
        String temp = "";
        if (index >= 0)
            temp = domain.substring(index);
        else
            return defaultPort;

        if (temp == null || temp.trim().length() == 0)
            return defaultPort;

        int ret = defaultPort;
        try {
            ret = Integer.parseInt(temp.trim());
        } catch (Exception e) {
            return defaultPort;
        }

        return ret;

    }

    /**
     * @param url e,g http://www.cctv.com
     */
    public static byte[] buildHttpRequest(String url) {
        // Each header line ends with "\n", and an empty line closes the block. The request target
        // is the URL exactly as passed. Host comes from getHost and Referer from getDomain. The
        // text is encoded as ISO-8859-1, and null is returned only if that encoding throws.
        StringBuffer header = new StringBuffer();
        header.append("GET").append(" ").append(url).append(" HTTP/1.1").append("\n");
        header.append("Host:").append(" ").append(getHost(url)).append("\n");
        header.append("Accept:").append(" ").append("*/*").append("\n");
        header.append("Pragma:").append(" ").append("no-cache").append("\n");
        header.append("Cache-Control:").append(" ").append("no-cache").append("\n");
        header.append("Referer:").append(" ").append(getDomain(url)).append("\n");
        header.append("User-Agent:").append(" ").append("Mozilla/4.04[en](Win95;I;Nav) Android Net Speed").append("\n\n");
        try {
            return header.toString().getBytes("ISO-8859-1");
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 获取当前设备的IP
     */
    public static String getLocalIp() {
        // Scans every address of every interface. When an address's text contains "eth0", as a
        // scoped IPv6 address's text does, the address that follows it is examined instead. A
        // non-loopback match on ipPattern is returned at once for eth0. For wlan0 it is only
        // stored and the scan continues, so a wired address wins and otherwise the last wireless
        // match is kept. On an exception, whatever was stored so far is returned.
        String ip = null;
        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = (NetworkInterface) en.nextElement();
                Enumeration inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip2 = (InetAddress) inet.nextElement();

                    if (ip2.getHostAddress().contains("eth0") && inet.hasMoreElements()) {
                        ip2 = (InetAddress) inet.nextElement();
                        if (!ip2.isLoopbackAddress()) {
                            String hostAddress = ip2.getHostAddress();
                            Matcher matcher = ipPattern.matcher(hostAddress);
                            if (matcher.find()) {
                                return hostAddress;
                            }
                        }
                    } else if (ip2.getHostAddress().contains("wlan0") && inet.hasMoreElements()) {
                        ip2 = (InetAddress) inet.nextElement();
                        if (!ip2.isLoopbackAddress()) {
                            String hostAddress = ip2.getHostAddress();
                            Matcher matcher = ipPattern.matcher(hostAddress);
                            if (matcher.find()) {
                                ip = hostAddress;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        return ip;
    }

    /**
     * 获取host的ip地址 <p/> host : www.cctv.com
     */
    public static String resolveIp(String host) {

        // The input is passed through getDomain again, so either a host or a full URL works. The
        // first address's text is returned, and null on any exception.
        InetAddress address;
        try {
            address = InetAddress.getByName(getDomain(host));
            String ip = address.getHostAddress();
            return ip;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取本机Wifi的mac地址<p> linux 查看是有权限
     */
    public static String getWifiMac() {
        String mac = null;
        Process pro = null;
        InputStreamReader ir = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Every line containing "HWaddr" is read, and the last of them wins.
            // The value is the text after "HWaddr" minus the line's last character, trimmed. Null
            // when no line has it or on IOException; other runtime exceptions propagate.
            pro = runtime.exec("busybox ifconfig");
            ir = new InputStreamReader(pro.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            String line;
            while ((line = input.readLine()) != null) {
                final String flag = "HWaddr";
                // 跳过不含 HWaddr 的行
                if (!line.contains(flag)) {
                    continue;
                }
                // For a line ending "HWaddr 00:11:22:33:44:55 ", the substring drops the final
                // character and trim leaves "00:11:22:33:44:55".
                mac = line.substring(line.indexOf(flag) + flag.length(), line.length() - 1);
                mac = mac.trim();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mac;

    }

    /**
     * Ethernet is checked before Wi-Fi. If either is connected, isOfflinePlay replaces the
     * specific type with OFFLINEMULTI. When neither is connected, the result is DISCONNECTED.
     */
    public static NetworkType getNetworkTypeWithOffline(Context context, boolean isOfflinePlay) {
        ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo IEEE8023 = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo WIFI = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (IEEE8023 != null && IEEE8023.isConnected()) {
            if (isOfflinePlay) {
                return NetworkType.OFFLINEMULTI;
            }
            return NetworkType.LINECONNECTED;
        } else if (WIFI != null && WIFI.isConnected()) {
            if (isOfflinePlay) {
                return NetworkType.OFFLINEMULTI;
            }
            return NetworkType.WIFICONNECTED;
        }
        return NetworkType.DISCONNECTED;
    }

    /**
     * Only the active network's type is checked, not whether it is connected. Any type other than
     * Ethernet or Wi-Fi, mobile included, is reported as DISCONNECTED, and isNetworkAvailable
     * inherits that mapping.
     */
    public static NetworkType getActiveNetworkType(Context context) {
        ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cwjManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (ConnectivityManager.TYPE_ETHERNET == activeNetInfo.getType()) {
                return NetworkType.LINECONNECTED;
            } else if (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
                return NetworkType.WIFICONNECTED;
            }

            return NetworkType.DISCONNECTED;
        }
        return NetworkType.DISCONNECTED;
    }

    /**
     * Same mapping as getActiveNetworkType, except a mobile active network yields MOBILE instead
     * of DISCONNECTED.
     */
    public static NetworkType getDetailedNetworkType(Context context) {
        ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cwjManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (ConnectivityManager.TYPE_ETHERNET == activeNetInfo.getType()) {
                return NetworkType.LINECONNECTED;
            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            } else if (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
                return NetworkType.WIFICONNECTED;
            }
            return NetworkType.DISCONNECTED;
        }
        return NetworkType.DISCONNECTED;
    }

    /**
     * wifi信号强度
     */
    public static int getWifiSignalLevel(Context context) {
        // With 5 levels, calculateSignalLevel returns a value from 0 to 4.
        int numbers = 5;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numbers);
    }

    //mobil state
    public static boolean isMobileConnected(Context context) {
        // Only the CONNECTED state counts. A missing mobile NetworkInfo or any other exception is
        // caught and gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 是否有网络
     */
    public static boolean isNetworkAvailable(Context context) {
        return (getActiveNetworkType(context) != NetworkType.DISCONNECTED);
    }

    /**
     * active network
     */
    public static boolean isActiveNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        // Unlike getActiveNetworkType, this also requires the active network to report
        // isConnected.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        return false;

    }

    /**
     * wifi connected
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo == null) return false;
            NetworkInfo.State wifiState = wifiNetworkInfo.getState();
            if (wifiState != null) {
                // CONNECTING counts as connected here, so this can be true before traffic is
                // possible.
                if (wifiState == NetworkInfo.State.CONNECTED ||
                        wifiState == NetworkInfo.State.CONNECTING) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isLineConnected(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Uses the same CONNECTED-or-CONNECTING rule as isWifiConnected, applied to the
            // Ethernet NetworkInfo. A missing entry or an exception gives false.
            if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) == null)
                return false;
            android.net.NetworkInfo.State ethernetState = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).getState();
            if (ethernetState != null) {
                if (ethernetState == NetworkInfo.State.CONNECTED ||
                        ethernetState == NetworkInfo.State.CONNECTING) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
