/*
 * Tests the Home screen with the simulated server and pen from PenScreens. It covers the profile,
 * battery and avatar, the server's ads, the entry buttons, and the pen going online and offline
 * without a refresh. It also covers volume keys sent over the notify socket, and the socket's life
 * across pause, restart and service shutdown. Some tests count what went over the socket, either
 * from the app's log file or from Robolectric's ShadowLog, for example heartbeat lines or
 * actionVolume frames. signInWithPen(true) or (false) chooses whether the pen starts online, and
 * server.listening(uid) tells whether the app's socket is open at the server.
 */
package com.obradex.talkingpen.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.obradex.talkingpen.host.BookPackages;
import com.obradex.talkingpen.http.DeviceInfo;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.SocketPacket;
import com.obradex.talkingpen.util.FileUtil;
import com.obradex.talkingpen.util.view.HorizontalListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

public class HomeTest extends PenScreens {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsTheUserThePenAndTheAds() {
        // The avatar image is a single colour, and the wait further down looks for that same
        // colour on user_ima.
        server.setProfile(account(), "Leo", "2016-01-02", 1, BookPackages.image(0x336699));
        signInWithPen(true);

        assertEquals("Leo", text(R.id.person_name));
        assertEquals("80%", text(R.id.battery_status));
        // At 80% the battery shows the full icon; at 12% it shows the low icon.
        assertEquals(R.mipmap.battery_full_ico, compound(R.id.battery_status, 0));
        waitForPicture("the avatar", activity.findViewById(R.id.user_ima), 0x336699);

        // The server's two ads: the first (method 1) opens its page, the second does nothing.
        HorizontalListView ads = activity.findViewById(R.id.page_list);
        // Waits for both ads from the server and for at least one laid-out child before clicking.
        waitUntil("the ads", () -> ads.getAdapter().getCount() == 2 && ads.getChildCount() > 0);
        ads.performItemClick(ads.getChildAt(0), 0, 0);
        settle();
        assertEquals(R.id.navigation_web_view, screen());
        WebView page = activity.findViewById(R.id.webview);
        // The first ad loads its page URL, built from the server's base URL, into the WebView.
        assertEquals(server.httpUrl() + "files/page/summer.html", shadowOf(page).getLastLoadedUrl());
        back();
        assertEquals(R.id.navigation_home, screen());
        // The list is looked up again after going back rather than reusing the old reference.
        HorizontalListView again = activity.findViewById(R.id.page_list);
        waitUntil("the ads again", () -> again.getChildCount() > 0);
        // A click at position 1 (the second ad) leaves Home showing.
        again.performItemClick(again.getChildAt(0), 1, 1);
        settle();
        assertEquals(R.id.navigation_home, screen());

        // The entries, the pen online.
        tap(R.id.book_download_btn);
        assertEquals(R.id.navigation_book_management, screen());
        back();
        tap(R.id.file_management_btn);
        assertEquals(R.id.navigation_storage_management, screen());
        back();
        tap(R.id.learning_report_btn);
        assertEquals(R.id.navigation_learning_report, screen());
        back();
        tap(R.id.user_ima);
        assertEquals(R.id.navigation_my_account, screen());
    }

    @Test
    public void thePenGoingOnlineAndOfflineShowsWithoutARefresh() {
        signInWithPen(false);
        assertFalse(shown(R.id.battery_status));

        DeviceInfo before = JYPenApi.getInstance().getDeviceInfo();
        pen.online();
        waitForStatus(string(R.string.status_online));
        assertEquals("80%", text(R.id.battery_status));
        // Home's refresh on "connected" has come back (a reply older than the battery change).
        waitUntil("Home's refresh", () -> JYPenApi.getInstance().getDeviceInfo() != before);
        pen.setBattery(12);
        waitUntil("12%", () -> "12%".equals(text(R.id.battery_status)));
        assertEquals(R.mipmap.battery_low_ico, compound(R.id.battery_status, 0));

        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(string(R.string.volume_up), toast());
        // The pen starts at volume 5, so up gives 6 and down brings it back to 5.
        waitForPen("the pen's volume up", () -> pen.getVolume() == 6);
        pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(string(R.string.volume_down), toast());
        waitForPen("the pen's volume down", () -> pen.getVolume() == 5);

        pen.offline();
        waitForStatus(string(R.string.status_offline));
        assertFalse(shown(R.id.battery_status));
        tap(R.id.file_management_btn);
        assertEquals(string(R.string.device_offline), toast());
        // Clearing the toasts makes sure the next check reads the learning-report toast and not
        // the earlier one.
        ShadowToast.reset();
        tap(R.id.learning_report_btn);
        assertEquals(string(R.string.device_offline), toast());
        assertEquals(R.id.navigation_home, screen());
    }

