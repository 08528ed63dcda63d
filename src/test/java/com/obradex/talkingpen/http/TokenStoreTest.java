/*
 * Drives AccessTokenManager through storeToken, initToken, clearToken and a Parcel round trip.
 * Each test checks both the manager's getters and what OauthPreferenceUtil reads back from the
 * preferences. reply() builds the sign-in Bundle, and its expiry strings come from lifetime() as
 * wall-clock dates a given number of seconds from now. The cases cover a cold start, expired and
 * unreadable expiries, an update made through another manager, the wipe at start and an explicit
 * clear.
 */
package com.obradex.talkingpen.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The token store: AccessTokenManager over OauthPreferenceUtil over PreferenceUtil. */
public class TokenStoreTest extends AppTestBase {
    /**
     * The application context, so that every manager and every preference read in a test uses the
     * same files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A sign-in reply's token fields as JYPenHttpApi hands them to storeToken. */
    private static Bundle reply(String token, String fresh, long accessSeconds, long freshSeconds) {
        Bundle b = new Bundle();
        b.putString("token", token);
        b.putString("freshToken", fresh);
        b.putString("expireTime", lifetime(accessSeconds));
        b.putString("freshExpireTime", lifetime(freshSeconds));
        return b;
    }

    /**
     * Formats now plus seconds to the second, in the device's zone; a negative value gives a past
     * date, for example -60 is one minute ago.
     */
    private static String lifetime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    @Test
    public void storedTokensSurviveAColdStart() {
        // The access token lasts one hour and the refresh token 30 days.
        new AccessTokenManager(app).storeToken(reply("access-1", "refresh-1", 3600, 30L * 24 * 3600));

        // A new manager, as on the next start, loads them from the preferences file.
        AccessTokenManager cold = new AccessTokenManager(app);
        cold.initToken();
        assertEquals("access-1", cold.getAccessToken());
        assertEquals("refresh-1", cold.getRefresh_token());
        assertTrue(cold.isSessionValid());
        assertTrue(cold.isFreshTokenValid());
        // The refresh expiry is stored as an absolute time in ms, so subtracting now leaves the
        // remaining time, which must fall just under 30 days.
        long freshExpiry = OauthPreferenceUtil.getFreshExpires(app) - System.currentTimeMillis();
        assertTrue("refresh expiry " + freshExpiry, freshExpiry > 29L * 24 * 3600_000L && freshExpiry <= 30L * 24 * 3600_000L);
        // The expiry dates are to the second.
        long expires = OauthPreferenceUtil.getExpires(app);
        // The access expiry is kept as a lifetime in ms rather than a date: 3600 s, less the
        // fraction of a second lost in formatting and the time the test has taken.
        assertTrue("access lifetime " + expires, expires > 3598_000L && expires <= 3600_000L);

        // An empty reply leaves the tokens as they are.
        cold.storeToken(new Bundle());
        assertEquals("access-1", OauthPreferenceUtil.getAccessToken(app));
        assertTrue(cold.isSessionValid());
    }

    @Test
    public void accessTokenExpiresBeforeRefreshToken() {
        AccessTokenManager m = new AccessTokenManager(app);
        // An access token with no lifetime left, a refresh token good for a day: the session
        // needs a refresh, which the refresh token still allows.
        m.storeToken(reply("access-1", "refresh-1", 0, 24 * 3600));
        // Zero seconds formats to the current second, so no lifetime is left.
        assertFalse(m.isSessionValid());
        assertTrue(m.isFreshTokenValid());

        // An unreadable expiry counts as none left.
        Bundle bad = reply("access-2", "refresh-2", 3600, 24 * 3600);
        // "soon" cannot be parsed as a date, while expireTime keeps its valid hour.
        bad.putString("freshExpireTime", "soon");
        m.storeToken(bad);
        assertTrue(m.isSessionValid());
        assertFalse(m.isFreshTokenValid());
    }

