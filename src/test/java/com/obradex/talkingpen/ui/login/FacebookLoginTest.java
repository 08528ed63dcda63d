/*
 * Tests the app's Facebook sign-in from the login-select screen, driving the Facebook SDK's own
 * activity and web dialog instead of a Facebook app. Each flow is openLogin, then accept if the
 * user agrees, then finishLogin: openLogin captures the intent the app started for a result and
 * builds FacebookActivity from it, accept plays the redirect that FacebookService returns for the
 * dialog's login page, and finishLogin returns the finished activity's result to the app. The
 * fields started and login carry state between these steps, so they must run in that order. After
 * each test the SDK session is logged out and VendorServer is reset.
 */
package com.obradex.talkingpen.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.obradex.talkingpen.host.FacebookService;
import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.http.JYPenHttpApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import cn.elvefen.wifitalkingpen.R;

/** Sign-in with Facebook from login select, against the Facebook service stand-in and the vendor's server. */
public class FacebookLoginTest extends SignInScreens {
    /**
     * Held for the whole test: dialog builds the redirect that accept gives the WebView, and
     * removeApp changes what the service answers afterwards.
     */
    private final FacebookService facebook = FacebookService.get();
    /**
     * Set by openLogin and read by finishLogin; it is null until a login has been opened, so
     * finishLogin can only follow openLogin.
     */
    private ActivityController<FacebookActivity> login;
    /**
     * The request intent the app started; finishLogin passes it back with the result so the app
     * can match the result to its request.
     */
    private IntentForResult started;

    @Before
    public void device() {
        // As Android does: INTERNET is granted at install, and an intent no app handles (the
        // Facebook app's login) throws, so the SDK falls back to its web dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void forgetFacebook() {
        // Clears the SDK's current access token, which the tests assert on, so a token from one
        // test does not carry into the next.
        LoginManager.getInstance().logOut();
        VendorServer.reset();
    }

    @Test
    public void loginButtonSignsInWithTheEmail() {
        launch();
        openLogin(R.id.login_button);
        accept();
        finishLogin();

        waitForScreen(R.id.navigation_home);
        assertTrue(JYPenHttpApi.getInstance().isLogin());
        assertTrue(JYPenHttpApi.getInstance().isFreshTokenValid());
        // The login button asks for the e-mail permission as well;
        // appsButtonSignsInWithThePublicProfileOnly checks that the other button gets only
        // public_profile.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("email"));
        assertNotEquals(0, server.uid(FacebookService.EMAIL));
        waitUntil("the user's name on Home", () -> "ada.lovelace".equals(text(R.id.person_name)));
    }

    @Test
    public void appsButtonSignsInWithThePublicProfileOnly() {
        launch();
        openLogin(R.id.facebook_btn);
        accept();
        finishLogin();

        waitForScreen(R.id.navigation_home);
        assertTrue(JYPenHttpApi.getInstance().isLogin());
        assertTrue(JYPenHttpApi.getInstance().isFreshTokenValid());
        assertEquals(new HashSet<>(Arrays.asList("public_profile")), AccessToken.getCurrentAccessToken().getPermissions());
        assertEquals(0, server.uid(FacebookService.EMAIL));
    }

    @Test
    public void cancelOrAnAnswerWithoutIdStaysOnLoginSelect() {
        launch();
        openLogin(R.id.facebook_btn);
        // Backing out of the web dialog finishes FacebookActivity as cancelled, which the app
        // handles without a toast and without keeping a token.
        ShadowDialog.getLatestDialog().onBackPressed();
        finishLogin();
        assertEquals(R.id.navigation_login_select, screen());
        assertNull(toast());
        assertNull(AccessToken.getCurrentAccessToken());

        // The user removes the app on Facebook before the app asks for the profile:
        // Graph answers "me" with an error, without an id.
        openLogin(R.id.facebook_btn);
        accept();
        facebook.removeApp();
        finishLogin();
        waitUntil("the fail toast", () -> string(R.string.fail).equals(toast()));
        assertEquals(R.id.navigation_login_select, screen());
        assertFalse(JYPenHttpApi.getInstance().isLogin());
    }

    @Test
    public void showsFailWhenTheServerCannotBeReached() throws Exception {
        launch();
        openLogin(R.id.login_button);
        accept();
        String address = System.getProperty("talkingpen.http");
        // The socket takes a free port and is closed at the end of the try, so connections to that
        // port are refused; the property is pointed there only after accept, so the app's sign-in
        // request on the result is the one that fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("talkingpen.http", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            finishLogin();
            waitForDialog(string(R.string.fail));
        } finally {
            // Restores the saved address even if the wait fails, so later tests reach the server;
            // System.setProperty throws on a null value, so the property must already be set.
            System.setProperty("talkingpen.http", address);
        }
        assertEquals(R.id.navigation_login_select, screen());
        assertFalse(JYPenHttpApi.getInstance().isLogin());
    }

    /** Taps a Facebook button; Android starts the SDK's FacebookActivity, which opens its web login dialog. */
    private void openLogin(int button) {
        tap(button);
        // Pops the intent the app started for a result; the next line fails the test if it does
        // not target FacebookActivity.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        login = Robolectric.buildActivity(FacebookActivity.class, started.intent);
        // Marks the app's activity as the caller, so the result FacebookActivity sets is for the
        // app; setup then runs it through create, start and resume.
        shadowOf(login.get()).setCallingActivity(activity.getComponentName());
        login.setup();
        idle();
    }

    /** The user accepts the service's login page in the dialog's WebView, which redirects back to the dialog. */
    private void accept() {
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog's last loaded URL is the login page; the client's shouldOverrideUrlLoading is
        // called with the redirect that dialog builds from it, as the page would cause after the
        // user accepts.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, facebook.dialog(shadowOf(web).getLastLoadedUrl()));
        idle();
    }

    /** FacebookActivity has finished: Android hands its result to the app. */
    private void finishLogin() {
        idle();
        // A finishing activity has set its result, so the code and intent read next are final.
        assertTrue(login.get().isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        // Ends FacebookActivity's lifecycle so it does not linger into the next login.
        login.pause().stop().destroy();
        settle();
    }

    /**
     * Depth-first search in child order returning the first WebView found, or null; for a view
     * that is neither a WebView nor a ViewGroup the loop does not run.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
