package com.obradex.talkingpen.ble.baseble.callback;

import android.bluetooth.BluetoothGatt;

import com.obradex.talkingpen.ble.baseble.exception.BleException;

/**
 * Outcome of ViseBluetooth.connect, always delivered on the main thread. Success comes only after
 * service discovery, so gatt.getServices() is filled in onConnectSuccess.
 */
public interface IConnectCallback {
    /**
     * Called once the link is up and services are discovered. It may be followed later by
     * onDisconnect.
     */
    void onConnectSuccess(BluetoothGatt gatt, int status);

    /**
     * Ends an attempt that never reached onConnectSuccess, so no onDisconnect follows it.
     */
    void onConnectFailure(BleException exception);

    /**
     * The link that was reported connected has ended (by disconnect(), by a new connect, or lost).
     */
    void onDisconnect();
}
