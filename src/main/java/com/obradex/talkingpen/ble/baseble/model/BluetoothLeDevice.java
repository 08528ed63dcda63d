package com.obradex.talkingpen.ble.baseble.model;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE device found by a scan; ViseBluetooth.connect uses the BluetoothDevice inside.
 */
public class BluetoothLeDevice {

    /**
     * Stored as given. A null device is not rejected here.
     */
    private final BluetoothDevice device;

    public BluetoothLeDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
