/*
 * Manages one BLE link through the ViseBluetooth singleton, exchanging frames with a device that
 * offers a Wi-Fi service and a reader service. connect hands connectCallback to ViseBluetooth; on
 * success it stores the GATT, posts TYPE_CONNECTED with ip over EventBus, and walks the services
 * to enable notifications and keep the write characteristics. Incoming notifications are parsed as
 * 8-byte frames, and key frames go to the registered BleEventCallBack. sendTtsPack and configWifi
 * write through mGatt and mCharacteristic, so they depend on a connection whose services were
 * already walked; failure or disconnect clears that state and posts TYPE_DISCONNECT.
 */
package com.obradex.talkingpen.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.ble.baseble.callback.IConnectCallback;
import com.obradex.talkingpen.ble.baseble.callback.data.ICharacteristicCallback;
import com.obradex.talkingpen.ble.baseble.exception.BleException;
import com.obradex.talkingpen.ble.baseble.model.BluetoothLeDevice;
import com.obradex.talkingpen.ble.baseble.utils.HexUtil;
import com.obradex.talkingpen.ble.baseble.utils.Message.MessageUpdateObject;
import com.obradex.talkingpen.ble.baseble.utils.Message.MessageUpdateType;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BleDevice {

    private static final String TAG = "LockDevice";

    private ViseBluetooth bluetooth;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothGattCharacteristic mReaderCharacteristic;

    /**
     * Each service has a write and a notify characteristic, matched in displayGattServices by
     * these UUIDs, which follow the Bluetooth base UUID form.
     */
    private UUID wifiService = UUID.fromString("0000FD10-0000-1000-8000-00805f9b34fb");
    private UUID wifiWrite = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
    private UUID wifiNotify = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");

    private UUID readerService = UUID.fromString("0000ED10-0000-1000-8000-00805f9b34fb");
    private UUID readerWrite = UUID.fromString("0000EE01-0000-1000-8000-00805f9b34fb");
    private UUID readerNotify = UUID.fromString("0000EE02-0000-1000-8000-00805f9b34fb");

    /**
     * Reported by isConnected() only while bluetooth is null.
     */
    private boolean isConnected = false;

    /**
     * Sent as the payload of every connection event, so subscribers can tell which device changed.
     */
    private String ip;
    private String name = "";

    public BleDevice(){
    }

    public BleDevice(String ip){
        this.ip = ip;
    }

    /**
     * The ViseBluetooth instance is fetched and initialized once per BleDevice until disconnect
     * clears it. Any live link is dropped first, so each call starts a fresh connection whose
     * result arrives in connectCallback.
     */
    public void connect(Context context,BluetoothLeDevice bluetoothLeDevice, boolean autoconnect){
        if (bluetooth == null){
            bluetooth = ViseBluetooth.getInstance();
            bluetooth.init(context);
        }
        if (bluetooth.isConnected()) {
            bluetooth.disconnect();
        }
        bluetooth.connect(bluetoothLeDevice, autoconnect, connectCallback);
    }

    /**
     * Clearing bluetooth makes isConnected() fall back to the field, which is set false here, so
     * the result is false right after this call.
     */
    public void disconnect(){
        if (bluetooth != null) {
            if (bluetooth.isConnected()) {
                bluetooth.disconnect();
            }
            bluetooth = null;
        }
        isConnected = false;
        mGatt = null;
    }

    /**
     * Prefers the live state from ViseBluetooth and uses the stored flag only when no instance is
     * held.
     */
    public boolean isConnected() {
        if (bluetooth != null) {
            return bluetooth.isConnected();
        } else {
            return isConnected;
        }
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    private IConnectCallback connectCallback = new IConnectCallback() {
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
            // mGatt is stored before the event is posted and before the services are walked,
            // because later writes use it.
            mGatt = gatt;
            isConnected = true;
            EventBus.getDefault().post(new MessageUpdateObject(MessageUpdateType.TYPE_CONNECTED, ip));
            // Finds the characteristics for writing and enables notifications; until this runs,
            // sendTtsPack returns false.
            displayGattServices(mGatt.getServices());
        }
        @Override
        public void onConnectFailure(BleException exception) {
            // Failure and disconnect post the same TYPE_DISCONNECT, so subscribers cannot tell
            // them apart.
            mGatt = null;
            isConnected = false;
            mCharacteristic = null;
            EventBus.getDefault().post(new MessageUpdateObject(MessageUpdateType.TYPE_DISCONNECT, ip));
        }
        @Override
        public void onDisconnect() {
            mGatt = null;
            isConnected = false;
            mCharacteristic = null;
            EventBus.getDefault().post(new MessageUpdateObject(MessageUpdateType.TYPE_DISCONNECT, ip));
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * UUIDs are matched with compareTo == 0, meaning equal. On the Wi-Fi service, the notify
     * characteristic is routed to bleCallback and the write one is kept in mCharacteristic; the
     * reader service does the same with readerBleCallback and mReaderCharacteristic. Other
     * services are ignored, and a null list returns at once.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().compareTo(wifiService) == 0){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().compareTo(wifiNotify) == 0) {
                        ViseBluetooth.getInstance().enableCharacteristicNotification(gattCharacteristic, bleCallback, false);
                    }else if(gattCharacteristic.getUuid().compareTo(wifiWrite) == 0){
                        mCharacteristic = gattCharacteristic;
                    }
                }
            }else if(gattService.getUuid().compareTo(readerService) == 0){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().compareTo(readerNotify) == 0) {
                        ViseBluetooth.getInstance().enableCharacteristicNotification(gattCharacteristic, readerBleCallback, false);
                    }else if(gattCharacteristic.getUuid().compareTo(readerWrite) == 0){
                        mReaderCharacteristic = gattCharacteristic;
                    }
                }
            }
        }
    }

    private int count = 0;

    /**
     * Handles notifications from the Wi-Fi notify characteristic. Values of 7 bytes or fewer are
     * dropped, and only the first 8 bytes of longer ones are read.
     */
    private ICharacteristicCallback bleCallback = new ICharacteristicCallback() {
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            if (characteristic == null || characteristic.getValue() == null)return;
            byte[] value = characteristic.getValue();
            if (value.length <= 7) {
                return;
            }
            int[] result = new int[8];
            for (int i=0;i<8;i++) {
                // Masking with 0xFF turns each signed byte into 0..255, so a first byte of 0xEA
                // compares equal to 234; unmasked it would read as -22.
                result[i] = value[i] & 0x00FF;
            }
            // Example: a value starting EA 01 06 gives result[2] = 6 and calls onKeyPress(this,
            // 6); the key passed on this path is always 6.
            if (result[0] == 234 && result[2] == 6) {
                Log.e(TAG,"notify success:" + count + ":" + HexUtil.encodeHexStr(value));
                if (bleEventCallBack != null) bleEventCallBack.onKeyPress(BleDevice.this,result[2]);
            }else if (result[0] == 234){
                int key = result[2];
            }
        }
        public void onFailure(BleException exception) {
            if(exception == null )return;
            Log.e(TAG,"notify fail:" + exception.getDescription());
        }
    };

    /**
     * Parses reader notifications exactly as bleCallback does, so key frames from either
     * characteristic reach the same listener.
     */
    private ICharacteristicCallback readerBleCallback = new ICharacteristicCallback() {
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            if (characteristic == null || characteristic.getValue() == null)return;
            byte[] value = characteristic.getValue();
            if (value.length <= 7) {
                return;
            }
            int[] result = new int[8];
            for (int i=0;i<8;i++) {
                result[i] = value[i] & 0x00FF;
            }
            if (result[0] == 234 && result[2] == 6) {
                Log.e(TAG,"notify success:" + count + ":" + HexUtil.encodeHexStr(value));
                if (bleEventCallBack != null) bleEventCallBack.onKeyPress(BleDevice.this,result[2]);
            }else if (result[0] == 234){
                int key = result[2];
            }
        }
        public void onFailure(BleException exception) {
            if(exception == null )return;
            Log.e(TAG,"notify fail:" + exception.getDescription());
        }
    };

    /**
     * Builds the 8-byte frame EA 01 06 00 f s 00 EB, where f is 01 to enable and 00 to disable. In
     * both cases s equals the sum of bytes 1 to 4 (1+6+0+1 = 8, 1+6+0+0 = 7).
     */
    public boolean sendTtsPack(boolean enable){
        if (mCharacteristic == null)return false;
        byte data[] = new byte[8];
        data[0] = (byte)0xEA;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = 0x00;
        if (enable){
            data[4] = 0x01;
            data[5] = 0x08;
        }else {
            data[4] = 0x00;
            data[5] = 0x07;
        }
        data[6] = 0x00;
        data[7] = (byte)0xEB;
        Log.e(TAG,"send :" + HexUtil.encodeHexStr(data));
        ViseBluetooth.getInstance().writeCharacteristic(mGatt, mCharacteristic, data, new ICharacteristicCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                Log.e("tag", "Send onSuccess!");
            }

            @Override
            public void onFailure(BleException exception) {
                Log.e("tag", "Send onFail!");
            }
        });
        // true only means the write was handed to ViseBluetooth; its outcome is only logged by the
        // callback above.
        return true;
    }


    /**
     * Holds a single listener; setting a new one replaces the old, and while it is null key frames
     * are dropped.
     */
    private BleEventCallBack bleEventCallBack = null;

    public void setBleEventCallBack(BleEventCallBack callBack){
        bleEventCallBack = callBack;
    }

    public void clrBleEventCallBack(){
        bleEventCallBack = null;
    }

    private HashMap<String,JSONObject> sendPack = new HashMap<>();

    /**
     * Sends the JSON text's bytes behind a length header: 01 00 and one length byte below 256, or
     * 01 01 and two length bytes (high, low) from 256 up. For example, 100 bytes give the header
     * 01 00 64 and 103 bytes in all, and 300 bytes give 01 01 01 2C and 304 bytes in all. The
     * two-byte form covers lengths up to 65535.
     */
    private void sendPackToWifiConfig(JSONObject sendData){
        if (sendData == null)return;
        byte data[] = sendData.toString().getBytes();
        byte mdata[];
        if (data.length >= 256){
            mdata = new byte[data.length + 4];
            mdata[0] = (byte)0x01;
            mdata[1] = (byte)0x01;
            mdata[2] = (byte)(data.length/256);
            mdata[3] = (byte)(data.length%256);
            System.arraycopy(data,0,mdata,4,data.length);
        }else{
            mdata = new byte[data.length + 3];
            mdata[0] = (byte)0x01;
            mdata[1] = (byte)0x00;
            mdata[2] = (byte)(data.length%256);
            System.arraycopy(data,0,mdata,3,data.length);
        }
        ViseBluetooth.getInstance().writeCharacteristic(mGatt, mCharacteristic, mdata, new ICharacteristicCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                Log.e("tag", "Send onSuccess!");
            }

            @Override
            public void onFailure(BleException exception) {
                Log.e("tag", "Send onFail!");
            }
        });
    }

    /**
     * freq and encrypt are passed on unchanged as JSON numbers.
     */
    public void configWifi(String ssid,String pwd,int freq,int encrypt){
        String nowMsgId = System.currentTimeMillis() + "";
        // Keeps the last five digits of the current time in milliseconds, so a time ending in
        // 12345 gives msgid "12345".
        nowMsgId = nowMsgId.substring(nowMsgId.length() - 5);
        JSONObject sendData = null;
        try {
            sendData = new JSONObject();
            // The network goes in "value" of a cmd 1 message, as AddDevice3Fragment sends it.
            sendData.put("msgid",nowMsgId);
            sendData.put("cmd",1);
            JSONObject value = new JSONObject();
            value.put("ssid",ssid);
            value.put("passwd",pwd);
            value.put("freq",freq);
            value.put("encrypt",encrypt);
            sendData.put("value",value);
        } catch (Exception e) {
            e.printStackTrace();
            sendData = null;
        }

        if (sendData != null){
            sendPackToWifiConfig(sendData);
        }
    }

}
