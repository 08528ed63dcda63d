/*
 * Tests the Bluetooth connect dialog that opens from Home's connect_status label, with video mode
 * turned on before each test. Robolectric shadows stand in for the phone's Bluetooth, location and
 * dialogs. BlePen is a simulated LE pen that advertises once powered on and reports its link and
 * the codes it receives. The tests walk the first-run prompts (location permission, location
 * service, Bluetooth), the intro, the scan and list, connecting and the saved address, and
 * disconnecting from the open dialog. They also cover a link dropped by the pen, a search with no
 * pen, a search past its timeout, and a retry after a refused connection.
 */
package com.obradex.talkingpen.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.host.BlePen;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.ui.add.PenAppTest;
import com.obradex.talkingpen.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/** The pen's reader link: BluetoothConnectDialog from Home's Bluetooth label (video mode on). */
public class BluetoothConnectDialogTest extends PenAppTest {
    /**
     * The pen's Bluetooth address is used to create BlePen, to check the list row and to check the
     * stored connect_address.
     */
    private static final String PEN = "F0:45:DA:10:00:07";

    @Before
    public void videoModeOn() {
        Config.getInstance().setVideoOn(app(), true);
    }

    @Test
    public void connectsToThePenAfterTheAppsPrompts() {
        // A new phone: location not allowed, location and Bluetooth off.
        locationService(false);
        bluetooth(false);
        signIn();
        // Before any pen is linked, the label shows the disconnect text.
        assertEquals(activity.getString(R.string.disconnect), label());

        // The label first asks for location and the location service, then for Bluetooth.
        tap(R.id.connect_status);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog permission = shown.get(shown.size() - 2);
        // A single tap shows two dialogs. The last two shown are the permission dialog and then
        // the location-service dialog, so the service dialog is on top and gets confirmed first.
        Dialog service = shown.get(shown.size() - 1);
        assertTrue(texts(permission.getWindow().getDecorView()).contains(activity.getString(R.string.enable_location_title)));
        assertTrue(texts(service.getWindow().getDecorView()).contains(activity.getString(R.string.open_location_title)));
        service.findViewById(R.id.v_confirm).performClick();
        turnOnLocationInSettings();
        permission.findViewById(R.id.v_confirm).performClick();
        allowPermissions();
        // A second tap on the label goes on to the Bluetooth prompt, which allowBluetoothOn()
        // grants.
        tap(R.id.connect_status);
        allowBluetoothOn();

        BlePen pen = new BlePen("TalkingPen", PEN, 3007);
        pen.powerOn();
        // A non-pen LE device is added to the scan results. The list below still holds only the
        // pen, so the dialog leaves other devices out.
        otherBleDevice();
        tap(R.id.connect_status);
        assertTrue(dialogTexts().contains(activity.getString(R.string.device_bt_intro)));
        tapInDialog(R.id.next_btn);
        ListView list = dialog().findViewById(R.id.list);
        // Each row is the device name, then its address.
        assertEquals(Arrays.asList(Arrays.asList("TalkingPen", PEN)), rows(list));

        tapRow(list, 0);
        assertTrue(dialogTexts().contains(activity.getString(R.string.device_bt_connect_ok)));
        // The chosen address is saved under the "jy_pen_api" preferences as connect_address.
        assertEquals(PEN, PreferenceUtil.get(app(), "jy_pen_api", "connect_address", null));
        assertEquals(activity.getString(R.string.connected), label());
        later(5000);
        assertFalse(dialog().isShowing());
        // Five seconds later the dialog has closed on its own and the link is still up.
        assertTrue(pen.isLinked());
    }

