package com.obradex.talkingpen.wifi;

import android.net.wifi.ScanResult;

/**
 * Wi-Fi helpers.
 */
public class Wifi {

    /**
     * Security of a scanned network.
     */
    public static class ConfigSec {

        /**
         * From ScanResult.capabilities: "PSK" (WPA/WPA2/WPA3 personal), "EAP" (enterprise),
         * "WEP", or "OPEN" when no password is needed. Never null.
         */
        public static String getScanResultSecurity(ScanResult scanResult) {
            String caps = scanResult != null ? scanResult.capabilities : null;
            if (caps == null) {
                return "OPEN";
            }
            // SAE is matched too, since a WPA3-only string may not contain "PSK". Because PSK is
            // checked first, a string naming both PSK and EAP reads as PSK.
            if (caps.contains("PSK") || caps.contains("SAE")) {
                return "PSK";
            }
            if (caps.contains("EAP")) {
                return "EAP";
            }
            if (caps.contains("WEP")) {
                return "WEP";
            }
            // Anything with none of the markers, e.g. just "[ESS]", counts as open.
            return "OPEN";
        }
    }
}
