package com.alverio.qicoDirect.utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Names the Wi-Fi network the phone is on, for the main screen's banner.
 */
public class NetworkUtility {

    /**
     * The same text TaskViewModel shows before the first update.
     */
    private static final String NOT_CONNECTED = "Not Connected";

    /**
     * Returns the SSID of wifiInfo without its quotes, or "Not Connected" when there is no
     * connected network (or its SSID is hidden). A null wifiInfo reads the current connection.
     */
    public static String loadNetworkName(Context context, WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                return NOT_CONNECTED;
            }
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (wifiInfo == null || wifiInfo.getNetworkId() == -1) {
            return NOT_CONNECTED;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return NOT_CONNECTED;
        }
        // A UTF-8 SSID comes in double quotes, a hexadecimal one without.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