    @Test
    public void openedWhileConnectedItDisconnects() {
        phoneReady();
        BlePen pen = new BlePen("TalkingPen", PEN, 3007);
        pen.powerOn();
        signIn();
        connectFromHome();
        later(5000);

        tap(R.id.connect_status);
        assertTrue(dialogTexts().contains(activity.getString(R.string.device_bt_connected)));
        tapInDialog(R.id.next_btn);
        assertFalse(dialog().isShowing());
        assertEquals(activity.getString(R.string.disconnect), toast());
        // The disconnect frame reaches the pen (it reads code 0), then the link ends.
        assertEquals(Arrays.asList(0), pen.appCodes());
        assertTrue(pen.isLinked());
        later(1500);
        assertFalse(pen.isLinked());
        assertFalse(JYPenApi.getInstance().isConnect());
        assertEquals(activity.getString(R.string.disconnect), label());
    }

    @Test
    public void whenThePenDropsTheLinkTheAppOffersToConnectAgain() {
        phoneReady();
        BlePen pen = new BlePen("TalkingPen", PEN, 3007);
        pen.powerOn();
        signIn();
        connectFromHome();
        later(5000);

        pen.dropLink();
        // idle() lets the drop be handled, after which the app reports itself disconnected.
        idle();
        assertFalse(JYPenApi.getInstance().isConnect());
        assertEquals(activity.getString(R.string.disconnect), label());
        tap(R.id.connect_status);
        // Once the link is lost, a tap starts again at the intro, not at the connected text.
        assertTrue(dialogTexts().contains(activity.getString(R.string.device_bt_intro)));
    }

    @Test
    public void withNoPenTheSearchEndsOnRetry() {
        phoneReady();
        signIn();
        tap(R.id.connect_status);
        tapInDialog(R.id.next_btn);
        later(15000);
        // After 15 s with no pen, the search ends with the not-found text.
        assertTrue(dialogTexts().contains(activity.getString(R.string.device_bt_not_found)));

        new BlePen("TalkingPen", PEN, 3007).powerOn();
        tapInDialog(R.id.next_btn);
        // Next acts as retry: the pen powered on in the meantime is found and listed alone.
        assertEquals(1, ((ListView) dialog().findViewById(R.id.list)).getCount());
    }

    @Test
    public void aFoundPenStaysListedPastTheSearchTimeout() {
        phoneReady();
        new BlePen("TalkingPen", PEN, 3007).powerOn();
        signIn();
        tap(R.id.connect_status);
        tapInDialog(R.id.next_btn);
        later(20000);
        // A pen found during the search is still listed 20 s later, with the choose text showing.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.device_choose_pen)));
        assertEquals(1, ((ListView) dialog().findViewById(R.id.list)).getCount());
    }

    @Test
    public void afterAFailedConnectRetryListsThePenAgain() {
        phoneReady();
        BlePen pen = new BlePen("TalkingPen", PEN, 3007);
        // A pen that refuses makes the connect end in connect_fail. Accepting again lets the retry
        // succeed.
        pen.setAccepting(false);
        pen.powerOn();
        signIn();
        tap(R.id.connect_status);
        tapInDialog(R.id.next_btn);
        tapRow(dialog().findViewById(R.id.list), 0);
        assertTrue(dialogTexts().contains(activity.getString(R.string.connect_fail)));

        pen.setAccepting(true);
        tapInDialog(R.id.next_btn);
        tapRow(dialog().findViewById(R.id.list), 0);
        assertTrue(dialogTexts().contains(activity.getString(R.string.device_bt_connect_ok)));
        assertTrue(pen.isLinked());
    }

    private String label() {
        // Reads Home's connect_status text, which switches between the disconnect and connected
        // strings.
        return ((TextView) view(R.id.connect_status)).getText().toString();
    }

    /** A Bluetooth LE device nearby that is not a pen (it advertises the heart-rate service). */
    private static void otherBleDevice() {
        BluetoothDevice strap = ShadowBluetoothDevice.newInstance("C4:7C:8D:00:00:09");
        byte[] ad = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18};
        // The result goes into the shadow LE scanner with an RSSI of -60 and a timestamp of 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(strap, ScanRecord.parseFromBytes(ad), -60, 0));
    }
}
