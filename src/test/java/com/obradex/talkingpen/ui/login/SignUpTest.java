/*
 * Tests sign-up: requesting a verification code, the resend countdown, creating the account with
 * the code and signing in with it. It also checks the form and server refusals, and that on the
 * Chinese network the e-mail is checked before a code is sent, with the code issued only by
 * VendorServer.cn().
 */
package com.obradex.talkingpen.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.http.JYPenHttpApi;

import org.junit.Test;

import cn.elvefen.wifitalkingpen.R;

public class SignUpTest extends SignInScreens {

    @Test
    public void signsUpWithACodeThenSignsIn() {
        launch();
        tap(R.id.sign_up_btn);
        assertEquals(R.id.navigation_sign_up, screen());
        type(R.id.email_edit, "ben@example.com");
        tap(R.id.send_txt);

        // The send button is disabled as soon as it is tapped, before the server has answered.
        assertFalse(activity.findViewById(R.id.send_txt).isEnabled());
        waitForDialog(string(R.string.has_been_sent_text));
        String code = server.code("ben@example.com");
        assertNotNull(code);
        later(1000);
        // One second after sending, the countdown shows 59; after 61 more seconds it has ended and
        // the button is enabled again with its normal label.
        assertEquals("Resend in 59 s", text(R.id.send_txt));
        later(61000);
        assertTrue(activity.findViewById(R.id.send_txt).isEnabled());
        assertEquals(string(R.string.send_text), text(R.id.send_txt));

        type(R.id.password_edit, "secret1");
        type(R.id.password_confirm_edit, "secret1");
        type(R.id.code_edit, code);
        tap(R.id.sign_up_btn);
        waitForScreen(R.id.navigation_login_email);

        type(R.id.email_edit, "ben@example.com");
        type(R.id.password_edit, "secret1");
        tap(R.id.next_btn);
        waitForScreen(R.id.navigation_home);
        assertTrue(JYPenHttpApi.getInstance().isLogin());
    }

    @Test
    public void refusesAMismatchedConfirmationAWrongCodeAndAUsedEmail() {
        server.addAccount("ann@example.com", "secret1");
        launch();
        tap(R.id.sign_up_btn);

        type(R.id.email_edit, "ben@example.com");
        type(R.id.password_edit, "secret1");
        type(R.id.password_confirm_edit, "secret2");
        type(R.id.code_edit, "123456");
        tap(R.id.sign_up_btn);
        // Checked before any code was requested, so the confirmation mismatch is caught by the
        // form first.
        assertEquals(string(R.string.password_confirm_not_same), toast());

        tap(R.id.send_txt);
        waitForDialog(string(R.string.has_been_sent_text));
        type(R.id.password_confirm_edit, "secret1");
        // Picks a code that is sure to differ from the one the server issued.
        type(R.id.code_edit, server.code("ben@example.com").equals("123456") ? "654321" : "123456");
        tap(R.id.sign_up_btn);
        waitForDialog("Wrong or expired verification code");

        type(R.id.email_edit, "ann@example.com");
        tap(R.id.sign_up_btn);
        waitForDialog("This e-mail is already registered");
        assertEquals(R.id.navigation_sign_up, screen());
        // Neither refused attempt created an account for the new address.
        assertEquals(0, server.uid("ben@example.com"));
    }

    @Test
    public void chineseNetworkChecksTheEmailBeforeSendingACode() {
        VendorServer.cn().addAccount("ann@example.com", "secret1");
        launch();
        // Switched after launch, so the sign-up screen opened next uses the Chinese network's
        // server.
        Config.getInstance().setNetwork(activity, true);
        tap(R.id.sign_up_btn);

        type(R.id.email_edit, "ann@example.com");
        tap(R.id.send_txt);
        waitForDialog("This e-mail is already registered");
        // A refused e-mail check leaves the button enabled with no countdown, and no code is
        // issued for the registered address.
        assertTrue(activity.findViewById(R.id.send_txt).isEnabled());
        assertEquals(string(R.string.send_text), text(R.id.send_txt));
        assertNull(VendorServer.cn().code("ann@example.com"));

        type(R.id.email_edit, "ben@example.com");
        tap(R.id.send_txt);
        waitForDialog(string(R.string.has_been_sent_text));
        assertNotNull(VendorServer.cn().code("ben@example.com"));
        // The default server issued no code, so the request went only to the Chinese network's
        // server.
        assertNull(server.code("ben@example.com"));
    }
}
