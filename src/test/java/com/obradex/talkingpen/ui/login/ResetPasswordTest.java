/*
 * Tests password reset: the code sent to an account's e-mail and a new password replace the old
 * one, which is then refused at sign-in; the form rejects a mismatched confirmation and a missing
 * code before the server refuses an unknown e-mail.
 */
package com.obradex.talkingpen.ui.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.elvefen.wifitalkingpen.R;

public class ResetPasswordTest extends SignInScreens {

    @Test
    public void resetsAForgottenPasswordThenSignsInWithTheNewOne() {
        server.addAccount("ann@example.com", "secret1");
        launch();
        tap(R.id.login_email_btn);
        tap(R.id.forgot_password);
        assertEquals(R.id.navigation_reset_password, screen());
        type(R.id.email_edit, "ann@example.com");
        tap(R.id.send_txt);
        waitForDialog(string(R.string.has_been_sent_text));
        type(R.id.password_edit, "newpass1");
        type(R.id.password_confirm_edit, "newpass1");
        // Reads the code the server issued for that address, as the user would from the e-mail.
        type(R.id.code_edit, server.code("ann@example.com"));
        tap(R.id.sign_up_btn);
        waitForScreen(R.id.navigation_login_email);

        type(R.id.email_edit, "ann@example.com");
        type(R.id.password_edit, "secret1");
        tap(R.id.next_btn);
        // The old password is refused after the reset; only the new one reaches Home.
        waitForDialog("Wrong e-mail or password");
        type(R.id.password_edit, "newpass1");
        tap(R.id.next_btn);
        waitForScreen(R.id.navigation_home);
    }

    @Test
    public void checksTheFormThenShowsTheServersRefusal() {
        server.addAccount("ann@example.com", "secret1");
        launch();
        tap(R.id.login_email_btn);
        tap(R.id.forgot_password);
        type(R.id.email_edit, "bob@example.com");
        type(R.id.password_edit, "newpass1");
        type(R.id.password_confirm_edit, "newpass2");
        tap(R.id.sign_up_btn);
        assertEquals(string(R.string.password_confirm_not_same), toast());

        type(R.id.password_confirm_edit, "newpass1");
        tap(R.id.sign_up_btn);
        assertEquals(string(R.string.invalid_code), toast());

        // Any code passes the form, so the request reaches the server, which refuses the address
        // without an account.
        type(R.id.code_edit, "123456");
        tap(R.id.sign_up_btn);
        waitForDialog("No account uses this e-mail");
        assertEquals(R.id.navigation_reset_password, screen());
    }
}
