// Stands in for the talking pen's Bluetooth LE side (Wi-Fi set-up and reader services), played inside Robolectric's Bluetooth shadows.
package com.obradex.talkingpen.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One pen as the phone's radio sees it. Once powered on it advertises the Wi-Fi set-up service
 * (FD10: write FF01, notify FF02) and the reader service (ED10: write EE01, notify EE02) and
 * accepts one GATT link. Both directions use the pen's framing: 0x1xxx header, then a 1-byte
 * length (header bit 0 clear) or a 2-byte one, then the payload, cut into 20-byte pieces.
 * Set-up: the app writes {"cmd":1,"value":{ssid,passwd,uid,deviceid}}; the pen answers cmd 2
 * (10000 accepted, 10001 refused), then tries the network: cmd 3 20000 once joined and online at
 * the server as the pen of that uid, 20001 on a wrong password, nothing while the network is out
 * of its reach. Reader: the pen sends code frames CC d1 d2 d3 d4 ~sum 33 (header 10 80) and
 * reads the same frames from the app.
 */
public class BlePen {

    private static final UUID WIFI_SERVICE = uuid16(0xFD10);
    private static final UUID WIFI_WRITE = uuid16(0xFF01);
    private static final UUID WIFI_NOTIFY = uuid16(0xFF02);
    private static final UUID READER_SERVICE = uuid16(0xED10);
    private static final UUID READER_WRITE = uuid16(0xEE01);
    private static final UUID READER_NOTIFY = uuid16(0xEE02);
    private static final UUID CLIENT_CONFIG = uuid16(0x2902);
    private static final int PIECE = 20;
    /** Answer times of the pen: the set-up reply, and joining a network. */
    private static final long ANSWER_MS = 100;
    private static final long JOIN_MS = 2000;

    private final String name;
    private final long deviceId;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Wi-Fi networks within the pen's reach: SSID to password. */
    private final Map<String, String> networks = new HashMap<>();
    private boolean accepting = true;
    private PenStandIn net;

    // The current link: the GATT the phone opened, its callback, and what the pen keeps per link.
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> notifiers = new HashMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Map<UUID, Assembler> incoming = new HashMap<>();
    private final List<Integer> appCodes = new ArrayList<>();