    @Test
    public void withoutAPenHomeSaysSoAndTheVolumeKeysSendNothing() {
        account();
        launch();
        DeviceInfo empty = JYPenApi.getInstance().getDeviceInfo();
        signIn(EMAIL, "secret1");
        // The server's answer (no pen) has replaced the empty device info.
        waitUntil("Home's device info", () -> JYPenApi.getInstance().getDeviceInfo() != empty);
        settle();
        assertEquals(string(R.string.no_binding_device), text(R.id.device_status));
        assertFalse(shown(R.id.battery_status));
        waitUntil("the app at the notify service", () -> server.listening(uid));

        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(string(R.string.volume_up), toast());
        settle();
        String log = FileUtil.getFileToString(FileUtil.getLogFilePath());
        // With no pen bound, the key shows its toast, but no volume frame is written to the log.
        assertFalse(log, log.contains("actionVolume"));
    }

    @Test
    public void theSocketCheckedEveryTwentySecondsOnceWhenBothScreensReopenIt() throws Exception {
        signInOnly();
        // The connection lost; the app comes back to the front: MainActivity and Home reconnect.
        activity.getJWebSClientService().getClient().closeBlocking();
        // Pausing and resuming through the controller makes both MainActivity and Home reopen the
        // closed socket.
        controller.pause().resume();
        waitUntil("the socket again", () -> activity.getJWebSClientService().isConnect());
        // Deleting the log means only heartbeats from this point on are counted.
        new File(FileUtil.getLogFilePath()).delete();

        later(60000);
        String log = FileUtil.getFileToString(FileUtil.getLogFilePath());
        // Splitting with -1 keeps trailing empty pieces, so pieces minus one is the number of
        // matches. Over 60 s, three heartbeats (one every 20 s) must appear, not six, even though
        // two screens reopened the socket.
        assertEquals(log, 3, log.split("heartBeat isOpen:true", -1).length - 1);
    }

    @Test
    public void reopenedWhileSignedInTheAppListensAtOnce() {
        signInOnly();
        // A new process renews the session on its way to Home.
        coldStart();
        // The cold start must refresh the tokens before Home is reached.
        waitUntil("the refreshed tokens", () -> JYPenApi.getInstance().getFreshTokenInfo() != null);
        later(3000);
        waitForScreen(R.id.navigation_home);
        waitUntil("the app at the notify service", () -> server.listening(uid));
        // The user leaves the app and opens it again while its process lives.
        closeActivity();
        // Closing the activity closes the socket, and the relaunch that follows opens it again at
        // once.
        waitUntil("the socket closed", () -> !server.listening(uid));
        launch();
        assertEquals(R.id.navigation_home, screen());
        waitUntil("the app at the notify service", () -> server.listening(uid));
    }

    @Test
    public void volumeKeysPressedWhileTheSocketIsDownGoOnceEachInTurn() throws Exception {
        signInWithPen(true);
        activity.getJWebSClientService().getClient().closeBlocking();
        List<String> pressed = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            boolean up = i % 2 == 0;
            pressKey(up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
            // Presses alternate up and down starting with up, so seven presses give four ups and
            // three downs. Each expected frame is built with SocketPacket.getVolumeEvent.
            pressed.add("Tx->:" + SocketPacket.getVolumeEvent(up ? "up" : "down"));
        }
        // The heartbeat opens the socket again; the waiting presses go out.
        later(20000);
        List<String> sent = new ArrayList<>();
        waitUntil("seven frames sent", () -> {
            sent.clear();
            // Collects only the "Socket" log entries that contain actionVolume, in the order they
            // were logged.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Socket")) {
                if (item.msg.contains("actionVolume")) {
                    sent.add(item.msg);
                }
            }
            return sent.size() >= pressed.size();
        });
        // The held presses go out once each and in the order they were pressed.
        assertEquals(pressed, sent);
        // Four ups and three downs give a net of one up, so the pen goes from 5 to 6.
        waitForPen("the pen's volume one up", () -> pen.getVolume() == 6);
    }

    @Test
    public void theServiceDestroyedClosesItsSocket() {
        signInOnly();
        // The system ends the service while the app holds a connection.
        activity.getJWebSClientService().onDestroy();
        waitUntil("the socket closed", () -> !server.listening(uid));
    }
}
