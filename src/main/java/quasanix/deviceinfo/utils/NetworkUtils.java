/*
 * Collects network and radio details for display. getMac scans the network interfaces for the one
 * named wlan0 and formats its hardware address as colon-separated hex. getNetworkType fills a
 * string map in stages: connection status, then transport or mobile subtype, then IP and Wi-Fi
 * details for a connected network, then the wlan0 MAC, and last the Bluetooth state and address.
 * Keys are added only when their case applies, so readers of the map must handle absent keys.
 */
package quasanix.deviceinfo.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class NetworkUtils {

    public static String getMac() {
        // Returned unchanged when no interface is named wlan0 or the enumeration throws, so
        // callers get an empty string rather than null.
        String mac = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                byte[] macBytes = nif.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, are skipped before any
                // formatting.
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }
                StringBuilder res = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon; bytes 0x0A and 0xFF
                    // give "0A:FF:", and the trailing colon is then trimmed to "0A:FF".
                    res.append(String.format("%02X:",b));
                }
                if (res.length() > 0) {
                    res.deleteCharAt(res.length() - 1);
                }
                String macAddress = res.toString();
                String interfaceName = nif.getName();
                // Other interfaces are formatted and then discarded; only wlan0, matched ignoring
                // case, ends the search.
                if (interfaceName.equalsIgnoreCase("wlan0")) {
                    return macAddress;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mac;
    }


    /**
     * SocketException propagates from the interface enumeration used for the mobile IP lookup; the
     * other lookups report N/A or status strings instead of throwing.
     */
    public static HashMap<String, String> getNetworkType(Context context) throws SocketException {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        HashMap<String, String> networkTypeMap = new HashMap<>();

        // Null when there is no active network; both the status and type branches below treat that
        // as disconnected with type N/A.
        NetworkInfo info        = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            networkTypeMap.put("network status", "disconnected");
        } else if (info != null) {
            if (info.isAvailable()) {
                networkTypeMap.put("network status", "connected");
            } else {
                networkTypeMap.put("network status", "disconnected");
            }
        }

        // Type is decided in order: no network gives N/A, Wi-Fi gives WIFI, mobile is refined by
        // subtype, and any other transport leaves the key absent.
        if (info == null) {
            networkTypeMap.put("network type", "N/A");
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkTypeMap.put("network type", "WIFI");
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

            int networkType = info.getSubtype();

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // LTE is reported only when not roaming; a roaming LTE connection matches no branch
            // and leaves the network type key unset.
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming()){
                networkTypeMap.put("network type", "LTE");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_1xRTT){
                networkTypeMap.put("network type", "1xRTT");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_CDMA){
                networkTypeMap.put("network type", "CDMA");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_EDGE){
                networkTypeMap.put("network type", "EDGE");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_EHRPD){
                networkTypeMap.put("network type", "EHRPD");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_EVDO_0){
                networkTypeMap.put("network type", "EVDO_0");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_EVDO_A){
                networkTypeMap.put("network type", "EVDO_A");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_EVDO_B){
                networkTypeMap.put("network type", "EVDO_B");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_GPRS){
                networkTypeMap.put("network type", "GPRS");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_GSM){
                networkTypeMap.put("network type", "GSM");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_HSDPA){
                networkTypeMap.put("network type", "HSDPA");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_HSPA){
                networkTypeMap.put("network type", "HSPA");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_HSPAP){
                networkTypeMap.put("network type", "HSPAP");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_HSUPA){
                networkTypeMap.put("network type", "HSUPA");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_IDEN){
                networkTypeMap.put("network type", "IDEN");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_IWLAN){
                networkTypeMap.put("network type", "IWLAN");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA){
                networkTypeMap.put("network type", "TD_SCDMA");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_UMTS){
                networkTypeMap.put("network type", "UMTS");
            }else if(networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN){
                networkTypeMap.put("network type", "UNKNOWN");
            }

        }


        // IP and link details are gathered only for a connected network; one that is available but
        // not connected keeps just status and type.
        if (info != null && info.isConnected()) {
            @SuppressWarnings("unused")
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Walks every interface and address and keeps the last non-loopback IPv4 address
                // found. Later matches overwrite earlier ones, so with several interfaces the
                // result depends on enumeration order.
                Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration.nextElement();

                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                networkTypeMap.put("ip addr", inetAddress.getHostAddress());
                            }
                        }
                    }
                }

                // Wi-Fi fields do not apply to a mobile link, so they are filled with N/A.
                networkTypeMap.put("mac"       , "N/A");
                networkTypeMap.put("ssid"      , "N/A");
                networkTypeMap.put("link speed", "N/A");
                networkTypeMap.put("wifi freq" , "N/A");

            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo    wifiInfo    = wifiManager.getConnectionInfo();

                // WifiInfo gives the address as an int with the first octet in the low byte, so it
                // is converted to dotted text before storing.
                networkTypeMap.put("ip addr"   , intIP2StringIP(wifiInfo.getIpAddress()));
                networkTypeMap.put("ssid"      , wifiInfo.getSSID());
                // Link speed and frequency are stored as bare numbers; WifiInfo reports them in
                // Mbps and MHz.
                networkTypeMap.put("link speed", wifiInfo.getLinkSpeed()+"");
                networkTypeMap.put("wifi freq" , wifiInfo.getFrequency()+"");
                networkTypeMap.put("mac"       , wifiInfo.getMacAddress());
            }
        }

        // Runs for every outcome above and replaces any mac entry already set, so a returned map
        // always holds the wlan0 address from getMac, possibly an empty string.
        networkTypeMap.put("mac"       , getMac());

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A device without a Bluetooth adapter gets only status "none" and no bluetooth mac key.
        if(bluetoothAdapter == null ) {
            networkTypeMap.put("bluetooth status", "none");
        } else {
            String address = "";
            try {
                // Failures reading the setting are swallowed and leave address as the empty
                // string, which is then reported as N/A.
                address = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
            } catch (Exception e) {
            }

            if( StringUtils.isEmpty(address) ) {
                networkTypeMap.put("bluetooth mac", "N/A");
            }  else  {
                networkTypeMap.put("bluetooth mac", address);
            }

            if (bluetoothAdapter.isEnabled()) {
                networkTypeMap.put("bluetooth status", "enabled");
            } else {
                networkTypeMap.put("bluetooth status", "close");
            }
        }

        return networkTypeMap;
    }

    public static String intIP2StringIP(int ip) {
        // Each octet is taken from the low byte upward and masked with 0xFF, which also strips
        // sign bits left by the arithmetic shift. For 0x0101A8C0, the bytes are C0, A8, 01, 01,
        // giving 192.168.1.1.
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }
}