    public BlePen(String name, String address, long deviceId) {
        this.name = name;
        this.deviceId = deviceId;
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Puts a Wi-Fi network within the pen's reach. */
    public void network(String ssid, String password) {
        networks.put(ssid, password);
    }

    /** While false, a connection attempt is answered with a GATT error (133). */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    /**
     * Starts advertising: scans already running hear it at once, later scans when they start.
     * The phone's Bluetooth must be on.
     */
    public void powerOn() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("the phone's Bluetooth is off");
        }
        ScanResult ad = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(scanner).addScanResult(ad);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
        }
    }

    public boolean isLinked() {
        return gatt != null;
    }

    /** Codes the app wrote on the reader service, in order (the disconnect frame reads as 0). */
    public List<Integer> appCodes() {
        return new ArrayList<>(appCodes);
    }

    /**
     * Sends the code frames back to back on the reader service, in 20-byte notifications (two
     * frames share one). False when the app has not enabled them.
     */
    public boolean sendCodes(int... codes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int code : codes) {
            byte[] frame = codeFrame(code);
            out.write(frame, 0, frame.length);
        }
        return notifyPieces(READER_NOTIFY, out.toByteArray(), PIECE);
    }

    /** Sends these notifications on the reader service as they are, one by one. */
    public boolean sendReaderPieces(byte[]... pieces) {
        if (!canNotify(READER_NOTIFY)) {
            return false;
        }
        for (byte[] piece : pieces) {
            notifyApp(READER_NOTIFY, piece);
        }
        return true;
    }

    /** The pen ends the link (switched off or out of range). */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** A code frame as the pen sends it: 10 80 07 CC d1 d2 d3 d4 ~(d1+d2+d3+d4) 33. */
    public static byte[] codeFrame(int code) {
        byte[] f = {0x10, (byte) 0x80, 0x07, (byte) 0xCC,
                (byte) (code >>> 24), (byte) (code >>> 16), (byte) (code >>> 8), (byte) code, 0, 0x33};
        int sum = 0;
        for (int i = 4; i < 8; i++) {
            sum += f[i] & 0xFF;
        }
        f[8] = (byte) ~sum;
        return f;
    }

    // ---- link ----

    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback callback = shadow.getGattCallback();
        if (!accepting || gatt != null) {
            callback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        gatt = g;
        app = callback;
        notifiers.clear();
        notifying.clear();
        incoming.clear();
        shadow.addDiscoverableService(service(shadow, WIFI_SERVICE, WIFI_WRITE, WIFI_NOTIFY));
        shadow.addDiscoverableService(service(shadow, READER_SERVICE, READER_WRITE, READER_NOTIFY));
        shadow.setGattCallback(new Link(callback));
        shadow.notifyConnection(device.getAddress());
    }

    private BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid, UUID write, UUID notify) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(w);
        service.addCharacteristic(n);
        shadow.allowCharacteristicNotification(n);
        notifiers.put(notify, n);
        return service;
    }

    private void endLink() {
        gatt = null;
        app = null;
        notifying.clear();
        incoming.clear();
    }

    /** Sits between the platform GATT and the app's callback: what the app writes reaches the pen here. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Link(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                endLink();
            }
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(uuid);
            } else {
                notifying.add(uuid);
            }
            target.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] piece = c.getValue();
            target.onCharacteristicWrite(g, c, status);
            if (g == gatt && piece != null) {
                received(c.getUuid(), piece);
            }
        }
    }

    // ---- what the app sends ----

    private void received(UUID characteristic, byte[] piece) {
        Assembler a = incoming.get(characteristic);
        if (a == null) {
            a = new Assembler();
            incoming.put(characteristic, a);
        }
        for (byte[][] frame : a.add(piece)) {
            int header = ((frame[0][0] & 0xFF) << 8) | (frame[0][1] & 0xFF);
            if (WIFI_WRITE.equals(characteristic)) {
                setUp(new String(frame[1], StandardCharsets.UTF_8));
            } else if (READER_WRITE.equals(characteristic) && (header & 0xF80) != 0) {
                Integer code = decode(frame[1]);
                if (code != null) {
                    appCodes.add(code);
                }
            }
        }
    }

    /** The code of a CC d1 d2 d3 d4 ~sum 33 payload, or null when it is not one. */
    private static Integer decode(byte[] p) {
        if (p.length != 7 || (p[0] & 0xFF) != 0xCC || p[6] != 0x33) {
            return null;
        }
        int sum = (p[1] & 0xFF) + (p[2] & 0xFF) + (p[3] & 0xFF) + (p[4] & 0xFF);
        if (((~sum) & 0xFF) != (p[5] & 0xFF)) {
            return null;
        }
        return ((p[1] & 0xFF) << 24) | ((p[2] & 0xFF) << 16) | ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
    }

    private void setUp(String json) {
        final String msgid;
        final String ssid;
        final String passwd;
        final long uid;
        try {
            JSONObject request = new JSONObject(json);
            if (request.optInt("cmd") != 1) {
                return;
            }
            JSONObject value = request.getJSONObject("value");
            msgid = request.optString("msgid");
            ssid = value.optString("ssid");
            passwd = value.optString("passwd");
            uid = value.optLong("uid");
        } catch (Exception e) {
            return;
        }
        final boolean accepted = !ssid.isEmpty() && uid > 0;
        final BluetoothGatt link = gatt;
        handler.postDelayed(() -> {
            answer(link, msgid, 2, accepted ? 10000 : 10001);
            if (accepted) {
                handler.postDelayed(() -> join(link, msgid, ssid, passwd, uid), JOIN_MS);
            }
        }, ANSWER_MS);
    }

    private void join(BluetoothGatt link, String msgid, String ssid, String passwd, long uid) {
        if (!networks.containsKey(ssid)) {
            return; // out of reach: the pen keeps looking and says nothing
        }
        if (!networks.get(ssid).equals(passwd)) {
            answer(link, msgid, 3, 20001);
            return;
        }
        if (net == null) {
            net = new PenStandIn(deviceId);
        }
        net.bindTo(uid);
        net.online();
        answer(link, msgid, 3, 20000);
    }

    /** A set-up reply {"msgid","cmd","value":{"code"}} in a 10 00 LL frame, if the link is still the same. */
    private void answer(BluetoothGatt link, String msgid, int cmd, int code) {
        if (link != gatt) {
            return;
        }
        try {
            JSONObject reply = new JSONObject();
            reply.put("msgid", msgid);
            reply.put("cmd", cmd);
            reply.put("value", new JSONObject().put("code", code));
            notifyPieces(WIFI_NOTIFY, frame(0x1000, reply.toString().getBytes(StandardCharsets.UTF_8)), PIECE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what the pen sends ----

    private static byte[] frame(int header, byte[] payload) {
        boolean large = payload.length >= 0x100;
        int head = large ? 4 : 3;
        byte[] f = new byte[head + payload.length];
        header = large ? header | 1 : header & ~1;
        f[0] = (byte) (header >> 8);
        f[1] = (byte) header;
        if (large) {
            f[2] = (byte) (payload.length >> 8);
            f[3] = (byte) payload.length;
        } else {
            f[2] = (byte) payload.length;
        }
        System.arraycopy(payload, 0, f, head, payload.length);
        return f;
    }

    private boolean canNotify(UUID characteristic) {
        return gatt != null && notifying.contains(characteristic);
    }

    private boolean notifyPieces(UUID characteristic, byte[] data, int size) {
        if (!canNotify(characteristic)) {
            return false;
        }
        for (int i = 0; i < data.length; i += size) {
            notifyApp(characteristic, Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        return true;
    }

    private void notifyApp(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = notifiers.get(characteristic);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value.clone());
    }

    /** Flags, the two 16-bit service UUIDs (FD10, ED10) and the complete local name. */
    private byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06, 5, 0x03, 0x10, (byte) 0xFD, 0x10, (byte) 0xED}, 0, 9);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        return ad.toByteArray();
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", id));
    }

    /** Joins pieces into frames of the pen's framing; bytes that cannot start a frame are dropped. */
    private static class Assembler {
        private byte[] buf = new byte[0];

        /** The frames completed by this piece, each as {header bytes, payload}. */
        List<byte[][]> add(byte[] piece) {
            byte[] b = Arrays.copyOf(buf, buf.length + piece.length);
            System.arraycopy(piece, 0, b, buf.length, piece.length);
            List<byte[][]> frames = new ArrayList<>();
            while (b.length >= 3) {
                if ((b[0] & 0xF0) != 0x10) {
                    b = new byte[0];
                    break;
                }
                boolean large = (b[1] & 1) != 0;
                int head = large ? 4 : 3;
                if (b.length < head) {
                    break;
                }
                int len = large ? ((b[2] & 0xFF) << 8) | (b[3] & 0xFF) : b[2] & 0xFF;
                if (b.length < head + len) {
                    break;
                }
                frames.add(new byte[][]{Arrays.copyOf(b, 2), Arrays.copyOfRange(b, head, head + len)});
                b = Arrays.copyOfRange(b, head + len, b.length);
            }
            buf = b;
            return frames;
        }
    }
}
