/*
 * Tests sign-in with e-mail and password: a normal sign-in reaching Home, the form's own checks
 * and the server's refusal, and the token expiry times stored from a sign-in after a failed
 * attempt.
 */
package com.obradex.talkingpen.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.OauthPreferenceUtil;

import org.junit.Test;

import java.net.ServerSocket;

import cn.elvefen.wifitalkingpen.R;

public class LoginEmailTest extends SignInScreens {

    @Test
    public void signsInWithEmailAndPassword() {
        server.addAccount("ann@example.com", "secret1");
        launch();
        assertEquals(R.id.navigation_login_select, screen());
        tap(R.id.login_email_btn);
        assertEquals(R.id.navigation_login_email, screen());
        // The padded, mixed-case address still has to match the account created in lower case.
        type(R.id.email_edit, " Ann@Example.com ");
        type(R.id.password_edit, "secret1");
        tap(R.id.next_btn);

        waitForScreen(R.id.navigation_home);
        assertTrue(JYPenHttpApi.getInstance().isLogin());
        // Home asks for the profile with the stored token.
        waitUntil("the user's name on Home", () -> "ann".equals(text(R.id.person_name)));
    }

    @Test
    public void checksTheFormThenShowsTheServersRefusal() {
        server.addAccount("ann@example.com", "secret1");
        launch();
        tap(R.id.login_email_btn);

        type(R.id.email_edit, "ann@example");
        type(R.id.password_edit, "secret1");
        tap(R.id.next_btn);
        assertEquals(string(R.string.invalid_email_text), toast());

        type(R.id.email_edit, "ann@example.com");
        // A password of spaces only counts as blank.
        type(R.id.password_edit, "  ");
        tap(R.id.next_btn);
        assertEquals(string(R.string.invalid_password), toast());

        type(R.id.password_edit, "secret2");
        tap(R.id.next_btn);
        waitForDialog("Wrong e-mail or password");
        assertEquals(R.id.navigation_login_email, screen());
        assertFalse(JYPenHttpApi.getInstance().isLogin());
    }

    /** The reply's lifetimes (seconds) become the stored expiry times; no reply at all is a failure. */
    @Test
    public void storesTheTokensForTheirLifetimesAndFailsWithoutAServer() throws Exception {
        server.addAccount("ann@example.com", "secret1");
        server.setTokenLifetimes(600, 3600);
        launch();
        tap(R.id.login_email_btn);
        type(R.id.email_edit, "ann@example.com");
        type(R.id.password_edit, "secret1");

        String address = System.getProperty("talkingpen.http");
        // The same closed-port technique as in FacebookLoginTest: the free port is released when
        // the try ends, so the request is refused; the finally restores the server for the retry.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("talkingpen.http", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            tap(R.id.next_btn);
            waitForDialog(string(R.string.fail));
        } finally {
            System.setProperty("talkingpen.http", address);
        }
        assertFalse(JYPenHttpApi.getInstance().isLogin());

        // Taken before the tap, so the refresh expiry minus this time can only overestimate the
        // lifetime by the time the sign-in takes.
        long before = System.currentTimeMillis();
        tap(R.id.next_btn);
        waitForScreen(R.id.navigation_home);
        Context context = activity.getApplicationContext();
        // The expiry dates are to the second.
        long accessLeft = OauthPreferenceUtil.getExpires(context);
        assertTrue("access token lasts " + accessLeft + " ms", accessLeft > 598 * 1000L && accessLeft <= 600 * 1000L);
        long refreshLeft = OauthPreferenceUtil.getFreshExpires(context) - before;
        assertTrue("refresh token lasts " + refreshLeft + " ms", refreshLeft >= 3599 * 1000L && refreshLeft < 3610 * 1000L);
        assertTrue(JYPenHttpApi.getInstance().isLogin());
        assertTrue(JYPenHttpApi.getInstance().isFreshTokenValid());
    }
}
