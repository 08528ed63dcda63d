package com.obradex.talkingpen.ui.home;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.host.PenStandIn;
import com.obradex.talkingpen.http.JWebSocketClient;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.ui.login.SignInScreens;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.elvefen.wifitalkingpen.R;

/**
 * Not a test itself: a user signed in through the e-mail screen, and a pen bound to that user at
 * the server (as the pen does once set up), for the tests of Home, My pen and the remote.
 */
public abstract class PenScreens extends SignInScreens {
    /**
     * The e-mail and password signInOnly uses; account() creates the account with them.
     */
    protected static final String EMAIL = "leo@example.com";
    protected static final long PEN_ID = 5101;
    protected final PenStandIn pen = new PenStandIn(PEN_ID, server);
    /**
     * 0 until account() has created the account; the tests read it after sign-in.
     */
    protected int uid;

    @After
    public void penAndSocketDown() throws Exception {
        // The app's socket first, so that its close is over before the next test starts.
        JWebSocketClientService service = activity != null ? activity.getJWebSClientService() : null;
        JWebSocketClient client = service != null ? service.getClient() : null;
        if (client != null) {
            // closeBlocking returns only once the close has completed.
            client.closeBlocking();
        }
        pen.offline();
        JYPenApi.setPenApi(null);
    }

    /** The user's pen, bound at the server and online or not, is there before the app starts. */
    protected void signInWithPen(boolean online) {
        // The pen is bound, and online if asked, before signInOnly, so the status waited for is
        // what Home shows after sign-in.
        pen.bindTo(account());
        if (online) {
            pen.online();
        }
        signInOnly();
        waitForStatus(string(online ? R.string.status_online : R.string.status_offline));
    }

    /** The user (without a pen, unless bound before) launches the app and signs in. */
    protected void signInOnly() {
        account();
        launch();
        // Registered after launch and before sign-in, so every event from sign-in on is recorded.
        // Call signInOnly at most once per test: EventBus refuses to register the same subscriber
        // twice.
        EventBus.getDefault().register(heard);
        signIn(EMAIL, "secret1");
        // Until the app listens at the notify service, nothing the pen sends can reach it.
        waitUntil("the app at the notify service", () -> server.listening(uid));
    }

    protected int account() {
        // 0 means no account yet, so repeated calls add the account only once.
        if (uid == 0) {
            uid = server.addAccount(EMAIL, "secret1");
        }
        return uid;
    }

    /** The names of the notify service's events, as the app's screens receive them. */
    public static class Heard {
        final List<String> events = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MsgEvent event) {
            events.add(event.getEvent());
        }
    }

    private final Heard heard = new Heard();

    protected boolean hasHeard(String event) {
        return heard.events.contains(event);
    }

    /** Taps, then waits until the app has received the pen's answer (an event of that name). */
    protected void tapAndHear(int id, String event) {
        // Only events after the tap count. For example, with 5 events heard, an earlier "pause"
        // among them cannot end the wait for the next one.
        int from = heard.events.size();
        tap(id);
        waitUntil(event + " after the tap", () -> heard.events.subList(from, heard.events.size()).contains(event));
        // Lets the app finish handling the event before the caller asserts on the screen.
        settle();
    }

    protected void waitForStatus(String status) {
        // The message carries the status shown at the time, to tell a wrong status from a missing
        // one.
        waitUntil("Home showing " + status + ", not " + text(R.id.device_status),
                () -> status.equals(text(R.id.device_status)));
    }

    protected void waitForToast(String message) {
        waitUntil("toast " + message + ", not " + toast(), () -> message.equals(toast()));
    }

    /** Waits for what the pen did or answered (its answer relayed to the app and handled). */
    protected void waitForPen(String what, BooleanSupplier condition) {
        waitUntil(what, condition);
        settle();
    }

    protected void pressKey(int keyCode) {
        // A full key press is a down event followed by an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    protected boolean shown(int id) {
        // A view missing from the current layout counts as not shown. isShown is also false when
        // any ancestor is hidden.
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    protected void back() {
        activity.onBackPressed();
        settle();
    }

    /** The My pen tab of the bottom bar. */
    protected void openMyPen() {
        tap(R.id.navigation_my_pen);
        waitForScreen(R.id.navigation_my_pen);
    }

    /** The resource a drawable was loaded from (0: none). */
    protected static int res(Drawable d) {
        // 0 also for a drawable not created from a resource.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    protected int image(int id) {
        return res(((ImageView) activity.findViewById(id)).getDrawable());
    }

    /** The resource of a text view's compound drawable: 0 left, 1 top, 2 right. */
    protected int compound(int id, int side) {
        // getCompoundDrawables has four entries, with 3 for bottom; any other side throws
        // ArrayIndexOutOfBoundsException.
        return res(((TextView) activity.findViewById(id)).getCompoundDrawables()[side]);
    }
}
