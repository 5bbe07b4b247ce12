package app.launcher.data;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import app.device.NetworkUtils;
import app.itv.core.ItvFramework;

/**
 * Device helpers of the phone: its description for the user agent, its model, its type and LAN
 * address, and the screen measures that the player's views scale by.
 */
public class DeviceInfo2 {
    /** The phone's device type, as the login and EPG requests send it (1 is a set-top box). */
    public static final String DEVICE_TYPE_PHONE = "2";

    public static String getDeviceDescriptor() {
        return ItvFramework.getDeviceDescription();
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getDeviceType() {
        return DEVICE_TYPE_PHONE;
    }

    /** The phone's address on the Wi-Fi network, which the box reaches it by. */
    public static String getIpAddress() {
        WifiManager wifi = (WifiManager) ItvFramework.getAppContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        return dhcp != null && dhcp.ipAddress != 0 ? Formatter.formatIpAddress(dhcp.ipAddress) : NetworkUtils.getLocalIp();
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static float screenDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    public static float getScale(Activity activity) {
        return activity.getResources().getDisplayMetrics().scaledDensity;
    }
}
