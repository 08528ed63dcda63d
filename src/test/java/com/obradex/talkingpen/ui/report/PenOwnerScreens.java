package com.obradex.talkingpen.ui.report;

import android.view.View;
import android.widget.ListView;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.host.PenStandIn;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.After;

import cn.elvefen.wifitalkingpen.R;

/**
 * Not a test itself: a new user whose pen is bound at the server, for the report and storage
 * tests. The test gives the pen what it read, then signIn() puts the pen online and signs in.
 */
public abstract class PenOwnerScreens extends AppTestBase {
    private static final String EMAIL = "leo@example.com";
    protected PenStandIn pen;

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
        closeActivity();
        idle();
        // A new process starts without JYPenApi's caches (learning index, storage, device).
        JYPenApi.setPenApi(null);
    }

    /** The pen goes online, the user launches the app and signs in with e-mail, to Home. */
    protected void signIn() {
        pen.online();
        launch();
        signIn(EMAIL, "secret1");
        waitUntil("Home with the pen online", () -> JYPenApi.getInstance().isDeviceOnline());
        // Leaves time for Home to finish loading after the pen shows online.
        later(500);
    }

    /**
     * Waits until the server has what the pen sent so far: the server relays the pen's battery
     * report to the app only after it has taken in the pen's earlier frames.
     */
    protected void penSettled() {
        // Each call lowers the battery by one, so the awaited value differs from any earlier
        // report and an old event cannot satisfy the wait.
        int battery = pen.getBattery() - 1;
        pen.setBattery(battery);
        waitUntil("the pen's battery report", () -> JYPenApi.getInstance().getDeviceEvent() != null
                && JYPenApi.getInstance().getDeviceEvent().getPayload().getPower() == battery);
    }

    protected ListView list() {
        return activity.findViewById(R.id.list);
    }

    /** Scrolls the list to the row at this position and taps it on screen. */
    @Override
    protected void tapRow(ListView list, int position) {
        list.setSelection(position);
        // Lets the list lay out after scrolling, so the row has a child view.
        later(100);
        // Child views are indexed from the first visible row, not from position 0.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        later(500);
    }
}
