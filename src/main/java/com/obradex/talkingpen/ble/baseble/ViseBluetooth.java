package com.obradex.talkingpen.ble.baseble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obradex.talkingpen.ble.baseble.callback.IConnectCallback;
import com.obradex.talkingpen.ble.baseble.callback.data.ICharacteristicCallback;
import com.obradex.talkingpen.ble.baseble.common.State;
import com.obradex.talkingpen.ble.baseble.exception.BleException;
import com.obradex.talkingpen.ble.baseble.model.BluetoothLeDevice;
import com.obradex.talkingpen.ble.baseble.utils.BleUtil;
import com.obradex.talkingpen.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide BLE client: LE scan, one GATT link at a time, characteristic writes and
 * notifications. Call it from the main thread. Every IConnectCallback, ICharacteristicCallback and
 * ScanCallback call is posted to the main thread, never made from inside the caller's own call.
 * GATT operations (descriptor and characteristic writes) run one after another.
 */
@SuppressWarnings("deprecation")
public class ViseBluetooth {

    private static final String TAG = "Ble";
    /** Client Characteristic Configuration descriptor. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Default ATT payload: longer writes are sent in pieces of this size. */
    private static final int PACKET_SIZE = 20;
    /**
     * Connect plus service discovery must finish within this time. It is below the callers' own
     * 10 s connect timeout, so an attempt they gave up on is never reported as a late success.
     */
    private static final long CONNECT_TIMEOUT = 8000;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 0x21;
    private static final int REQUEST_ENABLE_BLUETOOTH = 0x22;

    private static volatile ViseBluetooth instance;

    private Handler handler;
    private Context context;

    private BluetoothGatt gatt;
    private GattCallback gattCallback;
    private IConnectCallback connectCallback;
    /**
     * volatile because getState and isConnected may be read off the main thread.
     */
    private volatile State state = State.DISCONNECT;
    /** True from service discovery until the link ends. */
    private volatile boolean connected = false;

    /** Notification sinks of the current link, by characteristic UUID. */
    private final Map<UUID, ICharacteristicCallback> notifyCallbacks = new HashMap<>();
    /**
     * Operations waiting to start; currentOp is the one in flight. Android allows one outstanding
     * GATT request per link, so each starts only after the previous one's callback.
     */
    private final LinkedList<Op> ops = new LinkedList<>();
    private Op currentOp;

    /** Running scans: caller's callback to the forwarder handed to the platform. */
    private final Map<ScanCallback, ScanForwarder> scans = new HashMap<>();

