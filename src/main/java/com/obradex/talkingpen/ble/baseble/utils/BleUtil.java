package com.obradex.talkingpen.ble.baseble.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.obradex.talkingpen.util.LogUtil;

/**
 * Bluetooth adapter helpers.
 */
public class BleUtil {

    private static final String TAG = "Ble";

    /**
     * The adapter from the system BluetoothManager, or null when the device has no Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (context == null) {
            return null;
        }
        // getSystemService may return null when there is no Bluetooth system service, hence the
        // check before getAdapter.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * True when there is an adapter and it is switched on.
     */
    public static boolean isBleEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Asks the user to switch Bluetooth on; the answer comes to the activity's onActivityResult
     * with requestCode.
     */
    public static void enableBluetooth(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtil.e(TAG, "enable Bluetooth request failed: " + e);
        }
    }
}
