/*
 * Reports facts about this device for the discovery code: a local IP address, a display name and
 * the Wi-Fi SSID. getLocalAddress chooses an interface by the active network type and reads it
 * through getAddressOnInterface. getDeviceName tries the Bluetooth adapter name, then the build
 * fingerprint, then the four alias tables through findAlias, and last the host name of
 * getLocalAddress. The alias tables are static, filled once in the static block and only read
 * afterwards.
 */
package com.seltatro.rtvservice.syntrol.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.seltatro.logger.Logger;
import com.seltatro.rtvservice.syntrol.SyntrolService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceUtils {
    /**
     * Insertion order matters: findAlias returns the first key found as a substring, so a longer
     * key must come before any key it starts with, as "mitv2" comes before "mitv".
     */
    private final static Map<String, String> modelNames = new LinkedHashMap<>();
    private final static Map<String, String> productNames = new LinkedHashMap<>();
    private final static Map<String, String> boardNames = new LinkedHashMap<>();
    private final static Map<String, String> manufacturerNames = new LinkedHashMap<>();

    static {
        // Keys are lowercase because findAlias lowercases the build string before matching, so an
        // uppercase key would never match.
        modelNames.put("kbe", "开博尔");
        modelNames.put("vidaa", "VIDAA");
        modelNames.put("sm", "三星");
        modelNames.put("mibox_mini", "小米小盒子");
        modelNames.put("mibox", "小米盒子");
        modelNames.put("mitv2", "小米电视2");
        modelNames.put("mitv", "小米电视");

        modelNames.put("magicbox", "天猫魔盒");
        modelNames.put("yk", "优酷盒子");

        productNames.put("vidaa", "VIDAA");
        productNames.put("magicbox", "天猫魔盒");
        boardNames.put("hisense", "海信");
        boardNames.put("xiaomi", "小米");
        boardNames.put("mbx", "天猫魔盒");
        manufacturerNames.put("hisense", "海信");
        manufacturerNames.put("xiaomi", "小米");
        manufacturerNames.put("samsung", "三星");
        manufacturerNames.put("tmall", "天猫");
    }

    /**
     * Returns the first address that is neither loopback nor link-local on any interface whose
     * name contains interfaceName, e.g. "wlan" matches "wlan0". IPv4 and IPv6 are not told apart. Returns
     * null on no match or on error.
     */
    public static InetAddress getAddressOnInterface(String interfaceName) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.getName().contains(interfaceName)) {
                    for (InetAddress addr : Collections.list(networkInterface.getInetAddresses())) {
                        // Loopback and link-local addresses (127.x, ::1, 169.254.x, fe80::) are
                        // skipped, so the address returned belongs to the wider network rather
                        // than to the interface alone.
                        if (addr.isLoopbackAddress())
                            continue;
                        if (addr.isLinkLocalAddress())
                            continue;
                        return addr;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("get address error ", e);
        }
        return null;
    }

    /**
     * Picks the address by the active network type. Wi-Fi looks on wlan interfaces first and falls
     * back to the address WifiManager reports; Ethernet looks only on eth interfaces and returns
     * null if none has one. With no connectivity service, no active network or another network
     * type, it returns InetAddress.getLocalHost(). Any exception is logged and gives null.
     */
    public static InetAddress getLocalAddress(Context context) {
        InetAddress result = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = getAddressOnInterface("wlan");
                        if (result != null) {
                            return result;
                        }
                        WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiinfo = wifiService.getConnectionInfo();
                        int ip = wifiinfo.getIpAddress();
                        byte[] buf = new byte[4];
                        buf[0] = (byte) (ip & 0xFF);
                        buf[1] = (byte) ((ip >> 8) & 0xFF);
                        buf[2] = (byte) ((ip >> 16) & 0xFF);
                        buf[3] = (byte) ((ip >> 24) & 0xFF);
                        return InetAddress.getByAddress(buf);
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        result = getAddressOnInterface("eth");
                        return result;
                    }
                }
            }
            result = InetAddress.getLocalHost();
        } catch (Exception e) {
            Logger.e("get local address error", e);
            result = null;
        }
        return result;
    }

    /**
     * Lowercases str and returns the value of the first key, in the map's insertion order, that
     * str contains. For example, a model "SM-T800" becomes "sm-t800", which contains "sm". A null
     * str or no match gives null.
     */
    private static String findAlias(String str, Map<String, String> map) {
        if (str != null) {
            str = str.toLowerCase();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (str.contains(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public static String getDeviceName(Context context) {
        String name = null;
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            name = BluetoothAdapter.getDefaultAdapter().getName();
        }
        // The do-while(false) runs once, and break skips straight to the alias lookups. The
        // fingerprint checks run only when the Bluetooth name is null, and a match returns a fixed
        // name at once.
        do {
            if (name != null) {
                break;
            }
            final String fingerPrint = Build.FINGERPRINT;
            if (fingerPrint == null) {
                break;
            }
            final String f = fingerPrint.toLowerCase();
            if (f.contains("hisense")) {
                if (f.contains("vidaa_tv")) {
                    return "海信 VIDAA电视";
                }
            } else if (f.contains("xiaomi") && f.contains("hm")) {
                return "红米手机";
            }
        } while (false);

        // Alias tables are tried in the order model, product, board, manufacturer, and the first
        // hit is kept.
        if (name == null) {
            name = findAlias(Build.MODEL, modelNames);
        }
        if (name == null) {
            name = findAlias(Build.PRODUCT, productNames);
        }
        if (name == null) {
            name = findAlias(Build.BOARD, boardNames);
        }
        if (name == null) {
            name = findAlias(Build.MANUFACTURER, manufacturerNames);
        }

        try {
            // The address lookup always runs, but its host name, or its text form if that is null,
            // is used only when every earlier source gave nothing. A failure is logged and the
            // name is left as it was.
            InetAddress address = getLocalAddress(SyntrolService.getInstance().getApplicationContext());
            if (address != null && name == null) {
                name = address.getHostName();
                if (name == null) {
                    name = address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.e("IPUtils", "can not get ip address", e);
        }

        // The method never returns null; "Unknown" is the final default.
        if (name == null) {
            name = "Unknown";
        }
        return name;
    }

    /**
     * Returns whatever WifiInfo reports as the SSID, and the fixed default text only when
     * getConnectionInfo returns null.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = "未知";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }
}
