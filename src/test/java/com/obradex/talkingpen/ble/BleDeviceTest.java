/*
 * Connects a BleDevice straight to a simulated pen and wraps the link's GATT callback so that it
 * copies every characteristic write. It then calls configWifi, joins the copied pieces, and reads
 * the JSON after the 3-byte head to check the SSID and password.
 */
package com.obradex.talkingpen.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obradex.talkingpen.ble.baseble.model.BluetoothLeDevice;
import com.obradex.talkingpen.host.BlePen;
import com.obradex.talkingpen.ui.add.PenAppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** BleDevice's own link to the pen (nothing in the app starts it yet), driven directly. */
public class BleDeviceTest extends PenAppTest {

    @Test
    public void configWifiSendsTheNetworkAndItsPassword() throws Exception {
        phoneReady();
        BlePen pen = new BlePen("TalkingPen", "F0:45:DA:10:00:09", 3009);
        pen.powerOn();
        BleDevice device = new BleDevice();
        device.connect(app(), new BluetoothLeDevice(pen.getDevice()), false);
        idle();
        // Each 20-byte piece the app writes, on its way to the pen.
        List<BluetoothGatt> links = shadowOf(pen.getDevice()).getBluetoothGatts();
        // Takes the last GATT opened on the pen's device, which is the link this connect made.
        ShadowBluetoothGatt link = shadowOf(links.get(links.size() - 1));
        BluetoothGattCallback toPen = link.getGattCallback();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The wrapper records each write and then hands it to the original callback, so
        // BleDevice's own write handling still runs; connection state changes are passed through
        // as well.
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.write(c.getValue(), 0, c.getValue().length);
                toPen.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                toPen.onConnectionStateChange(g, status, newState);
            }
        });
        // Only the ssid and passwd fields of the sent JSON are checked; 2437 and 3 are not
        // asserted.
        device.configWifi("HomeNet", "homenet-pass", 2437, 3);
        idle();
        // Concatenates the pieces in the order they were written, giving the whole frame.
        byte[] frame = written.toByteArray();
        // 01 00 LL, then the JSON.
        JSONObject sent = new JSONObject(new String(frame, 3, frame.length - 3, StandardCharsets.UTF_8));
        assertEquals("HomeNet", sent.getJSONObject("value").getString("ssid"));
        assertEquals("homenet-pass", sent.getJSONObject("value").getString("passwd"));
    }
}
