/*
 * Listener for a BleDevice, which calls onKeyPress when key frames arrive.
 */
package com.obradex.talkingpen.ble;

public interface BleEventCallBack {
    public void onDataReceive(BleDevice device, int cmd,byte[] data);
    public void onKeyPress(BleDevice device,int key);
}
