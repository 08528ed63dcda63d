/*
 * Reads the device's current Wi-Fi connection and builds saved network configurations through the
 * system WifiManager. The static helpers compare SSIDs only after makeSSIDNoneQuoted has stripped
 * their quotes, so quoted and plain forms match. Connecting takes two calls in order.
 * CreateWifiInfo removes any saved entry with the same SSID (found by findExistingConfig) and
 * returns a new configuration. The caller then hands that configuration to addNetwork, which
 * registers and enables it. The instance methods all share the WifiManager taken in the
 * constructor.
 */
package com.obradex.talkingpen.wifi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class WifiConnector {
    private Handler handler;
    private Activity activity;
    private volatile boolean isLaunchWifiConnecterFlag;
    private LocalWifiPwd pwdProxy;
    private boolean needPwdDlg;
    private WifiManager wifiManager;

    /**
     * The WifiManager comes from the application context, so it is not tied to this activity's own
     * context. needPwdDlg starts as true until setNeedPwdDlg changes it.
     */
    public WifiConnector(Activity activity) {
        this.handler = new Handler();
        this.isLaunchWifiConnecterFlag = false;
        this.needPwdDlg = true;
        this.activity = activity;
        this.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.pwdProxy = new LocalWifiPwd(activity);
    }

    /**
     * Returns null when either system service or the connection info is missing. Otherwise it
     * returns the current SSID without quotes, e.g. "\"Home\"" becomes Home. The
     * ConnectivityManager is only null-checked here and is not queried.
     */
    public static String curConnectSSID(Application app) {
        WifiManager wifiMgr = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiMgr != null && connectMgr != null) {
            WifiInfo wifi = wifiMgr.getConnectionInfo();
            if (wifi == null) {
                return null;
            } else {
                return makeSSIDNoneQuoted(wifi.getSSID());
            }
        } else {
            return null;
        }
    }

    /**
     * Returns false whenever a service or the connection info is missing. It returns true only
     * when the SSIDs match and the Wi-Fi network reports connected.
     */
    public static boolean isConnected2SSID(Application app, String currentSSID) {
        boolean isConnected2SSID = false;
        WifiManager wifiMgr = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiMgr != null && connectMgr != null) {
            WifiInfo wifi = wifiMgr.getConnectionInfo();
            if (wifi == null) {
                return isConnected2SSID;
            } else {
                String wifiInfoSSid = makeSSIDNoneQuoted(wifi.getSSID());
                String SSID = makeSSIDNoneQuoted(currentSSID);
                NetworkInfo networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Both sides are unquoted first, so "Home" and "\"Home\"" compare equal. The SSID
                // match counts only while the Wi-Fi network itself reports connected.
                isConnected2SSID = wifiInfoSSid != null && wifiInfoSSid.equals(SSID) && networkInfo != null && networkInfo.isConnected();
                Log.i("ap", "makeMobileConnectAp---wifi info equals SSid ---" + isConnected2SSID + " , " + wifiInfoSSid + " ," + SSID);
                return isConnected2SSID;
            }
        } else {
            return isConnected2SSID;
        }
    }

    /**
     * The security string comes from Wi-Fi.ConfigSec. Only the values "0" and "OPEN" count as
     * needing no password; any other value returns true.
     */
    public boolean isWifiNeedPwd(ScanResult wifiResult) {
        String key = Wifi.ConfigSec.getScanResultSecurity(wifiResult);
        Log.i("ap", "makeMobileReconnectDevice---start---has deviceitem--------" + key);
        return !key.equals("0") && !key.equals("OPEN");
    }

    /**
     * Returns the SSID exactly as WifiManager reports it, quotes included, unlike the static
     * curConnectSSID.
     */
    public String getCurrentWifiSSID() {
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getSSID() : null;
    }

    public void setNeedPwdDlg(boolean needPwdDlg) {
        this.needPwdDlg = needPwdDlg;
    }

    /**
     * WifiManager.addNetwork returns -1 when it rejects the configuration. Otherwise enableNetwork
     * with true also disables the other saved networks. The result is whether that enable call
     * succeeded.
     */
    public boolean addNetwork(WifiConfiguration conf) {
        int netId = this.wifiManager.addNetwork(conf);
        if (netId != -1) {
            return this.wifiManager.enableNetwork(netId, true);
        } else {
            return false;
        }
    }

    /**
     * The type code selects the security setup: 1 builds an open network, 2 a WEP network and 3 a
     * WPA-PSK network; any other value leaves only the SSID set. A saved entry with the same SSID
     * is removed as a side effect, even though the returned configuration is not added here.
     */
    public WifiConfiguration CreateWifiInfo(String shouldConnectSSID, String currentWifiPwd, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // WifiConfiguration expects plain-text SSIDs wrapped in quotes, so Home is stored as
        // "\"Home\"". findExistingConfig matches against that same quoted form.
        config.SSID = "\"" + shouldConnectSSID + "\"";
        WifiConfiguration tempConfig = this.findExistingConfig(shouldConnectSSID);
        if (tempConfig != null) {
            this.wifiManager.removeNetwork(tempConfig.networkId);
        }

        // currentWifiPwd is ignored for this type. The WEP slot is left empty and no key
        // management is allowed.
        if (type == 1) {
            config.wepKeys[0] = "";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }

        // The password goes, quoted, into WEP key slot 0, which is also made the transmit key.
        if (type == 2) {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + currentWifiPwd + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }

        // The password becomes a quoted pre-shared key under WPA_PSK, with both TKIP and CCMP
        // allowed as ciphers.
        if (type == 3) {
            config.preSharedKey = "\"" + currentWifiPwd + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }

        return config;
    }

    /**
     * Scans the saved networks in order and returns the first one whose stored SSID equals the
     * quoted form of the argument. It returns null when nothing matches.
     */
    private WifiConfiguration findExistingConfig(String SSID) {
        List<WifiConfiguration> existingConfigs = this.wifiManager.getConfiguredNetworks();
        // The platform gives no list while Wi-Fi is off.
        if (existingConfigs == null) {
            return null;
        }
        Iterator iterator = existingConfigs.iterator();

        WifiConfiguration existingConfig;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            existingConfig = (WifiConfiguration) iterator.next();
        } while (!existingConfig.SSID.equals("\"" + SSID + "\""));

        return existingConfig;
    }

    /**
     * Removes every double quote, not just the outer pair, then trims, so "\" Home\"" becomes
     * Home. A null argument returns null.
     */
    public static String makeSSIDNoneQuoted(String SSID) {
        return SSID != null ? SSID.replace("\"", "").trim() : null;
    }
}
