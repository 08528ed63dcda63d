/*
 * Static helpers that ask ConnectivityManager and WifiManager about the current connection, mostly
 * through the context from MApplication.me(). They also filter lists of scan results. Several
 * checks treat a BSSID that starts with the fixed prefix "00:22:6c" as a separate class of access
 * point. isCurrentWifiDisconnected, isWiimuWifi, pickoutSpecialWifis and pickoutWifis each decide
 * on that prefix. SSIDs are compared after quote stripping with WifiConnector.makeSSIDNoneQuoted,
 * so "\"Pen\"" and Pen are treated as equal. The helpers share no state between calls; each one
 * reads the system services again when it runs.
 */
package com.obradex.talkingpen.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.obradex.talkingpen.app.MApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiResultsUtil {

    /**
     * Reads the connection info from the application's WifiManager. isWiimuWifi and isXZXWifi both
     * get their WifiInfo through this method.
     */
    public static WifiInfo getCurrentWifiInfo() {
        WifiManager wifiManager = (WifiManager) MApplication.me().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        return wifiManager.getConnectionInfo();
    }

    /**
     * Returns true for a missing service or missing info. It returns false while Wi-Fi is
     * connected or connecting.
     */
    public static boolean isCurrentWifiDisconnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MApplication.me()
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        } else {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null) {
                return true;
            } else if (networkInfo.isConnectedOrConnecting()) {
                return false;
            } else {
                WifiManager wifiManager = (WifiManager) MApplication.me().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return true;
                } else {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo == null) {
                        return true;
                    } else {
                        String bssid = wifiInfo.getBSSID();
                        // Reached only when Wi-Fi is neither connected nor connecting. A leftover
                        // BSSID with the prefix, such as 00:22:6c:aa:bb:cc, returns false; a null
                        // or any other BSSID returns true.
                        return bssid == null || !bssid.startsWith("00:22:6c");
                    }
                }
            }
        }
    }

    /**
     * Returns the BSSID of the current connection, or null when the service or info is missing.
     */
    public static String getWifiMac(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            } else {
                String bssid = null;

                // An exception from getBSSID is printed and leaves bssid null, so the method then
                // returns null.
                try {
                    bssid = wifiInfo.getBSSID();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Empty BSSIDs and those holding a run of zero groups, such as 00:00:00:00:00:00,
                // are reported as null.
                return !TextUtils.isEmpty(bssid) && !bssid.contains("0:0:0:0") && !bssid.contains("00:00:00:00") ? bssid : null;
            }
        }
    }

    /**
     * Returns "" rather than null when nothing can be read. Otherwise it returns the SSID with
     * quotes as the platform reports it.
     */
    public static String currentWifiSSID() {
        WifiManager wifiManager = (WifiManager) MApplication.me().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo == null ? "" : wifiInfo.getSSID();
        }
    }

    /**
     * Returns the SSID only for the lower band. WifiInfo.getFrequency exists from Lollipop, so
     * older devices always get the SSID back.
     */
    public static String current2GWifiSSID() {
        WifiManager wifiManager = (WifiManager) MApplication.me().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            } else {
                // The value is in MHz, so 2437 passes and the SSID is returned, while 5180 is at
                // least 3000 and gives null.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wifiInfo.getFrequency() >= 3000 ? null : wifiInfo.getSSID();
            }
        }
    }

    /**
     * Only the active network is checked. If another network is active while Wi-Fi is also
     * connected, the result is false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // Only the active network is checked, so Wi-Fi that is connected but not active counts
            // as false.
            if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the current BSSID starts with the prefix; a null info or null BSSID
     * gives false. Being a synchronized static method, it locks the class, so it never runs at the
     * same time as isXZXWifi.
     */
    public synchronized static boolean isWiimuWifi() {
        WifiInfo wifiInfo = getCurrentWifiInfo();
        if (wifiInfo != null) {
            String SSID = WifiConnector.makeSSIDNoneQuoted(wifiInfo.getSSID());
            String BSSID = wifiInfo.getBSSID();
            if (BSSID != null) {
                return BSSID.startsWith("00:22:6c");
            }
        }

        return false;
    }

    /**
     * A substring test, so it matches whether or not the reported SSID carries quotes.
     */
    public synchronized static boolean isXZXWifi() {
        WifiInfo wifiInfo = getCurrentWifiInfo();
        if (wifiInfo != null) {
            String SSID = wifiInfo.getSSID();
            if (SSID != null) {
                return SSID.contains("DOSS VILLO PLUS");
            }
        }

        return false;
    }

    /**
     * Keeps, in scan order, only results whose BSSID has the prefix and whose SSID is non-empty,
     * minus any excluded SSIDs. A null list gives a new empty list.
     */
    public static List<ScanResult> pickoutSpecialWifis(List<ScanResult> wifiResultList, String[] excludeSSIDS) {
        List<ScanResult> _wifiList = new ArrayList();
        if (wifiResultList == null) {
            return _wifiList;
        } else {
            Iterator iterator = wifiResultList.iterator();

            while (true) {
                boolean exclude;
                ScanResult scanResult;
                do {
                    if (!iterator.hasNext()) {
                        return _wifiList;
                    }

                    scanResult = (ScanResult) iterator.next();
                    exclude = false;

                    String SSID;
                    String[] excluded;
                    int count;
                    int index;
                    if (excludeSSIDS != null && excludeSSIDS.length > 0) {
                        SSID = scanResult.SSID;
                        excluded = excludeSSIDS;
                        count = excludeSSIDS.length;

                        for (index = 0; index < count; ++index) {
                            String _SSID = excluded[index];
                            // Both sides are unquoted first, so an excluded Pen also removes a
                            // result reported as "\"Pen\"".
                            if (WifiConnector.makeSSIDNoneQuoted(SSID).equals(WifiConnector.makeSSIDNoneQuoted(_SSID))) {
                                exclude = true;
                                break;
                            }
                        }
                    }
                } while (exclude);

                // The empty check uses the raw SSID, so a value made only of quotes is still kept.
                if (scanResult.BSSID.startsWith("00:22:6c") && !scanResult.SSID.equals("")) {
                    _wifiList.add(scanResult);
                }
            }
        }
    }

    /**
     * Does the reverse of pickoutSpecialWifis. It keeps results whose BSSID lacks the prefix,
     * whose SSID is not null, whose SSID does not start with allcast_ or linkplay_, and which are
     * not excluded. Order is preserved.
     */
    private static List<ScanResult> pickoutWifis(List<ScanResult> wifiResultList, String[] excludeSSIDS) {
        List<ScanResult> _wifiList = new ArrayList();
        Iterator iterator = wifiResultList.iterator();

        while (true) {
            while (true) {
                while (true) {
                    ScanResult scanResult;
                    String SSID;
                    do {
                        do {
                            if (!iterator.hasNext()) {
                                return _wifiList;
                            }

                            scanResult = (ScanResult) iterator.next();
                        } while (scanResult.BSSID != null && scanResult.BSSID.startsWith("00:22:6c"));

                        SSID = scanResult.SSID;
                    } while (SSID == null);

                    if (!WifiConnector.makeSSIDNoneQuoted(SSID).startsWith("allcast_") && !WifiConnector.makeSSIDNoneQuoted(SSID).startsWith("linkplay_")) {
                        boolean exclude = false;
                        if (excludeSSIDS != null && excludeSSIDS.length > 0) {
                            String[] excluded = excludeSSIDS;
                            int count = excludeSSIDS.length;

                            for (int index = 0; index < count; ++index) {
                                String _SSID = excluded[index];
                                if (WifiConnector.makeSSIDNoneQuoted(SSID).equals(WifiConnector.makeSSIDNoneQuoted(_SSID))) {
                                    exclude = true;
                                    break;
                                }
                            }

                            if (exclude) {
                                // Moves on to the next scan result without adding the excluded
                                // one.
                                continue;
                            }
                        }

                        _wifiList.add(scanResult);
                    }
                }
            }
        }
    }

    /**
     * Works like isWifiConnected but takes its ConnectivityManager from MApplication.me() instead
     * of a passed context.
     */
    public static boolean isWiFiNetwork() {
        ConnectivityManager connectivityMgr = (ConnectivityManager) MApplication.me().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityMgr == null) {
            return false;
        } else {
            boolean isWiFiNet = false;
            NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWiFiNet = true;
            }

            return isWiFiNet;
        }
    }

    /**
     * Behaves the same as WifiConnector.makeSSIDNoneQuoted: it removes every quote, then trims,
     * and null stays null.
     */
    public static String makeSSIDNoneQuoted(String SSID) {
        return SSID != null ? SSID.replace("\"", "").trim() : null;
    }

}
