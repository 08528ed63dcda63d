package com.obradex.talkingpen.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.elvefen.wifitalkingpen.R;

/**
 * Drives the app as a user would, for the sign-in and account tests: launch, tap, type, read the
 * screen, the dialogs and the toasts, against the server stand-in.
 */
public abstract class SignInScreens extends AppTestBase {
    protected final VendorServer server = VendorServer.get();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @After
    public void forgetSession() {
        // JYPenApi outlives the test; a new process would start without its caches.
        JYPenApi.getInstance().clear();
        JYPenApi.getInstance().setFreshTokenInfo(null);
        JYPenApi.getInstance().setAdsIndex(null);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app as the launcher would. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Quits the app and starts it again in a new process (the stored preferences stay). */
    protected void coldStart() {
        controller.pause().stop().destroy();
        controller = null;
        JYPenApi.setPenApi(null);
        launch();
    }

    /** Lets the screen transitions (fade animations) end. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected int screen() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    protected void waitForScreen(int destination) {
        waitUntil(activity.getResources().getResourceEntryName(destination), () -> screen() == destination);
        settle();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on top (LoadingDialog and the other dialogs show it in v_info). */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.v_info)).getText().toString() : null;
    }

    protected static void waitForDialog(String message) {
        waitUntil("dialog \"" + message + "\", showing \"" + dialogText() + "\"", () -> message.equals(dialogText()));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    /** Login select, then e-mail sign-in, to Home. */
    protected void signIn(String email, String password) {
        tap(R.id.login_email_btn);
        type(R.id.email_edit, email);
        type(R.id.password_edit, password);
        tap(R.id.next_btn);
        waitForScreen(R.id.navigation_home);
    }
}
