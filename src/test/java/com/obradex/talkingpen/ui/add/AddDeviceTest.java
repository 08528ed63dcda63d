package com.obradex.talkingpen.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.host.BlePen;
import com.obradex.talkingpen.wifi.LocalWifiPwd;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import cn.elvefen.wifitalkingpen.R;

/** Adding a pen: Home → step 1 → step 2 (Wi-Fi) → step 3 (the pen over Bluetooth). */
public class AddDeviceTest extends PenAppTest {
    /**
     * The Bluetooth address given to every BlePen here; step 3's row shows it beside the pen's
     * name.
     */
    private static final String PEN = "F0:45:DA:10:00:01";

    @Test
    public void addsAPenThatThenShowsOnlineOnHome() {
        // 2437 MHz is a 2.4 GHz channel, so step 2 accepts the network and fills its name.
        onWifi("HomeNet", 2437);
        // The 5180 MHz entry is left out of the list expected below, which has only HomeNet and
        // Study.
        wifiScan(network("HomeNet", 2437), network("HomeNet-5G", 5180), network("Study", 2462));
        LocalWifiPwd remembered = new LocalWifiPwd(app());
        // Study's remembered password is what fills the field once Study is chosen.
        remembered.writePwd("Study", "study-pass-1");
        bluetooth(true);
        BlePen pen = new BlePen("TalkingPen", PEN, 3001);
        // The pen's network and password match what the app will send, so its join succeeds.
        pen.network("Study", "study-pass-1");
        pen.powerOn();
        signIn();

        tap(R.id.add_device_btn);
        tap(R.id.next_btn);
        assertEquals(R.id.navigation_add_device2, screen());
        // Location is not allowed yet: the app asks, the user allows it in the system prompt.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.enable_location_title)));
        tapInDialog(R.id.v_confirm);
        allowPermissions();
        assertEquals("HomeNet", text(R.id.s_sid_name));
        // No password is remembered for it: Next waits for one of 8 characters or more.
        assertEquals("", text(R.id.password_edit));
        assertFalse(view(R.id.next_btn).isEnabled());
        // "homenet-pass" has 12 characters, enough to enable Next.
        type(R.id.password_edit, "homenet-pass");
        assertTrue(view(R.id.next_btn).isEnabled());

        // "Change": the scan lists the 2.4 GHz networks; the choice fills its remembered password.
        tap(R.id.change_wifi);
        ListView networks = dialog().findViewById(R.id.dev_list);
        assertEquals(Arrays.asList(Arrays.asList("HomeNet"), Arrays.asList("Study")), rows(networks));
        // Row 1 is Study, the second of the two listed networks.
        tapRow(networks, 1);
        tapInDialog(R.id.v_confirm);
        assertEquals("Study", text(R.id.s_sid_name));
        assertEquals("study-pass-1", text(R.id.password_edit));

        tap(R.id.visible_icon);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, variation());
        tap(R.id.visible_icon);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, variation());

        // Next asks for the Bluetooth permissions; once allowed, step 3 searches for the pen.
        tap(R.id.next_btn);
        allowPermissions();
        assertEquals(R.id.navigation_add_device3, screen());
        ListView pens = (ListView) view(R.id.devices_list);
        assertEquals(Arrays.asList(Arrays.asList("TalkingPen", PEN)), rows(pens));

        tapRow(pens, 0);
        assertTrue(view(R.id.connect_layout).isShown());
        // Four seconds on the clock are enough for the pen to take the settings and answer.
        later(4000);
        assertTrue(screenTexts().toString(), view(R.id.success_layout).isShown());

        tap(R.id.done_btn);
        assertEquals(R.id.navigation_home, screen());
        // Online status comes from the server later, so this waits instead of asserting at once.
        waitUntil("the pen online on Home", () -> activity.getString(R.string.status_online).equals(text(R.id.device_status)));
    }

    @Test
    public void withNoPenAroundRetryScansAgain() {
        phoneOnWifi();
        signIn();
        toStep3();
        // After 15 s with no pen advertising, step 3 gives up and shows the retry layout.
        later(15000);
        assertTrue(view(R.id.retry_layout).isShown());
        assertTrue(screenTexts().contains(activity.getString(R.string.device_pen_not_found)));

        // The pen is powered only after the search has failed, so the single row after Retry comes
        // from the new scan.
        new BlePen("TalkingPen", PEN, 3001).powerOn();
        tap(R.id.retry_btn);
        assertTrue(view(R.id.device_layout).isShown());
        assertEquals(1, ((ListView) view(R.id.devices_list)).getAdapter().getCount());
    }

    /** The pen takes the settings but cannot see the network: after 30 s the timeout screen. */
    @Test
    public void aPenThatNeverComesOnlineEndsOnTheTimeoutScreen() {
        phoneOnWifi();
        BlePen pen = new BlePen("TalkingPen", PEN, 3001);
        pen.powerOn();
        signIn();
        toStep3();
        tapRow((ListView) view(R.id.devices_list), 0);
        // At 12 s the app is still connecting; 20 s more puts it at 32 s, past the limit.
        later(12000);
        assertTrue(view(R.id.connect_layout).isShown());
        later(20000);
        assertTrue(screenTexts().toString(), view(R.id.timeout_layout).isShown());
        // The pen never joined the network.
        assertFalse(pen.isLinked());
    }

    /** cmd 3 with a code other than 20000 (here the pen's wrong-password answer) ends the set-up. */
    @Test
    public void aRefusedNetworkJoinShowsTheTimeoutScreenAtOnce() {
        phoneOnWifi();
        BlePen pen = new BlePen("TalkingPen", PEN, 3001);
        // phoneOnWifi remembers "homenet-pass", so the app sends a password this pen refuses.
        pen.network("HomeNet", "another-pass");
        pen.powerOn();
        signIn();
        toStep3();
        tapRow((ListView) view(R.id.devices_list), 0);
        // 3.5 s is far below the 30 s limit, so the timeout screen comes from the refusal itself.
        later(3500);
        assertTrue(view(R.id.timeout_layout).isShown());
        assertFalse(pen.isLinked());
    }

    /** Approximate location does not give the network's name: the app asks for precise location. */
    @Test
    public void withApproximateLocationOnlyTheAppAsksForPreciseLocation() {
        bluetooth(true);
        locationService(true);
        // Only coarse location is allowed, which is what makes the app ask again.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        onWifi("HomeNet", 2437);
        signIn();
        tap(R.id.add_device_btn);
        tap(R.id.next_btn);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.enable_location_title)));
        tapInDialog(R.id.v_confirm);
        allowPermissions();
        assertEquals("HomeNet", text(R.id.s_sid_name));
    }

    /** Without one of the Bluetooth permissions step 3 cannot find the pen: the app stays on step 2. */
    @Test
    public void aRefusedBluetoothPermissionKeepsStep2() {
        bluetooth(true);
        locationService(true);
        // Both location permissions are already allowed, so the second Next goes straight to the
        // Bluetooth prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        onWifi("HomeNet", 2437);
        // A remembered password keeps Next enabled on step 2.
        new LocalWifiPwd(app()).writePwd("HomeNet", "homenet-pass");
        signIn();
        tap(R.id.add_device_btn);
        tap(R.id.next_btn);
        tap(R.id.next_btn);
        // Every permission but BLUETOOTH_CONNECT is allowed.
        allowPermissionsBut(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(R.id.navigation_add_device2, screen());
    }

    /** The pen's join answer with a two-byte length, its header alone in the first notification. */
    @Test
    public void aJoinAnswerWhoseHeaderComesAloneEndsOnSuccess() throws Exception {
        phoneOnWifi();
        BlePen pen = new BlePen("TalkingPen", PEN, 3001);
        pen.powerOn();
        signIn();
        toStep3();
        tapRow((ListView) view(R.id.devices_list), 0);
        // Gives the app time to open its GATT link to the pen, which wifiNotify then uses.
        later(1500);
        byte[] answer = "{\"msgid\":\"1234\",\"cmd\":3,\"value\":{\"code\":20000}}".getBytes(StandardCharsets.UTF_8);
        // The header arrives alone as the first notification and the 47-byte body as the second.
        // Its last two bytes, 0x00 then 47, hold the body's length.
        wifiNotify(pen, new byte[]{0x10, 0x01, 0x00, (byte) answer.length}, answer);
        assertTrue(screenTexts().toString(), view(R.id.success_layout).isShown());
    }

    @Test
    public void aFiveGigahertzNetworkIsMarkedUnsupported() {
        phoneOnWifi();
        // This overrides the 2437 MHz network that phoneOnWifi set, so only the 5 GHz one is
        // connected.
        onWifi("HomeNet-5G", 5180);
        signIn();
        tap(R.id.add_device_btn);
        tap(R.id.next_btn);
        assertEquals(activity.getString(R.string.unsupported_network), text(R.id.s_sid_name));
        assertEquals(activity.getString(R.string.select_wifi), text(R.id.next_btn));
        // On a 5 GHz network the button reads select_wifi, and tapping it does not leave step 2.
        tap(R.id.next_btn);
        assertEquals(R.id.navigation_add_device2, screen());
    }

    /** On Wi-Fi with a remembered password, Bluetooth on and everything allowed. */
    private void phoneOnWifi() {
        // Everything is allowed up front, so none of the later steps opens a system prompt.
        phoneReady();
        onWifi("HomeNet", 2437);
        new LocalWifiPwd(app()).writePwd("HomeNet", "homenet-pass");
    }

    /**
     * Needs phoneOnWifi first: without the remembered password or the permissions, the two Next
     * taps would not reach step 3.
     */
    private void toStep3() {
        tap(R.id.add_device_btn);
        tap(R.id.next_btn);
        tap(R.id.next_btn);
        assertEquals(R.id.navigation_add_device3, screen());
    }

    /** The pen sends these notifications on its Wi-Fi set-up service as they are (to the app's GATT callback). */
    private static void wifiNotify(BlePen pen, byte[]... pieces) throws Exception {
        List<BluetoothGatt> links = shadowOf(pen.getDevice()).getBluetoothGatts();
        // The last GATT in the list is the app's most recent connection to the pen.
        BluetoothGatt gatt = links.get(links.size() - 1);
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString("0000FD10-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb"));
        // gattCallback is private, so reflection reads it from the ViseBluetooth singleton, and
        // each piece goes straight to the app's handler.
        Field f = ViseBluetooth.class.getDeclaredField("gattCallback");
        f.setAccessible(true);
        BluetoothGattCallback app = (BluetoothGattCallback) f.get(ViseBluetooth.getInstance());
        for (byte[] piece : pieces) {
            // The characteristic's value and the array passed to the callback agree. The clone
            // gives the callback its own copy.
            c.setValue(piece);
            app.onCharacteristicChanged(gatt, c, piece.clone());
        }
        // Runs the work the callback posted, so the screen reflects the notifications.
        idle();
    }

    private int variation() {
        // The mask keeps only the variation bits, so visible and hidden passwords compare without
        // the class bits.
        return ((EditText) view(R.id.password_edit)).getInputType() & InputType.TYPE_MASK_VARIATION;
    }

    private static ScanResult network(String ssid, int mhz) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // This gives each network its own BSSID: for HomeNet at 2437 MHz, 2437 % 256 = 133, which
        // is 85 in hex, and the name's length is 7, so the BSSID is 24:0a:c4:00:85:7.
        r.BSSID = "24:0a:c4:00:" + Integer.toHexString(mhz % 256) + ":" + Integer.toHexString(ssid.length());
        r.frequency = mhz;
        r.level = -55;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }

    private static void wifiScan(ScanResult... results) {
        // Replaces the shadow WifiManager's scan results with exactly these networks.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }
}
