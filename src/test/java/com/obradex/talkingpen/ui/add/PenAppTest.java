package com.obradex.talkingpen.ui.add;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.After;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/**
 * Not a test itself: the user, the phone and its answers to the app's prompts, shared by the
 * add-device, connect-dialog and pen-code tests. The user signs in through the e-mail screen.
 */
public abstract class PenAppTest extends AppTestBase {
    protected static final String EMAIL = "mia@example.com";
    // PackageManager's permission-prompt action and extras (hidden constants).
    private static final String ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    protected int uid;

    @After
    public void closeApp() {
        // The Bluetooth link goes down first, so no GATT callback reaches an activity that is
        // already closed.
        ViseBluetooth.getInstance().disconnect();
        closeActivity();
        // Runs the work the close posted before JYPenApi is cleared.
        idle();
        // A new process starts without JYPenApi's link, listeners and caches.
        JYPenApi.setPenApi(null);
    }

    /** A new user launches the app and signs in with e-mail; Home then knows the user. */
    protected void signIn() {
        uid = server.addAccount(EMAIL, "secret1");
        launch();
        signIn(EMAIL, "secret1");
        // Waits for this account's uid, so the profile of an earlier test's user is not taken as
        // ready.
        waitUntil("the user's profile", () -> JYPenHttpApi.getInstance().getUserInfo().getUid() == uid);
        // Half a second for Home to finish the work that follows the profile before the test taps
        // anything.
        later(500);
    }

    /** Bluetooth and location on, and every permission the app asks for already allowed. */
    protected static void phoneReady() {
        bluetooth(true);
        locationService(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /** With video mode on (set before signIn), the user connects the pen from Home's Bluetooth label. */
    protected void connectFromHome() {
        tap(R.id.connect_status);
        tapInDialog(R.id.next_btn);
        tapRow(dialog().findViewById(R.id.list), 0);
        // Half a second for the link to open before the connection is checked.
        later(500);
        assertTrue(JYPenApi.getInstance().isConnect());
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected List<String> screenTexts() {
        return texts(activity.getWindow().getDecorView());
    }

    // ---- dialogs ----

    protected static void tapInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    // ---- the phone ----

    protected static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The phone is connected to this Wi-Fi network. */
    protected static void onWifi(String ssid, int mhz) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("24:0a:c4:00:00:01");
        shadowOf(info).setFrequency(mhz);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    protected static void locationService(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /**
     * The user allows every permission of the system prompt the app opened last; Android answers
     * the activity as it does (location comes as a group: coarse with fine).
     */
    protected void allowPermissions() {
        allowPermissionsBut(null);
    }

    /** The same, but the user refuses this one permission of the prompt. */
    protected void allowPermissionsBut(String refused) {
        // Fails when the app opened no permission prompt, so a test cannot allow permissions
        // nobody asked for.
        Intent prompt = opened(ACTION_REQUEST_PERMISSIONS);
        String[] names = prompt.getStringArrayExtra(EXTRA_NAMES);
        List<String> grant = new ArrayList<>(Arrays.asList(names));
        // With refused null, remove finds nothing and every name is granted.
        grant.remove(refused);
        if (grant.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Android grants fine location with coarse as one group, so coarse is granted too even
            // when the prompt did not name it.
            grant.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        shadowOf(app()).grantPermissions(grant.toArray(new String[0]));
        int[] results = new int[names.length];
        // The results line up with the prompt's names one for one, as the activity expects them;
        // only the refused name is denied.
        for (int i = 0; i < names.length; i++) {
            results[i] = names[i].equals(refused) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        closes(prompt, Activity.RESULT_OK, new Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results));
    }

    /** In the location settings the app opened, the user turns location on and comes back. */
    protected void turnOnLocationInSettings() {
        Intent settings = opened(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationService(true);
        closes(settings, Activity.RESULT_CANCELED, null);
    }

    /** The user accepts the system's "turn Bluetooth on" prompt. */
    protected void allowBluetoothOn() {
        Intent prompt = opened(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        bluetooth(true);
        closes(prompt, Activity.RESULT_OK, null);
    }

    /** The last screen the app started for a result with this action (it fails when there is none). */
    private Intent opened(String action) {
        Intent found = null;
        ShadowActivity.IntentForResult started;
        // Drains every pending started-for-result intent, keeping the last with this action;
        // prompts opened earlier cannot be found by a later call.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                found = started.intent;
            }
        }
        assertNotNull(action + " not opened", found);
        return found;
    }

    /** A system screen covered the app and closes with this result. */
    private void closes(Intent request, int resultCode, Intent data) {
        // Pause, result, resume is the order Android follows when a system screen closes over the
        // activity.
        controller.pause();
        shadowOf(activity).receiveResult(request, resultCode, data);
        controller.resume();
        // Half a second for the app to act on the result before the test goes on.
        later(500);
    }
}