    /**
     * Does nothing once the attempt has succeeded or ended; every path out of connecting also
     * removes it.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == State.CONNECT_PROCESS) {
                failConnect("connect timeout");
            }
        }
    };

    private ViseBluetooth() {
    }

    public static ViseBluetooth getInstance() {
        // Double-checked creation; the volatile field makes the finished object visible to other
        // threads.
        if (instance == null) {
            synchronized (ViseBluetooth.class) {
                if (instance == null) {
                    instance = new ViseBluetooth();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context. Calling it again only replaces the context; a live link stays.
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // The application context is kept, so the singleton does not hold on to an Activity.
        this.context = app != null ? app : context;
    }

    /**
     * True when coarse or fine location is granted (needed for LE scans before Android 12).
     */
    public static boolean hasLocatePermission(Context context) {
        if (context == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when Bluetooth can be used now. Otherwise it asks for what is missing (the Android 12
     * scan/connect permissions, then switching Bluetooth on) and returns false at once; the user
     * taps again after answering.
     */
    public static boolean checkAndSetBluetoothReqPermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The Android 12 permissions apply only when both the device and the app's target are at
        // Android 12 or above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
            List<String> missing = new ArrayList<>();
            for (String permission : new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_BLUETOOTH_PERMISSION);
                return false;
            }
        }
        BluetoothAdapter adapter = BleUtil.getBluetoothAdapter(activity);
        if (adapter == null) {
            LogUtil.e(TAG, "no Bluetooth adapter");
            return false;
        }
        if (!BleUtil.isBleEnable(activity)) {
            BleUtil.enableBluetooth(activity, REQUEST_ENABLE_BLUETOOTH);
            return false;
        }
        return true;
    }

    /**
     * Starts an unfiltered low-latency LE scan; results go to callback on the main thread until
     * stopLeScan(callback). Does nothing when Bluetooth is off or init has not run.
     */
    public void startLeScan(ScanCallback callback) {
        if (callback == null) {
            return;
        }
        // A callback never has two forwarders: starting again replaces its earlier scan.
        stopLeScan(callback);
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            LogUtil.e(TAG, "scan not started: Bluetooth unavailable");
            return;
        }
        ScanForwarder forwarder = new ScanForwarder(callback);
        scans.put(callback, forwarder);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(null, settings, forwarder);
        } catch (SecurityException | IllegalStateException e) {
            scans.remove(callback);
            forwarder.active = false;
            LogUtil.e(TAG, "scan not started: " + e);
        }
    }

    /**
     * Stops the scan started with callback; quiet when there is none. Results already queued for
     * it are dropped.
     */
    public void stopLeScan(ScanCallback callback) {
        if (callback == null) {
            return;
        }
        ScanForwarder forwarder = scans.remove(callback);
        if (forwarder == null) {
            return;
        }
        // Cleared before stopScan, so results already posted to the main thread are dropped when
        // they run.
        forwarder.active = false;
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(forwarder);
        } catch (SecurityException | IllegalStateException e) {
            LogUtil.e(TAG, "scan stop failed: " + e);
        }
    }

    public void connect(BluetoothLeDevice device, boolean autoConnect, IConnectCallback callback) {
        connect(device != null ? device.getDevice() : null, autoConnect, callback);
    }

    /**
     * Opens the single GATT link, replacing any previous one (whose callback then hears
     * onDisconnect, or onConnectFailure if it was still connecting). Success is reported after
     * service discovery. autoConnect is not passed on: a direct connect is used, because Android's
     * background connect can take far longer than the callers wait.
     */
    public void connect(BluetoothDevice device, boolean autoConnect, IConnectCallback callback) {
        // Done first, even for a null device: the previous link's callback is always posted before
        // this call's own failure, and the main thread runs them in that order.
        endLink("connection replaced");
        if (device == null || callback == null) {
            if (callback != null) {
                postConnectFailure(callback, "no device");
            }
            return;
        }
        if (context == null) {
            postConnectFailure(callback, "ViseBluetooth not initialised");
            return;
        }
        // Set before connectGatt so a failConnect from a null result reaches this callback and
        // onMain accepts this link's events.
        connectCallback = callback;
        state = State.CONNECT_PROCESS;
        GattCallback gc = new GattCallback();
        gattCallback = gc;
        BluetoothGatt g;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // false is a direct connect; TRANSPORT_LE keeps a dual-mode device on LE.
                g = device.connectGatt(context, false, gc, BluetoothDevice.TRANSPORT_LE);
            } else {
                g = device.connectGatt(context, false, gc);
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "connectGatt refused: " + e);
            g = null;
        }
        if (g == null) {
            failConnect("connectGatt failed");
            return;
        }
        gatt = g;
        // The timeout covers the connect and the service discovery.
        main().postDelayed(connectTimeout, CONNECT_TIMEOUT);
    }

    public State getState() {
        return state;
    }

    /**
     * True while the link is up with its services discovered.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Ends the link or the attempt. Its callback hears onDisconnect (onConnectFailure if it was
     * still connecting); writes still pending fail. Safe when nothing is connected.
     */
    public void disconnect() {
        endLink("connection cancelled");
    }

    /**
     * Enables notification (or indication) of characteristic on the current link and writes its
     * CCC descriptor. Afterwards every packet the device sends on it reaches callback.onSuccess,
     * with just that packet's bytes as the value. Nothing is reported when the enable succeeds.
     */
    public void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 ICharacteristicCallback callback, boolean isIndication) {
        BluetoothGatt g = gatt;
        if (characteristic == null || g == null || !connected) {
            postFailure(callback, "not connected");
            return;
        }
        boolean enabled;
        try {
            enabled = g.setCharacteristicNotification(characteristic, true);
        } catch (SecurityException e) {
            enabled = false;
        }
        if (!enabled) {
            postFailure(callback, "notification refused: " + characteristic.getUuid());
            return;
        }
        // Registered before the descriptor write, so packets arriving right after the enable are
        // not dropped. Without a CCC descriptor the callback stays registered but hears nothing.
        if (callback != null) {
            notifyCallbacks.put(characteristic.getUuid(), callback);
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            LogUtil.e(TAG, "no CCC descriptor on " + characteristic.getUuid());
            return;
        }
        Op op = new Op();
        op.characteristic = characteristic;
        op.descriptor = descriptor;
        op.data = isIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        op.callback = callback;
        // Waits behind any writes already queued.
        ops.add(op);
        nextOp();
    }

    /**
     * Writes data to characteristic with response, in pieces of 20 bytes when longer. callback
     * hears exactly once: onSuccess (value = all of data) after the last piece, or onFailure.
     */
    public void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                    byte[] data, ICharacteristicCallback callback) {
        if (gatt == null || characteristic == null || data == null) {
            postFailure(callback, "nothing to write");
            return;
        }
        // Only the current link is accepted; a GATT object from a replaced link is refused.
        if (gatt != this.gatt || !connected) {
            postFailure(callback, "not connected");
            return;
        }
        Op op = new Op();
        op.characteristic = characteristic;
        // Copied so the caller can reuse its array without changing what is sent.
        op.data = Arrays.copyOf(data, data.length);
        op.callback = callback;
        ops.add(op);
        nextOp();
    }

    // ---- link ----

    /**
     * Closes the GATT and tells its callback, which is then forgotten.
     */
    private void endLink(String reason) {
        main().removeCallbacks(connectTimeout);
        final IConnectCallback callback = connectCallback;
        // Read before closeGatt clears them; they decide which callback is heard.
        boolean wasConnected = connected;
        boolean wasConnecting = state == State.CONNECT_PROCESS;
        connectCallback = null;
        List<Op> pending = closeGatt();
        state = State.DISCONNECT;
        if (callback != null) {
            if (wasConnected) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnect();
                    }
                });
            } else if (wasConnecting) {
                postConnectFailure(callback, reason);
            }
        }
        // Pending writes fail after the link callback has been posted.
        failOps(pending, reason);
    }

    private void failConnect(String reason) {
        LogUtil.e(TAG, "connect failed: " + reason);
        main().removeCallbacks(connectTimeout);
        IConnectCallback callback = connectCallback;
        connectCallback = null;
        failOps(closeGatt(), reason);
        // Unlike endLink, which leaves DISCONNECT, a failed attempt leaves CONNECT_FAILURE.
        state = State.CONNECT_FAILURE;
        if (callback != null) {
            postConnectFailure(callback, reason);
        }
    }

    /**
     * Disconnects and closes the GATT, drops notification sinks; returns the writes not done.
     */
    private List<Op> closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        // From here onMain drops any event of the old link still queued.
        gattCallback = null;
        connected = false;
        notifyCallbacks.clear();
        List<Op> pending = new ArrayList<>();
        // The write in flight fails first, then the queue in order.
        if (currentOp != null) {
            pending.add(currentOp);
            currentOp = null;
        }
        pending.addAll(ops);
        ops.clear();
        if (g != null) {
            try {
                // close releases the client, so no further events come from this GATT.
                g.disconnect();
                g.close();
            } catch (SecurityException e) {
                LogUtil.e(TAG, "close failed: " + e);
            }
        }
        return pending;
    }

    private void onConnectionStateChange(int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // Only a link still connecting starts discovery; a repeated connected event is
            // ignored.
            if (state != State.CONNECT_PROCESS || gatt == null) {
                return;
            }
            boolean started;
            try {
                started = gatt.discoverServices();
            } catch (SecurityException e) {
                started = false;
            }
            if (!started) {
                failConnect("service discovery not started");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            if (state == State.CONNECT_PROCESS) {
                failConnect("connect failed, status " + status);
            } else if (connected) {
                LogUtil.e(TAG, "link lost, status " + status);
                endLink("link lost");
            }
        }
    }

    private void onServicesDiscovered(int status) {
        if (state != State.CONNECT_PROCESS || gatt == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failConnect("service discovery failed, status " + status);
            return;
        }
        main().removeCallbacks(connectTimeout);
        state = State.CONNECT_SUCCESS;
        connected = true;
        final IConnectCallback callback = connectCallback;
        // Captured so the callback gets this link's GATT even if another connect runs before the
        // post does.
        final BluetoothGatt g = gatt;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectSuccess(g, status);
                }
            });
        }
    }

    private void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Packets of characteristics without a registered callback are dropped.
        final ICharacteristicCallback callback = notifyCallbacks.get(characteristic.getUuid());
        if (callback == null) {
            return;
        }
        final BluetoothGattCharacteristic snapshot = snapshot(characteristic, value);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(snapshot);
            }
        });
    }

    // ---- operation queue ----

    /** One queued GATT operation: a descriptor write when descriptor is set, else a data write. */
    private static class Op {
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] data;
        ICharacteristicCallback callback;
        /** Bytes of data already written, and the size of the piece in flight. */
        int offset;
        int piece;
    }

    private void nextOp() {
        // A write that fails to start is reported, and the next one is tried at once; the loop
        // stops when one is in flight.
        while (currentOp == null && !ops.isEmpty()) {
            Op op = ops.removeFirst();
            currentOp = op;
            if (!startOp(op)) {
                currentOp = null;
                if (op.descriptor != null) {
                    // A failed enable leaves no callback registered for that characteristic.
                    notifyCallbacks.remove(op.characteristic.getUuid());
                }
                postFailure(op.callback, (op.descriptor != null ? "descriptor" : "characteristic")
                        + " write not started: " + op.characteristic.getUuid());
            }
        }
    }

    private boolean startOp(Op op) {
        BluetoothGatt g = gatt;
        if (g == null) {
            return false;
        }
        try {
            if (op.descriptor != null) {
                op.descriptor.setValue(op.data);
                return g.writeDescriptor(op.descriptor);
            }
            return writePiece(g, op);
        } catch (SecurityException e) {
            return false;
        }
    }

    private boolean writePiece(BluetoothGatt g, Op op) {
        BluetoothGattCharacteristic c = op.characteristic;
        // 45 bytes go as 20, 20 and 5. Empty data sends one empty piece and then succeeds.
        op.piece = Math.min(PACKET_SIZE, op.data.length - op.offset);
        // Writes with response only where the characteristic allows it; otherwise its current
        // write type stays.
        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        c.setValue(Arrays.copyOfRange(op.data, op.offset, op.offset + op.piece));
        return g.writeCharacteristic(c);
    }

    private void onCharacteristicWrite(int status) {
        Op op = currentOp;
        // Ignored when no write is in flight, or when the operation in flight is a descriptor
        // write.
        if (op == null || op.descriptor != null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishOp(op, "write failed, status " + status);
            return;
        }
        op.offset += op.piece;
        if (op.offset < op.data.length) {
            boolean started;
            try {
                started = gatt != null && writePiece(gatt, op);
            } catch (SecurityException e) {
                started = false;
            }
            if (!started) {
                finishOp(op, "write interrupted at byte " + op.offset);
            }
            return;
        }
        // All pieces confirmed.
        finishOp(op, null);
    }

    private void onDescriptorWrite(int status) {
        Op op = currentOp;
        if (op == null || op.descriptor == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifyCallbacks.remove(op.characteristic.getUuid());
            finishOp(op, "notification enable failed, status " + status);
            return;
        }
        // Enabled: nothing is reported, so every onSuccess on this callback is a received packet.
        currentOp = null;
        nextOp();
    }

    /**
     * Reports the current write (failure when error is set), then starts the next operation.
     */
    private void finishOp(Op op, String error) {
        currentOp = null;
        if (error != null) {
            postFailure(op.callback, error);
        } else if (op.callback != null) {
            final ICharacteristicCallback callback = op.callback;
            // The snapshot holds all of data, not just the last piece.
            final BluetoothGattCharacteristic snapshot = snapshot(op.characteristic, op.data);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(snapshot);
                }
            });
        }
        // The next operation starts only after this one's result has been posted.
        nextOp();
    }

    private void failOps(List<Op> pending, String reason) {
        for (Op op : pending) {
            postFailure(op.callback, reason);
        }
    }

    // ---- helpers ----

    /**
     * A detached copy of the characteristic holding value, so later packets cannot overwrite what
     * a callback reads.
     */
    private static BluetoothGattCharacteristic snapshot(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
        // A null value gives an empty array.
        copy.setValue(value != null ? Arrays.copyOf(value, value.length) : new byte[0]);
        return copy;
    }

    private void postFailure(final ICharacteristicCallback callback, String description) {
        if (callback == null) {
            return;
        }
        final BleException exception = new BleException(description);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(exception);
            }
        });
    }

    private void postConnectFailure(final IConnectCallback callback, String description) {
        final BleException exception = new BleException(description);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectFailure(exception);
            }
        });
    }

    private void post(Runnable runnable) {
        main().post(runnable);
    }

    private Handler main() {
        // Always bound to the main looper, whichever thread calls first.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BleUtil.getBluetoothAdapter(context);
        if (adapter == null) {
            return null;
        }
        try {
            // Null when Bluetooth is off; a missing permission also gives null.
            return adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Receives the platform's GATT events (on a binder thread) and moves them to the main thread.
     * Events of a link that has since been replaced or closed are dropped.
     */
    private class GattCallback extends BluetoothGattCallback {

        private void onMain(final Runnable runnable) {
            main().post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the post runs on the main thread, so events queued before the
                    // link was replaced or closed are dropped as well.
                    if (gattCallback == GattCallback.this) {
                        runnable.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ViseBluetooth.this.onConnectionStateChange(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ViseBluetooth.this.onServicesDiscovered(status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ViseBluetooth.this.onCharacteristicWrite(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ViseBluetooth.this.onDescriptorWrite(status);
                }
            });
        }

        /** Before Android 13, and when called directly: the value is in the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        /** Android 13 and later: does not chain to the older method, so each packet arrives once. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }

        private void changed(final BluetoothGattCharacteristic characteristic, byte[] value) {
            if (characteristic == null) {
                return;
            }
            // Copied on the binder thread before posting, since the characteristic's value can
            // change with the next packet.
            final byte[] copy = value != null ? Arrays.copyOf(value, value.length) : new byte[0];
            onMain(new Runnable() {
                @Override
                public void run() {
                    ViseBluetooth.this.onCharacteristicChanged(characteristic, copy);
                }
            });
        }
    }

    /**
     * Hands the platform's scan results to the caller's callback on the main thread, only while
     * that scan is still running.
     */
    private class ScanForwarder extends ScanCallback {
        private final ScanCallback target;
        private volatile boolean active = true;

        ScanForwarder(ScanCallback target) {
            this.target = target;
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            main().post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the post runs, so results queued before stopLeScan never reach
                    // the caller.
                    if (active) {
                        target.onScanResult(callbackType, result);
                    }
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            main().post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        target.onBatchScanResults(results);
                    }
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            main().post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        // The failed scan is removed, so a later stopLeScan is quiet and
                        // startLeScan begins afresh.
                        active = false;
                        scans.remove(target);
                        target.onScanFailed(errorCode);
                    }
                }
            });
        }
    }
}
