/*
 * Launches the app with no stored session and checks that it stays on login select. One test
 * checks the screen, the hidden navigation bar and the sign-in texts; the other sends a
 * connectivity broadcast while the system has no Wi-Fi network info. Each test closes its activity
 * afterwards.
 */
package com.obradex.talkingpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/** The first screen MainActivity shows on a new install: login select. */
public class StartScreenTest extends AppTestBase {
    @After
    public void closeApp() {
        closeActivity();
    }

    @Test
    public void noSessionShowsLoginSelect() {
        launch();
        assertEquals(R.id.navigation_login_select, screen());
        // The bottom navigation bar stays hidden on this screen.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        List<String> texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.core_log_in_email)));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.core_sign_up)));
    }

    @Test
    public void aNetworkChangeOnAPhoneWithoutWifiKeepsTheAppRunning() {
        launch();
        // No Wi-Fi on this phone: the system has no Wi-Fi network info.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // The broadcast goes to the app's registered receivers; idle() then runs the work they
        // post to the main looper.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(R.id.navigation_login_select, screen());
    }
}
