package com.obradex.talkingpen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in its host, Robolectric, as Android would: the application from the manifest, the
 * content provider the Facebook SDK initialises from, and a fresh EventBus and singletons per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void setUpHost() throws Exception {
        // Each test is a new process: no singleton of an earlier test lives on.
        JYPenApi.setPenApi(null);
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

    private static void forget(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void bindable(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    @After
    public void resetStatics() throws Exception {
        // Application.onCreate installs the default bus again for each test; static state lives on.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
        EventBus.clearCaches();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: the app's HTTP, socket and Bluetooth work
     * runs on other threads and posts back to the main thread. Fails after 10 s.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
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
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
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
