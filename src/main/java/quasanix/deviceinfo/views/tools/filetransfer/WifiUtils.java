/*
 * Reads the device's Wi-Fi IPv4 address as dotted text, and the Wi-Fi radio state, from the system
 * WifiManager.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Wi-Fi 工具：本机在 Wi-Fi 网络中的 IP 地址和 Wi-Fi 开关状态
 */
public class WifiUtils {

    /**
     * @return 点分十进制的 Wi-Fi IP 地址；没有连接 Wi-Fi（地址为 0）时返回 null
     */
    public static String getWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return null;
        }
        // WifiInfo 的地址是小端序的 int
        int ip = wifiInfo.getIpAddress();
        // The lowest byte holds the first octet, so 0x0501A8C0 becomes 192.168.1.5. Locale.US
        // keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /**
     * @return WifiManager.WIFI_STATE_* 之一
     */
    public static int getWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return WifiManager.WIFI_STATE_UNKNOWN;
        }
        // The state is returned as given, so callers compare it against the WifiManager constants.
        return wifiManager.getWifiState();
    }
}
