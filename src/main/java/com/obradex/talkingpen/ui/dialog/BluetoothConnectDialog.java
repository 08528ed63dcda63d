/*
 * Walks the user through finding and connecting a Bluetooth LE pen by swapping the dialog's
 * content view between screens, or offers a disconnect screen if a pen is already connected. A
 * search starts an LE scan through ViseBluetooth and posts a 15-second timeout. Results
 * advertising JYPenApi.readerService are collected and deduplicated by address, and the first one
 * cancels the timeout and shows the device list. Picking a device stops the scan and calls
 * JYPenApi.connect. The outcome arrives through the IConnectCallback registered in onStart and
 * removed in onStop, leading to a success screen or a retry screen.
 */
package com.obradex.talkingpen.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.ble.baseble.callback.IConnectCallback;
import com.obradex.talkingpen.ble.baseble.exception.BleException;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.ui.add.DeviceAdapter;
import com.obradex.talkingpen.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class BluetoothConnectDialog extends Dialog {

    /**
     * Bound to the thread that builds the dialog; it runs the search timeout and the delayed
     * dismiss after a successful connection.
     */
    private Handler handler = new Handler();
    private Context context;
    private View cView;
    /**
     * Stays null when the screen is 100 px wide or less, and each screen swap then falls back to
     * the layout's own size.
     */
    private ViewGroup.LayoutParams layoutParams = null;
    private DeviceAdapter adapter;
    /**
     * True once the device-list screen is showing, so later scan hits only refresh the adapter
     * instead of inflating the list again; enterRetryStep resets it.
     */
    private boolean isInList = false;
    private View.OnClickListener onClickListenerForExit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BluetoothConnectDialog.this.dismiss();
        }
    };

    /**
     * Shared by the scan callback, the list adapter and the item click. The adapter is given this
     * same list, so adding to it and calling notifyDataSetChanged is enough to show a new device.
     */
    private List<ScanResult> list = new ArrayList<ScanResult>();
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the list size are ignored. The connecting screen is shown and
            // the scan stopped before connect, so no further results reach the list meanwhile.
            if (position < list.size()) {
                enterSearchOrConnectStep(false);
                ViseBluetooth.getInstance().stopLeScan(scanCallback);
                ScanResult result = list.get(position);
                JYPenApi.getInstance().connect(result);
            }
        }
    };
    /**
     * Posted 15 s after a search starts; unless a matching device cancels it first, it moves to
     * the retry screen with the search-timeout text.
     */
    private Runnable searchWaite = new Runnable() {
        @Override
        public void run() {
            enterRetryStep(true);
        }
    };
    /**
     * Posted 5 s after a successful connection to close the dialog.
     */
    private Runnable connectRun = new Runnable() {
        @Override
        public void run() {
            ViseBluetooth.getInstance().stopLeScan(scanCallback);
            dismiss();
        }
    };
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results without a device address or without advertised service UUIDs are dropped,
            // since both the filter and the duplicate check below need them.
            if (result == null || result.getDevice() == null || result.getDevice().getAddress() == null) {
                return;
            }
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                return;
            }
            if (scanRecord.getServiceUuids() == null) {
                return;
            }
            boolean isUUID = false;
            // Only devices advertising the pen's reader service UUID are listed.
            for (ParcelUuid sUUID : scanRecord.getServiceUuids()) {
                if (sUUID.getUuid().compareTo(JYPenApi.readerService) == 0)
                    isUUID = true;
            }
            if (isUUID) {
                // Linear search by address: a device seen again keeps its first ScanResult, so the
                // list holds one entry per address.
                boolean IsInListFlag = false;
                for (ScanResult temp : list) {
                    if (temp != null && temp.getDevice() != null && temp.getDevice().getAddress() != null &&
                            temp.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                        IsInListFlag = true;
                    }
                }
                if (!IsInListFlag) {
                    list.add(result);
                    // Cancels the search timeout now that at least one device was found.
                    handler.removeCallbacks(searchWaite);
                    // The adapter exists only after enterDeviceList, so on the first hit the list
                    // screen is built before notifyDataSetChanged is called.
                    if (!isInList) enterDeviceList();
                    adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    private Runnable scanRun = new Runnable() {
        @Override
        public void run() {
            if (list.size() <= 0) {
                ViseBluetooth.getInstance().stopLeScan(scanCallback);
                enterRetryStep(true);
            }
        }
    };
    private IConnectCallback callback = new IConnectCallback() {
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
            // Removing connectRun before posting it again keeps a repeated success callback from
            // scheduling two dismissals; the success screen stays up for 5 s.
            handler.removeCallbacks(searchWaite);
            handler.removeCallbacks(connectRun);
            handler.postDelayed(connectRun, 5000);
            enterConnectSuccessful();

            // The connected address is saved under the "jy_pen_api" / "connect_address" preference
            // only when it is non-empty.
            if (gatt != null && gatt.getDevice() != null && !TextUtils.isEmpty(gatt.getDevice().getAddress())) {
                String address = gatt.getDevice().getAddress();
                PreferenceUtil.put(context, "jy_pen_api", "connect_address", address);
            }
        }

        @Override
        public void onConnectFailure(BleException exception) {
            // A failed connection shows the retry screen with the connect_fail title and with
            // user_name hidden.
            enterRetryStep(false);
        }

        @Override
        public void onDisconnect() {
        }
    };

    public BluetoothConnectDialog(Activity activity) {
        super(activity);
        this.context = activity;
        Window window = getWindow();
        // requestFeature has to run before any setContentView call, which is why it comes first;
        // the empty ColorDrawable replaces the window's default background.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable());
        }


        // Dialog width is 85% of the screen width, applied only when the screen is wider than 100
        // px; for example, 1080 px gives 918 px.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        if (point.x > 100)
            layoutParams = new ViewGroup.LayoutParams((int) (point.x * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        setCancelable(false);

        // The first screen is chosen once here: a connected pen gets the disconnect screen, and
        // otherwise the start screen's next button begins a search.
        if (JYPenApi.getInstance().isConnect()) {
            cView = LayoutInflater.from(activity).inflate(R.layout.dlg_bluetooth_disconnect, null);
            if (layoutParams != null)
                setContentView(cView, layoutParams);
            else
                setContentView(cView);

            cView.findViewById(R.id.back_btn).setOnClickListener(onClickListenerForExit);
            cView.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a fixed command to the pen, then calls disconnect with 1500 and closes
                    // the dialog.
                    JYPenApi.getInstance().send(new byte[]{0x10, (byte) 128, 0x07, (byte) 204, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, 0x33});
                    JYPenApi.getInstance().disconnect(1500);
                    Toast.makeText(context, R.string.disconnect, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            });
        } else {
            cView = LayoutInflater.from(activity).inflate(R.layout.dlg_bluetooth_connect, null);
            if (layoutParams != null)
                setContentView(cView, layoutParams);
            else
                setContentView(cView);

            cView.findViewById(R.id.back_btn).setOnClickListener(onClickListenerForExit);
            cView.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterSearchOrConnectStep(true);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the search timeout, unregisters the connection callback and stops scanning, so
        // none of them acts on a stopped dialog.
        handler.removeCallbacks(searchWaite);
        JYPenApi.getInstance().deleteConnectCallback(callback);
        ViseBluetooth.getInstance().stopLeScan(scanCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so connection results reach this dialog only
        // while it is started.
        JYPenApi.getInstance().addConnectCallback(callback);
    }

    /**
     * With isSearch true, any earlier scan with this callback and any pending timeout are cleared
     * first, so a retry never runs two timeouts at once. With isSearch false, the same layout
     * serves as the connecting screen.
     */
    private void enterSearchOrConnectStep(boolean isSearch) {
        cView = LayoutInflater.from(context).inflate(R.layout.dlg_bluetooth_search, null);
        if (layoutParams != null)
            setContentView(cView, layoutParams);
        else
            setContentView(cView);

        if (isSearch) {
            handler.removeCallbacks(searchWaite);
            handler.postDelayed(searchWaite, 15000);
            ViseBluetooth.getInstance().stopLeScan(scanCallback);
            ViseBluetooth.getInstance().startLeScan(scanCallback);
        } else {
            ((TextView) cView.findViewById(R.id.my_account_title)).setText(R.string.connecting);
            cView.findViewById(R.id.waite).setVisibility(View.VISIBLE);
        }
    }

    private void enterRetryStep(boolean isSearchTimeout) {
        // Clears the list and its flag, so a pen found again on the next search rebuilds the list
        // screen.
        isInList = false;
        list.clear();
        ViseBluetooth.getInstance().stopLeScan(scanCallback);
        cView = LayoutInflater.from(context).inflate(R.layout.dlg_bluetooth_no_found, null);
        if (layoutParams != null)
            setContentView(cView, layoutParams);
        else
            setContentView(cView);

        // A search timeout keeps the layout's default texts; a connection failure swaps the title
        // and hides user_name.
        if (!isSearchTimeout) {
            ((TextView) cView.findViewById(R.id.my_account_title)).setText(R.string.connect_fail);
            cView.findViewById(R.id.user_name).setVisibility(View.GONE);
        }
        cView.findViewById(R.id.back_btn).setOnClickListener(onClickListenerForExit);
        cView.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothConnectDialog.this.enterSearchOrConnectStep(true);
            }
        });
    }

    /**
     * Stops scanning; both buttons on the success screen only dismiss the dialog.
     */
    private void enterConnectSuccessful() {
        ViseBluetooth.getInstance().stopLeScan(scanCallback);
        cView = LayoutInflater.from(context).inflate(R.layout.dlg_bluetooth_connect_ok, null);
        if (layoutParams != null)
            setContentView(cView, layoutParams);
        else
            setContentView(cView);

        cView.findViewById(R.id.next_btn).setOnClickListener(onClickListenerForExit);
        cView.findViewById(R.id.back_btn).setOnClickListener(onClickListenerForExit);
    }

    /**
     * Builds a fresh DeviceAdapter over the shared list on each call, which happens only while
     * isInList is false.
     */
    private void enterDeviceList() {
        cView = LayoutInflater.from(context).inflate(R.layout.dlg_bluetooth_list, null);
        if (layoutParams != null)
            setContentView(cView, layoutParams);
        else
            setContentView(cView);

        cView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ListView listView = (ListView) cView.findViewById(R.id.list);
        adapter = new DeviceAdapter(getContext());
        adapter.setDeviceList(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        isInList = true;
    }

    public interface ILinkWarningListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }
}
