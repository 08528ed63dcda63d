package com.obradex.talkingpen.ui.login;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.After;

/**
 * Drives the app as a user would, for the sign-in and account tests: launch, tap, type, read the
 * screen, the dialogs and the toasts, against the server stand-in.
 */
public abstract class SignInScreens extends AppTestBase {

    @After
    public void forgetSession() {
        // JYPenApi outlives the test; a new process would start without its caches.
        JYPenApi.getInstance().clear();
        JYPenApi.getInstance().setFreshTokenInfo(null);
        JYPenApi.getInstance().setAdsIndex(null);
        closeActivity();
    }

    /** Quits the app and starts it again in a new process (the stored preferences stay). */
    protected void coldStart() {
        closeActivity();
        // Drops the JYPenApi instance, as a new process would start without it.
        JYPenApi.setPenApi(null);
        launch();
    }

    protected static void waitForDialog(String message) {
        // The message on failure includes the dialog text shown at that time.
        waitUntil("dialog \"" + message + "\", showing \"" + dialogText() + "\"", () -> message.equals(dialogText()));
    }
}
