package com.obradex.talkingpen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.facebook.internal.FacebookInitProvider;
import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.videopen.util.PenInformation;
import com.obradex.talkingpen.host.VendorServer;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.elvefen.wifitalkingpen.R;

/**
 * Runs the app in its host, Robolectric, as Android would: the application from the manifest, the
 * content provider the Facebook SDK initialises from, and a fresh EventBus and singletons per test.
 */
@RunWith(AppTestBase.Host.class)
public abstract class AppTestBase {
    /**
     * Taken when the test object is built. setUpHost resets the server's state but keeps this
     * reference.
     */
    protected final VendorServer server = VendorServer.get();
    /** The app as launch() started it (null before). */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        // Each test is a new process: no singleton of an earlier test lives on.
        JYPenApi.setPenApi(null);
        // Done by reflection, so these field names must match the classes. A rename fails every
        // test with NoSuchFieldException.
        forget(JYPenHttpApi.class, "instance");
        forget(ViseBluetooth.class, "instance");
        forget(com.obradex.talkingpen.videopen.util.Config.class, "mInstance");
        forget(PenInformation.class, "mInstance");
        // The vendor's server stand-in, empty for each test (and Config pointed at it).
        VendorServer.reset();
        // Robolectric does not start the manifest's content providers; the host does it here.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "cn.elvefen.wifitalkingpen.FacebookInitProvider");
        // Nor does it create the services that the app binds: the host binds them here.
        bindable(JWebSocketClientService.class);
        bindable(FileDownloadService.SharedMainProcessService.class);
        bindable(FileDownloadService.SeparateProcessService.class);
    }

    /**
     * Static fields only: set(null, …) on an instance field throws.
     */
    protected static void forget(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void bindable(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        // Creates the service as the system would and takes its binder. The shadow then hands that
        // binder to the app's bindService for this intent.
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    @After
    public void resetStatics() throws Exception {
        // Application.onCreate installs the default bus again for each test; static state lives on.
        forget(EventBus.class, "defaultInstance");
        // Also drops EventBus's cached subscriber methods, which are static too.
        EventBus.clearCaches();
    }

    /**
     * Robolectric's runner, which forgets the default bus once more just before Application.onCreate
     * installs it, holding EventBus's lock meanwhile: a thread that an earlier test left behind may have
     * posted, and so created a default bus, after resetStatics.
     */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            // This must be the sandbox's copy of the class. Test code runs against the sandbox's
            // classes, so plain EventBus.class would be another class with another lock.
            Class<?> bus = sandbox.bootstrappedClass(EventBus.class);
            synchronized (bus) {
                forget(bus, "defaultInstance");
                // beforeTest creates the application, so the lock is held until onCreate has
                // installed the bus.
                super.beforeTest(sandbox, method, bootstrappedMethod);
            }
        }
    }

    protected static void idle() {
        // Runs only tasks due now; delayed posts wait for later().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock on (timers, fade animations, delayed posts). */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the screen transitions (fade animations) end. */
    protected static void settle() {
        // This must stay longer than the app's transition animations.
        later(500);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher would. */
    protected void launch() {
        // setup() drives create, start, resume and makes the window visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Closes the app launch() started, if still open (each area's @After, at its point of the clean-up). */
    protected void closeActivity() {
        if (controller != null) {
            // Goes through the lifecycle in order; clearing controller makes a second call a
            // no-op.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** The destination the main navigation host shows. */
    protected int screen() {
        // This throws if the navigation host has no current destination yet.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    protected void waitForScreen(int destination) {
        // The destination's resource name serves only the timeout message.
        waitUntil(activity.getResources().getResourceEntryName(destination), () -> screen() == destination);
        settle();
    }

    protected void tap(int id) {
        // The listener runs at once; settle then runs what it posted or animated.
        activity.findViewById(id).performClick();
        settle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    /** The texts of each row of the list, as the list's adapter shows them (headers included). */
    protected static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes a fresh row each time. This reads what the adapter would
            // show, including rows scrolled off screen.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the row at this position, as the adapter makes it. */
    protected void tapRow(ListView list, int position) {
        // The position is passed as the row id too, so listeners that read the id get the
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The dialog shown last (it may be closed by now). */
    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog on top (LoadingDialog and the other dialogs show it in v_info). */
    protected static String dialogText() {
        Dialog dialog = dialog();
        // This assumes the dialog has a TextView with id v_info. It returns null when there is no
        // dialog or it is closed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.v_info)).getText().toString() : null;
    }

    /** All the texts of the dialog on top, none when it is closed. */
    protected static List<String> dialogTexts() {
        Dialog d = dialog();
        // An empty, fixed-size list.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : Arrays.asList();
    }

    /**
     * Waits until the view shows the server's picture, of this colour (0xRRGGBB) at its centre, in
     * place of the image loader's loading or failure drawable. The loader decodes to RGB 565, so
     * each channel may be off by a few steps.
     */
    protected static void waitForPicture(String what, ImageView view, int rgb) {
        waitUntil(what, () -> {
            if (!(view.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
            int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            // Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored. Five bits per
            // channel lose up to 7 steps, hence the limit of 8.
            for (int shift = 0; shift < 24; shift += 8) {
                if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) > 8) {
                    return false;
                }
            }
            return true;
        });
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs the main looper until the condition holds: the app's HTTP, socket and Bluetooth work
     * runs on other threads and posts back to the main thread. Fails after 10 s.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Wall-clock time: idle() does not move the looper clock, so delayed posts never run
        // inside this wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The pause gives the background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree, so none of its children are read.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Buttons and EditTexts count because they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
