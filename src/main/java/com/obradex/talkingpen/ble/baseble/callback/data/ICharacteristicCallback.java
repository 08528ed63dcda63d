package com.obradex.talkingpen.ble.baseble.callback.data;

import android.bluetooth.BluetoothGattCharacteristic;

import com.obradex.talkingpen.ble.baseble.exception.BleException;

/**
 * Result of a characteristic operation, on the main thread. For a write: exactly one call, with
 * the whole written data as the value. For a notification: one onSuccess per received packet,
 * holding just that packet's bytes.
 */
public interface ICharacteristicCallback {
    /**
     * Read characteristic.getValue() here. For a notification it holds only this packet, not
     * earlier ones.
     */
    void onSuccess(BluetoothGattCharacteristic characteristic);

    void onFailure(BleException exception);
}
