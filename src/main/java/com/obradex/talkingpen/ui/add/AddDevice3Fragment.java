/*
 * Runs the Bluetooth LE setup flow that hands Wi‑Fi credentials to a pen: it scans for devices
 * advertising the 0000FD10 service, lists them, connects to the one tapped, sends a framed JSON
 * message over the write characteristic and reads framed JSON replies from the notify
 * characteristic. The integer `step` drives the screen, and every change of it goes through
 * visibleLayout, which shows one of six layouts and arms that step's timeout. Scan results, GATT
 * callbacks, reply parsing, a server online poll and an EventBus event all move `step` forward.
 * Outgoing frames go through one queue so that only one characteristic write is in flight at a
 * time.
 */
package com.obradex.talkingpen.ui.add;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.ble.baseble.callback.IConnectCallback;
import com.obradex.talkingpen.ble.baseble.callback.data.ICharacteristicCallback;
import com.obradex.talkingpen.ble.baseble.exception.BleException;
import com.obradex.talkingpen.ble.baseble.utils.HexUtil;
import com.obradex.talkingpen.http.DeviceInfo;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.util.MyConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AddDevice3Fragment extends Fragment implements View.OnClickListener {
    private String s_sid;
    private String password;

    private View root;

    private View scan_layout;
    private View connect_layout;
    private View retry_layout;
    private View success_layout;
    private View timeout_layout;
    private View device_layout;

    /**
     * Service UUID used both to pick devices out of scan results and to pick the GATT service
     * after connecting; wifiWrite carries outgoing frames and wifiNotify delivers replies.
     */
    private UUID wifiService = UUID.fromString("0000FD10-0000-1000-8000-00805f9b34fb");
    private UUID wifiWrite = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
    private UUID wifiNotify = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");

    /**
     * Set on connect success and cleared on disconnect or connect failure; writes and the queued
     * send both require it and mCharacteristic to be non-null.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic = null;

    /**
     * Values for `step`, one per layout shown by visibleLayout; SCAN is the start state and
     * SUCCESS, TIMEOUT and RETRY end an attempt.
     */
    private final int SCAN = 0;
    private final int CONNECT = 1;
    private final int DEVICE = 2;
    private final int TIMEOUT = 3;
    private final int RETRY = 4;
    private final int SUCCESS = 5;

    private int step = SCAN;

    private Handler handler = new Handler();
    /**
     * Scan timeout armed for 15 s on entering SCAN; it only switches to RETRY when nothing was
     * found, and a new scan result cancels it anyway.
     */
    private Runnable scanRun = new Runnable() {
        @Override
        public void run() {
            if (list.size() <= 0) {
                ViseBluetooth.getInstance().stopLeScan(scanCallback);
                step = RETRY;
                visibleLayout();
            }
        }
    };
    /**
     * Connect timeout: armed for 10 s when a device is tapped and re-armed for 30 s on connect
     * success, so the whole exchange must finish or reach another step first.
     */
    private Runnable connectRun = new Runnable() {
        @Override
        public void run() {
            ViseBluetooth.getInstance().stopLeScan(scanCallback);
            if (mCharacteristic != null && ViseBluetooth.getInstance().isConnected()) {
                ViseBluetooth.getInstance().disconnect();
            }
            step = TIMEOUT;
            visibleLayout();
        }
    };
    /**
     * Posted 800 ms after the write characteristic is found; the credentials come from the
     * JYPenHttpApi singleton, and nothing is sent if the link dropped in the meantime.
     */
    private Runnable sendPassword = new Runnable() {
        @Override
        public void run() {
            if (mCharacteristic != null && mGatt != null) {
                String id = JYPenHttpApi.getInstance().getS_sid();
                String pw = JYPenHttpApi.getInstance().getPassword();
                int uid = JYPenHttpApi.getInstance().getUserInfo().getUid();
                long deviceId = JYPenHttpApi.getInstance().getDeviceInfo().getDeviceId();
                configWifi(id, pw, uid, deviceId);
            }
        }
    };

    /**
     * Reassembly state for one incoming frame: receivePack is non-null only while a frame is
     * partly received, receiveLength is its payload size from the header and receivePosition
     * counts payload bytes copied so far.
     */
    private byte[] receivePack = null;
    private int receiveLength;
    private int receiveHeader;
    private int receivePosition = 0;

    /**
     * Notification listener on the wifiNotify characteristic; each notification may hold a whole
     * frame, part of one, or the end of one followed by the start of the next.
     */
    private ICharacteristicCallback bleCallback = new ICharacteristicCallback() {
        @Override
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            if (characteristic != null && characteristic.getValue() != null) {
                byte[] cmd = characteristic.getValue();
                // The parser works on a private copy of the notified bytes rather than the array
                // held by the characteristic.
                byte[] pack = new byte[cmd.length];
                System.arraycopy(cmd, 0, pack, 0, cmd.length);
                LogUtil.e("Ble", "notify success::" + HexUtil.encodeHexStr(pack));
                Log.e("tag", "notify success::" +new String(cmd));
                receivePack(pack);
            }
        }

        @Override
        public void onFailure(BleException exception) {
            if (exception == null) return;
            LogUtil.e("Ble", "notify fail:" + exception.getDescription());
        }
    };

    /**
     * Write queue: the head is the frame being written or about to be retried, and it is removed
     * only after a confirmed write or after too many failures.
     */
    private LinkedBlockingDeque<byte[]> linkedBlockingDeque = new LinkedBlockingDeque<>();
    private int sendErrorCount = 0;
    private boolean isSending = false;

    /**
     * Write completion callback that chains the queue: on success it drops the written head and
     * starts writing the next frame, if any.
     */
    private ICharacteristicCallback sendCallback = new ICharacteristicCallback() {
        @Override
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            isSending = false;
            linkedBlockingDeque.removeFirst();
            sendErrorCount = 0;
            LogUtil.e("Ble", "Send ok  :" + characteristic.getValue().length + " bytes");
            byte[] pack = linkedBlockingDeque.peekFirst();
            if (pack != null && mGatt != null && mCharacteristic != null) {
                LogUtil.e("Ble", "send pack to dev:" + pack.length + " bytes");
                isSending = true;
                ViseBluetooth.getInstance().writeCharacteristic(mGatt, mCharacteristic, pack, sendCallback);
            }
        }

        // Failure keeps the head for a retry until the count passes 3: failures one to three
        // resend the same frame, and the fourth drops it and moves on to the next one.
        @Override
        public void onFailure(BleException exception) {
            isSending = false;
            sendErrorCount++;
            LogUtil.e("Ble", "Send onFail!");
            // The count resets here and on any success, so each frame gets its own four attempts.
            if (sendErrorCount > 3) {
                sendErrorCount = 0;
                linkedBlockingDeque.removeFirst();
            }
            byte[] pack = linkedBlockingDeque.peekFirst();
            if (pack != null && mGatt != null && mCharacteristic != null) {
                Log.e("Ble", "send pack to dev:" + pack.length + " bytes");
                isSending = true;
                ViseBluetooth.getInstance().writeCharacteristic(mGatt, mCharacteristic, pack, sendCallback);

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the two strings after recreation; the credentials that are sent are read from
        // JYPenHttpApi in sendPassword.
        if (savedInstanceState != null) {
            s_sid = savedInstanceState.getString("s_sid");
            password = savedInstanceState.getString("password");
        }
        root = inflater.inflate(R.layout.fragment_add_device3, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        scan_layout = root.findViewById(R.id.scan_layout);
        connect_layout = root.findViewById(R.id.connect_layout);
        retry_layout = root.findViewById(R.id.retry_layout);
        success_layout = root.findViewById(R.id.success_layout);
        timeout_layout = root.findViewById(R.id.timeout_layout);
        device_layout = root.findViewById(R.id.device_layout);
        ListView listView = root.findViewById(R.id.devices_list);
        // `list` and the adapter share one list instance, so scan results added to `list` appear
        // after notifyDataSetChanged.
        adapter = new DeviceAdapter(getContext());
        adapter.setDeviceList(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // With `step` still SCAN this starts the BLE scan, so scanning begins as soon as the view
        // exists.
        visibleLayout();
        return root;
    }

    /**
     * Online poll: first run 12 s after connect success, then every 3.5 s while checkOnlineCount
     * stays below 3, so at most three server queries per connection unless the step changes first.
     */
    private int checkOnlineCount = 0;
    private Runnable checkOnline = new Runnable() {
        @Override
        public void run() {
            // Any step other than CONNECT stops the chain here without rescheduling.
            if (step != CONNECT) return;
            JYPenHttpApi.getInstance().deviceInfo(new DirectApCallBack() {
                @Override
                public void onSuccess(Object obj) {
                    // The reply is asynchronous; a detached fragment must not touch its views.
                    if (getActivity() == null) return;
                    boolean isOnline = false;
                    if (obj instanceof  DeviceInfo) {
                        DeviceInfo info = (DeviceInfo)obj;
                        // Online means the server reports no error and a status above zero; only
                        // then, and only if still connecting, does the flow finish as SUCCESS.
                        if (info.getErrNo() == 0 && info.getStatus() > 0) {
                            isOnline = true;
                        }
                    }
                    if (step == CONNECT && isOnline) {
                        step = SUCCESS;
                        visibleLayout();
                    }
                }
            });
            checkOnlineCount++;
            if (checkOnlineCount < 3)
                handler.postDelayed(checkOnline, 3500);
        }
    };

    /**
     * Single point for step changes: it cancels all three step timers first, so a timer armed for
     * an old step never fires in a new one, then hides every layout and shows and arms only the
     * current one.
     */
    private void visibleLayout() {
        handler.removeCallbacks(scanRun);
        handler.removeCallbacks(connectRun);
        handler.removeCallbacks(checkOnline);
        scan_layout.setVisibility(View.GONE);
        connect_layout.setVisibility(View.GONE);
        retry_layout.setVisibility(View.GONE);
        success_layout.setVisibility(View.GONE);
        timeout_layout.setVisibility(View.GONE);
        device_layout.setVisibility(View.GONE);
        switch (step) {
            case SCAN:
                // Clearing `list` makes a rescan start empty, so scanRun's empty check and the
                // first-result switch to DEVICE work again.
                list.clear();
                handler.postDelayed(scanRun, 15000);
                // Stopping before starting avoids running two scans with the same callback when
                // SCAN is entered again after a retry.
                ViseBluetooth.getInstance().stopLeScan(scanCallback);
                ViseBluetooth.getInstance().startLeScan(scanCallback);
                scan_layout.setVisibility(View.VISIBLE);
                break;
            case CONNECT:
                handler.postDelayed(connectRun, 10000);
                connect_layout.setVisibility(View.VISIBLE);
                break;
            case DEVICE:
                device_layout.setVisibility(View.VISIBLE);
                break;
            case TIMEOUT:
                // Button listeners are bound when their layout is first shown; binding again on
                // later visits replaces the same listener.
                root.findViewById(R.id.cancel_btn).setOnClickListener(this);
                root.findViewById(R.id.retry1_btn).setOnClickListener(this);
                timeout_layout.setVisibility(View.VISIBLE);
                break;
            case RETRY:
                retry_layout.setVisibility(View.VISIBLE);
                root.findViewById(R.id.retry_btn).setOnClickListener(this);
                break;
            case SUCCESS:
                success_layout.setVisibility(View.VISIBLE);
                root.findViewById(R.id.done_btn).setOnClickListener(this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life and unregistered in onDestroy, so
        // onEventMainThread only receives while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(scanRun);
        handler.removeCallbacks(connectRun);
        handler.removeCallbacks(checkOnline);
        ViseBluetooth.getInstance().stopLeScan(scanCallback);
        if (mCharacteristic != null) {
            if (ViseBluetooth.getInstance().isConnected())
                ViseBluetooth.getInstance().disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry1_btn:
            case R.id.retry_btn: {
                // A retry drops any live link first, then SCAN clears the list and scans again.
                if (mCharacteristic != null) {
                    if (ViseBluetooth.getInstance().isConnected())
                        ViseBluetooth.getInstance().disconnect();
                }
                step = SCAN;
                visibleLayout();
                break;
            }
            case R.id.next_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_add_device2, null, MyConfig.options);
                break;
            case R.id.done_btn:
            case R.id.cancel_btn:
                // Done and cancel both pop back to the home destination, keeping home on the
                // stack.
                Navigation.findNavController(v).popBackStack(R.id.navigation_home, false);
                break;
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
        }
    }

    private List<ScanResult> list = new ArrayList<ScanResult>();
    private DeviceAdapter adapter;
    /**
     * Tapping a listed device moves to CONNECT before connecting, so connectRun's 10 s timeout
     * covers the connect itself.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < list.size()) {
                step = CONNECT;
                visibleLayout();
                ScanResult item = list.get(position);
                ViseBluetooth.getInstance().connect(item.getDevice(), true, new IConnectCallback() {
                    @Override
                    public void onConnectSuccess(BluetoothGatt gatt, int status) {
                        mGatt = gatt;
                        handler.removeCallbacks(connectRun);
                        handler.postDelayed(connectRun, 30000);
                        checkOnlineCount = 0;
                        handler.removeCallbacks(checkOnline);
                        handler.postDelayed(checkOnline, 12000);
                        displayGattServices(gatt.getServices());
                        LogUtil.e("Ble","onConnectSuccess:" + status + " dev:" + gatt);
                    }

                    @Override
                    public void onConnectFailure(BleException exception) {
                        // Clearing both fields stops sendPassword and setSendPack from writing to
                        // a failed link; the step is left for connectRun to end.
                        mGatt = null;
                        mCharacteristic = null;
                        LogUtil.e("Ble","onConnectFailure:" + exception.getDescription());
                    }

                    @Override
                    public void onDisconnect() {
                        LogUtil.e("Ble","onDisconnect:");
                        mCharacteristic = null;
                        mGatt = null;
                        // A packet cut off by the drop is discarded, so the next link starts clean.
                        receivePack = null;
                    }
                });
            }
        }
    };

    /**
     * Keeps only devices whose scan record lists the 0000FD10 service, deduplicated by MAC
     * address.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results without a device address or scan record can be neither matched nor
            // deduplicated, so they are ignored.
            if (result == null || result.getDevice() == null || result.getDevice().getAddress() == null)
                return;
            ScanRecord record = result.getScanRecord();
            if (record == null)
                return;
            if (record.getServiceUuids() == null)
                return;
            List<ParcelUuid> uuids = record.getServiceUuids();
            boolean isWifiPen = false;
            for (ParcelUuid uuid: uuids) {
                if (uuid.getUuid().compareTo(wifiService) == 0) {
                    isWifiPen = true;
                    break;
                }
            }
            if (isWifiPen) {
                boolean isListed = false;
                // The loop has no break, so it checks all entries; a match at any position marks
                // the device as already listed.
                for (ScanResult item: list) {
                    if (item == null || item.getDevice() == null || item.getDevice().getAddress() == null) continue;
                    if (item.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                        isListed = true;
                    }
                }
                if (!isListed) {
                    list.add(result);
                    adapter.notifyDataSetChanged();
                    // Any new device cancels the scan timeout, and the first one switches SCAN to
                    // DEVICE; later devices are only added to the list.
                    handler.removeCallbacks(scanRun);
                    if (step == SCAN) {
                        step = DEVICE;
                        visibleLayout();
                    }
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

    /**
     * Looks only inside the 0000FD10 service: the notify characteristic gets notifications
     * enabled, and the write characteristic is stored and the credential send scheduled.
     */
    private void displayGattServices(List<BluetoothGattService> bluetoothGattServices) {
        if (bluetoothGattServices == null) return;
        for (BluetoothGattService gattService: bluetoothGattServices) {
            if (gattService.getUuid().compareTo(wifiService) != 0) continue;
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic c : gattCharacteristics) {
                if (c.getUuid().compareTo(wifiNotify) == 0) {
                    ViseBluetooth.getInstance().enableCharacteristicNotification(c, bleCallback, false);
                    continue;
                }
                if (c.getUuid().compareTo(wifiWrite) == 0) {
                    mCharacteristic = c;
                    // Removing before posting keeps a single pending send even if the
                    // characteristic is found more than once.
                    handler.removeCallbacks(sendPassword);
                    handler.postDelayed(sendPassword,800);
                }

            }
        }
    }

    /**
     * Reassembles frames from notification chunks and recurses on leftover bytes. Header: byte 0
     * high nibble must be 1; bit 0 of byte 1 picks small (length in byte 2, payload from byte 3)
     * or large (big‑endian length in bytes 2–3, payload from byte 4). Example: chunk 10 00 05 'a'
     * 'b' starts a 5‑byte payload at position 2; a next chunk of 4 bytes overflows by 1, so 3
     * bytes finish the frame, it is handled, and the 1 leftover byte is re-parsed as a new start.
     */
    private void receivePack(byte[] cmd) {
        if (receivePack == null && cmd.length > 3) {
            byte b1 = cmd[0];
            byte b2 = cmd[1];
            receiveHeader = (b1 * 256 + b2);
            // A chunk whose first nibble is not 1 leaves receivePack null and is dropped whole,
            // since cmd is cleared below.
            if ((receiveHeader & 0xf000) == 0x1000) { // format right
                if ((receiveHeader & 0x01) == 0) { // small pack
                    receiveLength = (cmd[2] & 0xff);
                    receivePack = new byte[receiveLength];
                    // The copy is capped at the declared length; bytes past the frame in this
                    // first chunk are not kept for the next frame.
                    receivePosition = Math.min(cmd.length - 3, receiveLength);
                    System.arraycopy(cmd, 3, receivePack, 0, receivePosition);
                } else { // large pack
                    receiveLength = ((cmd[2] & 0xff) << 8 | cmd[3] & 0xff);
                    receivePack = new byte[receiveLength];
                    receivePosition = Math.min(cmd.length - 4, receiveLength);
                    System.arraycopy(cmd, 4, receivePack, 0, receivePosition);
                }
            }
            cmd = null;
        } else if (receivePack != null) {
            // This chunk ends the current frame: only the missing bytes are copied and the rest
            // becomes cmd, handled by the recursive call after the frame is processed.
            if (receivePosition + cmd.length > receiveLength) {
                int len = receiveLength - receivePosition;
                if  (len <= cmd.length) {
                    System.arraycopy(cmd, 0, receivePack, receivePosition, len);
                    receivePosition += len;
                    byte[] tmp = new byte[cmd.length - len];
                    System.arraycopy(cmd, len, tmp, 0, cmd.length - len);
                    cmd = tmp;
                }
            } else {
                System.arraycopy(cmd, 0, receivePack, receivePosition, cmd.length);
                receivePosition += cmd.length;
                cmd = null;
            }
        } else {
            // too short for a header and nothing pending: drop it
            cmd = null;
        }
        if (receivePack != null)
            LogUtil.e("Ble", "-->::" + HexUtil.encodeHexStr(receivePack));
        // A zero-length frame is complete immediately; receivePack is reset after packPro so the
        // next chunk is read as a new header.
        if (receivePack != null && receiveLength <= receivePosition) {
            packPro();
            receivePack = null;
        }
        if (cmd != null) {
            receivePack(cmd);
        }
    }

    /**
     * Decodes a complete payload as a JSON ReceivePack and acts only while `step` is CONNECT: a
     * cmd 2 reply without code 10000 ends the attempt as TIMEOUT, and a cmd 3 reply ends it as
     * SUCCESS with code 20000 or as TIMEOUT otherwise. Other cmd values are ignored.
     */
    private void packPro() {
        if (receivePack.length <= 3)
            return;
        // only packs with the 0x0f80 header bits clear are handled
        if ((receiveHeader & 0xf80) != 0x00)
            return;
        String jsonString = new String(receivePack);
        LogUtil.e("Ble", "rec::" + jsonString);
        Gson gson = new Gson();
        try {
            // A parse error, or a missing value object in a cmd 2 or 3 reply, throws and lands in
            // the catch, so the reply is ignored and the step is left unchanged.
            ReceivePack pack =  gson.fromJson(jsonString, new TypeToken<ReceivePack>(){}.getType());
            if (pack == null) return;
            if (step != CONNECT) return;
            switch (pack.getCmd()) {
                case 2:
                    if (pack.getValue().getCode() != 10000) {
                        ViseBluetooth.getInstance().disconnect();
                        step = TIMEOUT;
                        visibleLayout();
                    }
                    break;
                case 3:
                    if (pack.getValue().getCode() != 20000) {
                        ViseBluetooth.getInstance().disconnect();
                        step = TIMEOUT;
                        visibleLayout();
                    } else {
                        step = SUCCESS;
                        visibleLayout();
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent msgEvent) {
        if (msgEvent == null || msgEvent.getEvent() == null || getActivity() == null)
            return;
        if ("connected".equals(msgEvent.getEvent()) && step == CONNECT) {
            step = SUCCESS;
            visibleLayout();
        }
    }

    private HashMap<String, JSONObject> sendPack = new HashMap<String, JSONObject>();

    /**
     * Frames JSON for the pen in the header format receivePack parses: 0x10, then 0 with a 1‑byte
     * length for payloads under 256 bytes, else 1 with a 2‑byte big‑endian length. Example: an
     * 80‑byte payload becomes 10 00 50 plus data (83 bytes); 300 bytes becomes 10 01 01 2C plus
     * data (304 bytes).
     */
    private void sendPackToWifiConfig(JSONObject obj) {
        if (obj == null)
            return;
        String jsonString = obj.toString();
        // The length fields count bytes of this encoding, not characters of the string.
        byte[] arr = jsonString.getBytes();
        byte[] pack;
        if (arr.length >= 0x100) {
            pack = new byte[arr.length + 4];
            pack[1] = 1;
            pack[2] = (byte) (arr.length / 256);
            pack[3] = (byte) (arr.length % 256);
            System.arraycopy(arr, 0, pack, 4, arr.length);
        } else {
            pack = new byte[arr.length + 3];
            pack[1] = 0;
            pack[2] = (byte) (arr.length % 256);
            System.arraycopy(arr, 0, pack, 3, arr.length);
        }
        pack[0] =(byte)0x10;
        setSendPack(pack);
    }

    /**
     * Queues a frame and starts writing only when no write is in flight; otherwise sendCallback
     * picks it up after the current write completes. Frames offered while no link is up are
     * discarded, not queued.
     */
    private void setSendPack(byte[] pack) {
        if (mCharacteristic == null || mGatt == null)
            return;
        linkedBlockingDeque.add(pack);
        if (!isSending) {
            pack = linkedBlockingDeque.peekFirst();
            if (pack != null) {
                LogUtil.e("Ble", "send pack to dev:" + pack.length + " bytes");
                isSending = true;
                ViseBluetooth.getInstance().writeCharacteristic(mGatt, mCharacteristic, pack, sendCallback);
            }
        }
    }

    /**
     * Builds the credential message {"msgid":"1234","cmd":1,"value":{ssid,passwd,uid,deviceid}};
     * the pen's replies come back as cmd 2 and cmd 3 frames handled in packPro. If building the
     * JSON throws, nothing is sent and connectRun's timeout ends the attempt.
     */
    public void configWifi(String id, String pwd, int uid, long deviceId) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("msgid", "1234");
            jsonObj.put("cmd", 1);
            JSONObject value = new JSONObject();
            value.put("ssid", id);
            value.put("passwd", pwd);
            value.put("uid", uid);
            value.put("deviceid", deviceId);
            jsonObj.put("value", value);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObj = null;
        }
        if (jsonObj != null)
            sendPackToWifiConfig(jsonObj);
    }
}
