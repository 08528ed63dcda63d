/*
 * Checks what a cold start does with the stored tokens. With an expired access token the app opens
 * on the fresh-token screen; a valid refresh token then brings Home with new tokens, and a refused
 * one ends on login select.
 */
package com.obradex.talkingpen.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.OauthPreferenceUtil;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.Test;

import cn.elvefen.wifitalkingpen.R;

public class FreshTokenTest extends SignInScreens {

    /** The access token has expired by the next start; the refresh token renews the session. */
    @Test
    public void coldStartRenewsTheSession() {
        server.addAccount("ann@example.com", "secret1");
        // An access lifetime of 0 makes the token stored at sign-in already expired at the cold
        // start; normal lifetimes are set again before it so the renewed tokens last.
        server.setTokenLifetimes(0, VendorServer.REFRESH_LIFETIME);
        launch();
        signIn("ann@example.com", "secret1");
        String refresh = OauthPreferenceUtil.getRefreshToken(activity);

        server.setTokenLifetimes(VendorServer.ACCESS_LIFETIME, VendorServer.REFRESH_LIFETIME);
        coldStart();
        assertEquals(R.id.navigation_fresh_token, screen());
        waitUntil("the refreshed tokens", () -> JYPenApi.getInstance().getFreshTokenInfo() != null);
        // Home is asserted only after later(3000), because the app does not leave the fresh-token
        // screen at once.
        later(3000);
        assertEquals(R.id.navigation_home, screen());
        assertNotEquals(refresh, OauthPreferenceUtil.getRefreshToken(activity));
        assertTrue(JYPenHttpApi.getInstance().isLogin());
        waitUntil("the user's name on Home", () -> "ann".equals(text(R.id.person_name)));
    }

    @Test
    public void refreshTokenTheServerRefusesEndsOnLoginSelect() {
        server.addAccount("ann@example.com", "secret1");
        launch();
        signIn("ann@example.com", "secret1");

        // One second past the refresh lifetime, so the server refuses the stored refresh token.
        server.elapse(VendorServer.REFRESH_LIFETIME + 1);
        coldStart();
        assertEquals(R.id.navigation_fresh_token, screen());
        waitForScreen(R.id.navigation_login_select);
    }
}
