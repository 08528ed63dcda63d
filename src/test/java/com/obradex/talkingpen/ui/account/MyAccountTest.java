package com.obradex.talkingpen.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.obradex.talkingpen.host.BookPackages;
import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.OauthPreferenceUtil;
import com.obradex.talkingpen.ui.login.SignInScreens;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import cn.elvefen.wifitalkingpen.R;

public class MyAccountTest extends SignInScreens {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheAccountThenLogsOut() {
        int uid = server.addAccount("ann@example.com", "secret1");
        // The avatar is a solid image of colour 0x3366cc, which waitForPicture later looks for on
        // the screen.
        server.setProfile(uid, "Anna", "2015-03-07", 2, BookPackages.image(0x3366cc));
        launch();
        signIn("ann@example.com", "secret1");
        waitUntil("the user's name on Home", () -> "Anna".equals(text(R.id.person_name)));
        // The socket must be open first, or the check after logout that it has closed would prove
        // nothing.
        waitUntil("the app on the notify service", () -> server.listening(uid));
        tap(R.id.user_ima);

        assertEquals(R.id.navigation_my_account, screen());
        assertEquals("Anna", text(R.id.user_name));
        assertEquals("2015-03-07", text(R.id.user_birthday));
        waitForPicture("the avatar", activity.findViewById(R.id.user_ima), 0x3366cc);

        tap(R.id.logout_btn);
        waitForDialog(string(R.string.success));
        later(1000);
        waitForScreen(R.id.navigation_login_select);
        assertFalse(JYPenHttpApi.getInstance().isFreshTokenValid());
        assertTrue(TextUtils.isEmpty(OauthPreferenceUtil.getRefreshToken(activity)));
        waitUntil("the socket of that session closed", () -> !server.listening(uid));
    }

    @Test
    public void logoutTheServerRefusesKeepsTheSession() {
        server.addAccount("ann@example.com", "secret1");
        launch();
        signIn("ann@example.com", "secret1");
        tap(R.id.user_ima);

        // One past ACCESS_LIFETIME means the access token has expired on the server, so the logout
        // request fails.
        server.elapse(VendorServer.ACCESS_LIFETIME + 1);
        tap(R.id.logout_btn);
        waitForDialog("Your session has ended, please sign in again");
        assertEquals(R.id.navigation_my_account, screen());
        // The refresh token is still valid after the refusal, unlike after the successful logout
        // in the first test.
        assertTrue(JYPenHttpApi.getInstance().isFreshTokenValid());
    }
}
