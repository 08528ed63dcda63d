/*
 * Shows a dialog listing nearby Wi-Fi access points and lets the user pick one to hand to a
 * listener. The constructor builds the views and click handlers. onStart switches Wi-Fi on if
 * needed and starts a scan task that reschedules itself on the main-thread handler, and onStop
 * cancels it. Each pass filters the scan results, turns them into ApScanItem rows for the adapter
 * and re-selects the earlier choice by BSSID. The chosen ScanResult is kept in selectResult, which
 * the scan task, the row click handler and the confirm button all share.
 */
package com.obradex.talkingpen.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.util.ByteIntConverter;
import com.obradex.talkingpen.wifi.Wifi;

import java.util.ArrayList;
import java.util.List;

public class WiFiSelectDialog extends Dialog {

    private ILinkWarningListener linkWarningListener;
    private View cView;
    private TextView vTitle;
    private TextView vConfirm, vCancel;
    private TextView v_info;
    private ApScanAdapter apScanAdapter;
    /**
     * Null until a row is clicked; it survives rescans, so the choice stays highlighted while that
     * BSSID keeps appearing.
     */
    private ScanResult selectResult = null;
    private ListView dev_list;
    private WifiManager mWifiManager;
    private Handler handler = new Handler();
    /**
     * Posts itself again at the end, so the single post in onStart becomes a continuous scan loop
     * until onStop removes it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // startScan only requests a scan; getScanResults returns whatever the last completed
            // scan produced.
            mWifiManager.startScan();
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            List<ScanResult> flitResults = new ArrayList<>();
            if (null != scanResults && scanResults.size() > 0) {
                // On Lollipop and later only entries below 3000 MHz (the 2.4 GHz band) with a
                // non-empty SSID are kept; older versions keep every result, blank SSIDs included.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    flitResults.clear();
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult.frequency < 3000
                                && !TextUtils.isEmpty(scanResult.SSID)) {
                            flitResults.add(scanResult);
                        }
                    }
                } else {
                    flitResults.clear();
                    flitResults.addAll(scanResults);
                }
            } else {
                flitResults.clear();
            }
            List<ApScanItem> apScanItems = new ArrayList<>();
            if (flitResults.size() > 0) {
                for (ScanResult scanResult : flitResults) {
                    // 是否需要加密
                    String security = Wifi.ConfigSec.getScanResultSecurity(scanResult);
                    // Open networks may be reported as "0" or "OPEN"; both are stored as "NONE".
                    if (security.equals("0") || security.equals("OPEN")) {
                        security = "NONE";
                    }
                    ApScanItem scanItem = new ApScanItem();
                    scanItem.SSID = scanResult.SSID;
                    scanItem.BSSID = scanResult.BSSID;
                    // calculateSignalLevel with 5 levels returns 0 to 4, which is scaled to a
                    // percentage: level 3 gives 3 / 4 * 100 = 75, so RSSI is one of 0, 25, 50, 75
                    // or 100.
                    scanItem.RSSI = (int) (WifiManager.calculateSignalLevel(scanResult.level, 5) / 4f * 100);
                    scanItem.Channel = 1;
                    scanItem.Auth = "OPEN";
                    scanItem.Encry = security;
                    scanItem.scanResult = scanResult;
                    apScanItems.add(scanItem);
                }
            }

            // The title shows the searching text whenever the filtered list is empty, replacing
            // any title set through setTitle.
            if (apScanItems.size() > 0) {
                vTitle.setText(R.string.page13_string1);
            } else {
                vTitle.setText(R.string.searching);
            }

            apScanAdapter.setDataSet(apScanItems);
            // -1 tells the adapter to select no row when the chosen network is missing from this
            // scan; selectResult itself is kept, so the confirm button stays enabled.
            int select_index = -1;
            if (selectResult != null) { // 选中的网络是否在当前的扫描中，如果存在，则选中
                for (ApScanItem scanItem : apScanItems) {
                    if (scanItem.BSSID != null && scanItem.BSSID.equals(selectResult.BSSID)) {
                        select_index = apScanItems.indexOf(scanItem);
                        break;
                    }
                }
            }
            apScanAdapter.setSelectItem(select_index);
            // Polls every 5 s once networks are found, and every 2 s while the list is still
            // empty.
            if (apScanItems.size() > 0) {
                handler.postDelayed(runnable, 5 * 1000);
            } else {
                handler.postDelayed(runnable, 2 * 1000);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Without removing the callback, the loop would keep scanning and updating views after the
        // dialog is hidden.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If enabling Wi-Fi is refused, the dialog closes without starting the scan loop.
        if (!mWifiManager.isWifiEnabled()) {
            boolean r = mWifiManager.setWifiEnabled(true);
            if (!r) {
                Toast.makeText(getContext(), R.string.wifi_enable_failure, Toast.LENGTH_LONG).show();
                this.dismiss();
                return;
            }
        }
        // The first pass runs 10 ms later on the handler rather than inside onStart.
        handler.postDelayed(runnable, 10);
    }

    public WiFiSelectDialog(Activity activity) {
        super(activity);
        // requestFeature must be called before setContentView, so the window is configured first;
        // the empty ColorDrawable replaces the default dialog background.
        Window window = this.getWindow();
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable());
        }
        mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);
        // The content is as wide as the screen, and its height wraps the layout.
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(size.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setCancelable(true);
        cView = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_list, null);
        this.setContentView(cView, p);
        dev_list = (ListView) cView.findViewById(R.id.dev_list);
        vTitle = (TextView) cView.findViewById(R.id.v_title);
        vCancel = (TextView) cView.findViewById(R.id.v_cancel);
        vConfirm = (TextView) cView.findViewById(R.id.v_confirm);
        v_info = (TextView) cView.findViewById(R.id.v_info);
        v_info.setText("");
        // Neither button dismisses the dialog; the listener receives the dialog so it can close it
        // itself.
        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkWarningListener != null) {
                    linkWarningListener.onCancel(WiFiSelectDialog.this);
                }
            }
        });
        // The button starts disabled and is enabled only by a row click, so selectResult is
        // non-null whenever this can fire.
        vConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkWarningListener != null) {
                    linkWarningListener.onConfirm(WiFiSelectDialog.this, selectResult);
                }
            }
        });
        vConfirm.setText(R.string.confirm);
        vConfirm.setEnabled(false);
        apScanAdapter = new ApScanAdapter(activity);
        dev_list.setAdapter(apScanAdapter);
        dev_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter highlights the row before the bounds check, so it is highlighted
                // even if the data set has no such row.
                apScanAdapter.setSelectItem(position);
                List<ApScanItem> dataSet = apScanAdapter.getDataSet();
                // The size check skips a position that lies beyond the data set after a rescan
                // replaced it.
                if (dataSet != null && dataSet.size() > position) {
                    selectResult = dataSet.get(position).scanResult;
                    String format = String.format(getContext().getResources().getString(R.string.is_select_wifi), ByteIntConverter.convertHex2GBK(selectResult.SSID));
                    v_info.setText(format);
                    vConfirm.setEnabled(true);
                }
            }
        });
    }

    /**
     * Callbacks for the two buttons; onConfirm receives the ScanResult of the last clicked row.
     */
    public interface ILinkWarningListener {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog, ScanResult selectResult);
    }

    public void setInfo(String info) {
        this.v_info.setText(info);
    }

    public void setInfo(int info) {
        this.v_info.setText(info);
    }

    /**
     * The scan loop rewrites vTitle on every pass, so a title set here lasts only until the next
     * scan.
     */
    public void setTitle(String title) {
        this.vTitle.setText(title);
        this.vTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int title) {
        this.vTitle.setText(title);
        this.vTitle.setVisibility(View.VISIBLE);
    }

    public void setLinkWarningListener(ILinkWarningListener linkWarningListener) {
        this.linkWarningListener = linkWarningListener;
    }
}
