/*
 * Plain holder for one scanned access point, filled and read through public fields; toString
 * prints most of them but leaves out targetBSSID and scanResult.
 */
package com.obradex.talkingpen.ui.dialog;

import android.net.wifi.ScanResult;

public class ApScanItem {
    public String SSID;
    public String BSSID;
    public String targetBSSID;
    public int RSSI;
    public String Auth;
    public String Encry;// 加密方式
    public int Channel;// 频道
    public int Extch;
    public ScanResult scanResult;

    @Override
    public String toString() {
        return "ApScanItem [SSID=" + SSID + ", BSSID=" + BSSID + ", RSSI="
                + RSSI + ", Channel=" + Channel + ", Auth=" + Auth + ", Encry="
                + Encry + ", Extch=" + Extch + "]";
    }
}
