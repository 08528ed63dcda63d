package com.obradex.talkingpen.ui.report;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.host.PenStandIn;
import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/**
 * Not a test itself: a new user whose pen is bound at the server, for the report and storage
 * tests. The test gives the pen what it read, then signIn() puts the pen online and signs in.
 */
public abstract class PenOwnerScreens extends AppTestBase {
    private static final String EMAIL = "leo@example.com";
    protected final VendorServer server = VendorServer.get();
    protected PenStandIn pen;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The user's account and pen, bound to each other; the pen is still offline. */
    protected PenStandIn newPen() {
        int uid = server.addAccount(EMAIL, "secret1");
        pen = new PenStandIn(86001);
        pen.bindTo(uid);
        return pen;
    }

    @After
    public void closeApp() {
        if (pen != null) {
            pen.offline();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        idle();
        // A new process starts without JYPenApi's caches (learning index, storage, device).
        JYPenApi.setPenApi(null);
    }

    /** The pen goes online, the user launches the app and signs in with e-mail, to Home. */
    protected void signIn() {
        pen.online();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        later(500);
        tap(R.id.login_email_btn);
        ((EditText) activity.findViewById(R.id.email_edit)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.password_edit)).setText("secret1");
        tap(R.id.next_btn);
        waitUntil("Home with the pen online",
                () -> screen() == R.id.navigation_home && JYPenApi.getInstance().isDeviceOnline());
        later(500);
    }

    /**
     * Waits until the server has what the pen sent so far: the server relays the pen's battery
     * report to the app only after it has taken in the pen's earlier frames.
     */
    protected void penSettled() {
        int battery = pen.getBattery() - 1;
        pen.setBattery(battery);
        waitUntil("the pen's battery report", () -> JYPenApi.getInstance().getDeviceEvent() != null
                && JYPenApi.getInstance().getDeviceEvent().getPayload().getPower() == battery);
    }

    /** Runs the main looper's clock on (fade animations, timers). */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected int screen() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    protected void waitForScreen(int destination) {
        waitUntil(activity.getResources().getResourceEntryName(destination), () -> screen() == destination);
        later(500);
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        later(500);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected ListView list() {
        return activity.findViewById(R.id.list);
    }

    /** The texts of each row the list's adapter shows, headers included. */
    protected static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Scrolls the list to the row at this position and taps it on screen. */
    protected void tapRow(ListView list, int position) {
        list.setSelection(position);
        later(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        later(500);
    }
}