    @Test
    public void expiryDatesAreKeptAsTheyCome() {
        AccessTokenManager m = new AccessTokenManager(app);
        Bundle b = reply("access-1", "refresh-1", 3600, 24 * 3600);
        // The access expiry is a minute in the past, while the refresh expiry is a day ahead.
        b.putString("expireTime", lifetime(-60));
        m.storeToken(b);
        assertFalse(m.isSessionValid());
        assertTrue(m.isFreshTokenValid());

        // The same bundle is reused, so the access expiry is still in the past.
        b.putString("freshExpireTime", lifetime(-60));
        m.storeToken(b);
        assertFalse(m.isFreshTokenValid());
    }

    @Test
    public void aParcelledManagerKeepsTheRefreshToken() {
        AccessTokenManager m = new AccessTokenManager(app);
        m.storeToken(reply("access-1", "refresh-1", 3600, 24 * 3600));
        Parcel parcel = Parcel.obtain();
        m.writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        AccessTokenManager copy = AccessTokenManager.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("refresh-1", copy.getRefresh_token());
        assertTrue(copy.isFreshTokenValid());
    }

    @Test
    public void tokensStoredElsewhereReachTheManager() {
        AccessTokenManager m = new AccessTokenManager(app);
        m.storeToken(reply("access-1", "refresh-1", 3600, 24 * 3600));
        // Nothing else holds the manager's preference listener.
        for (int i = 0; i < 5; i++) {
            // Runs garbage collection several times so that a listener held only weakly would be
            // collected; m must still receive the update below.
            System.gc();
        }
        // A second manager writes to the same preferences file.
        new AccessTokenManager(app).storeToken(reply("access-2", "refresh-2", 3600, 24 * 3600));
        assertEquals("access-2", m.getAccessToken());
        assertEquals("refresh-2", m.getRefresh_token());
    }

    @Test
    public void expiredRefreshTokenWipesTheStoreAtStart() {
        long now = System.currentTimeMillis();
        OauthPreferenceUtil.setAccessToken(app, "access-1");
        OauthPreferenceUtil.setCreateTime(app, now);
        // This is a lifetime counted from createTime, in the form storeToken keeps it.
        OauthPreferenceUtil.setExpires(app, 3600_000L);
        OauthPreferenceUtil.setRefreshToken(app, "refresh-1");
        // The refresh expiry is one second in the past.
        OauthPreferenceUtil.setFreshExpires(app, now - 1000L);
        OauthPreferenceUtil.put(app, "other", "kept?");

        AccessTokenManager m = new AccessTokenManager(app);
        m.initToken();
        assertFalse(m.isFreshTokenValid());
        assertFalse(m.isSessionValid());
        // The whole OAuth file goes, other keys included.
        assertEquals("", OauthPreferenceUtil.getRefreshToken(app));
        assertEquals(0L, OauthPreferenceUtil.getFreshExpires(app));
        assertNull(OauthPreferenceUtil.get(app, "other", null));

        // Unknown (zero) expiry times never wipe: the tokens stay, but no refresh is possible.
        OauthPreferenceUtil.setAccessToken(app, "access-2");
        OauthPreferenceUtil.setRefreshToken(app, "refresh-2");
        m.initToken();
        // initToken loads the new refresh token even though its expiry is unknown.
        assertEquals("refresh-2", m.getRefresh_token());
        assertFalse(m.isFreshTokenValid());
    }

    @Test
    public void clearTokenForgetsTheSession() {
        AccessTokenManager m = new AccessTokenManager(app);
        m.storeToken(reply("access-1", "refresh-1", 3600, 24 * 3600));
        // This key goes in the app's own settings file, not the OAuth file.
        PreferenceUtil.put(app, "book", 7);

        m.clearToken();
        assertFalse(m.isFreshTokenValid());
        assertFalse(m.isSessionValid());
        assertEquals("", m.getAccessToken());
        assertEquals("", OauthPreferenceUtil.getRefreshToken(app));
        assertEquals(0L, OauthPreferenceUtil.getCreateTime(app));
        // Only the OAuth file is cleared; the app's own settings file stays.
        assertEquals(7, PreferenceUtil.get(app, "book", 0));
    }
}
