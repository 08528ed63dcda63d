package com.obradex.talkingpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.OauthPreferenceUtil;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/** The first screen MainActivity shows: login select without a session, fresh token with one. */
public class StartScreenTest extends AppTestBase {
    private ServerSocket silent;
    private String serverAddress;

    @Before
    public void noServer() throws Exception {
        // A loopback port that answers no request: the refresh the fresh-token screen starts
        // stays pending, so the screen shown does not depend on a server or on timing.
        serverAddress = System.getProperty("talkingpen.http");
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("talkingpen.http", "http://127.0.0.1:" + silent.getLocalPort() + "/");
    }

    @After
    public void closeApp() throws Exception {
        closeActivity();
        silent.close();
        if (serverAddress != null) {
            System.setProperty("talkingpen.http", serverAddress);
        } else {
            System.clearProperty("talkingpen.http");
        }
        Field f = JYPenHttpApi.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        JYPenApi.setPenApi(null);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @Test
    public void noSessionShowsLoginSelect() {
        MainActivity activity = start();
        assertEquals(R.id.navigation_login_select, screen());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        List<String> texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.core_log_in_email)));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.core_sign_up)));
    }

    @Test
    public void storedRefreshTokenShowsFreshToken() {
        // The keys AccessTokenManager.storeToken writes after a sign-in: access token valid for an
        // hour from now, refresh token until 30 days from now.
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        OauthPreferenceUtil.setAccessToken(app, "access-1");
        OauthPreferenceUtil.setCreateTime(app, now);
        OauthPreferenceUtil.setExpires(app, 3600_000L);
        OauthPreferenceUtil.setRefreshToken(app, "refresh-1");
        OauthPreferenceUtil.setFreshExpires(app, now + 30L * 24 * 3600_000L);

        MainActivity activity = start();
        assertEquals(R.id.navigation_fresh_token, screen());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.core_fresh_token)));
        assertTrue(JYPenHttpApi.getInstance().isFreshTokenValid());
    }
}
