package com.obradex.talkingpen.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.host.BlePen;
import com.obradex.talkingpen.host.BookPackages;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.talking.activity.TalkingActivity;
import com.obradex.talkingpen.videopen.util.Config;
import com.obradex.talkingpen.videopen.util.ImageUtil;
import com.obradex.talkingpen.videopen.util.PenInformation;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.elvefen.wifitalkingpen.R;
import cn.finalteam.toolsfinal.StorageUtils;

/**
 * Runs the talking page as the pen drives it: packages in the video-pen folder, MainActivity
 * started and signed in against the server stand-in, the pen stand-in (BlePen) linked over
 * Bluetooth and sending code frames, the page opened from the intent MainActivity starts. Media
 * play under Robolectric's MediaPlayer shadow: every clip lasts {@link #clipMs}, and a clip read
 * from a package is known by its offset ("slice@offset").
 */
public abstract class TalkingTestBase extends AppTestBase {
    /**
     * Every clip reports this length to the MediaPlayer shadow, so a clip finishes after this much
     * clock time.
     */
    protected static final int CLIP_MS = 1000;
    protected static final String USB_PEN = "SONiX USB Device";
    /** How long each clip lasts. */
    protected int clipMs = CLIP_MS;

    /**
     * Every player the app creates, in creation order, including finished ones; playing() keeps
     * only those started now.
     */
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();
    protected BlePen pen;
    protected final byte[] video12 = BookPackages.clip(3, 500);
    protected final byte[] sound13 = BookPackages.sound(440, 20);
    protected final byte[] sound14 = BookPackages.sound(660, 20);
    protected ActivityController<TalkingActivity> pageController;
    protected TalkingActivity page;

    private static final String EMAIL = "reader@example.com";
    private static final String PASSWORD = "secret1";

    @Before
    public void setUpMedia() {
        // A clip opened from a package file descriptor gets the source "slice@offset", so a clip
        // is known by where it starts in its package; slice() builds the same string.
        DataSource.setFileDescriptorTransform((fd, offset) -> "slice@" + offset);
        // clipMs is read each time a source is opened, so a test may change it after setup, before
        // the clip starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(clipMs, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    @After
    public void resetTalking() throws Exception {
        // The statics are cleared so the next test starts like a new process; DataSource.reset
        // drops the offset transform set above.
        forgetProcess();
        DataSource.reset();
    }

    /** What a new process starts without: the pen holder, the pen settings, the book code cache. */
    private static void forgetProcess() throws Exception {
        JYPenApi.setPenApi(null);
        forget(ViseBluetooth.class, "instance");
        forget(Config.class, "mInstance");
        forget(PenInformation.class, "mInstance");
    }

    /** Book 1001: 12 a video, 13 and 14 a sound each. */
    protected byte[] book1001() throws Exception {
        return save(new BookPackages(1001).code(12, null, null, video12).code(13, null, sound13, null)
                .code(14, null, sound14, null).build(), "a.pkg");
    }

    /** The folder MainActivity's loader reads book packages from. */
    protected static File bookFolder() {
        return new File(StorageUtils.getCacheDirectory(RuntimeEnvironment.getApplication(), true, "videoPen"), "videoPen");
    }

    /**
     * Starts the app signed in (signing in on the first start), waits until its loader has read
     * the book folder, and links the pen stand-in over Bluetooth.
     */
    protected void startApp() throws Exception {
        launch();
        // After restart() the app may come up already signed in, so the account is added and used
        // only when the login choice shows.
        if (screen() == R.id.navigation_login_select) {
            server.addAccount(EMAIL, PASSWORD);
            signIn(EMAIL, PASSWORD);
        }
        // The screens wait on the server and on delayed posts (the session refresh at a new start).
        waitUntil("home", () -> {
            // Each poll moves the clock 100 ms so delayed posts can run.
            later(100);
            return screen() == R.id.navigation_home;
        });
        later(500);
        // MainActivity's flag is true while its loader reads the book folder; codes sent before it
        // clears would meet no books.
        AtomicBoolean searching = (AtomicBoolean) field(activity, "searchBooking");
        waitUntil("the book folder read", () -> !searching.get());
        // The pen is made once and kept across restart(), so the same device links again.
        if (pen == null) {
            pen = new BlePen("Talking Pen", "00:11:22:33:44:55", 1);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        linkPen();
    }

    /** Links the pen as the app's connect dialog does: JYPenApi.connect with its scan result. */
    protected void linkPen() {
        // A scan result for the pen's device with signal -50 and no scan record.
        JYPenApi.getInstance().connect(new ScanResult(pen.getDevice(), null, -50, SystemClock.elapsedRealtimeNanos()));
        waitUntil("the pen linked", () -> JYPenApi.getInstance().isConnect());
    }

    /** The app is closed (its process ends, the pen's link with it) and started again. */
    protected void restart() throws Exception {
        // The link drops and the page is destroyed before the statics are cleared, so nothing from
        // the old process runs against the new one.
        pen.dropLink();
        idle();
        if (pageController != null) {
            pageController.pause().stop().destroy();
        }
        closeActivity();
        forgetProcess();
        // Without this, players of the old process would still count in playing().
        players.clear();
        startApp();
    }

    /** The pen reads a code: it sends the code's frame over the link. */
    protected void penCode(int code) {
        // sendCodes returns false while the app has not turned on the pen's notifications.
        assertTrue("the pen's notifications are off", pen.sendCodes(code));
        // MainActivity handles the frame here and may start the page.
        idle();
    }

    /** Opens the page MainActivity started for the last code, as Android would. */
    protected TalkingActivity openPage() {
        // This takes the intent from the queue, so each started page needs its own openPage().
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("MainActivity opened no page", intent);
        assertEquals(TalkingActivity.class.getName(), intent.getComponent().getClassName());
        pageController = Robolectric.buildActivity(TalkingActivity.class, intent).setup();
        page = pageController.get();
        idle();
        return page;
    }

    /** A tap on the screen. */
    protected void tap() {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Down and up at the same point, 50 ms apart, so the touch reads as a tap; then 400 ms
        // pass on the clock.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        later(400);
    }

    /** Drags the overlay's seek bar to the fraction of its length. */
    protected void dragSeekBarTo(float fraction) {
        later(100);
        SeekBar bar = page.findViewById(R.id.progress_bar);
        // Example: width 200, paddings 10 and 10, fraction 0.5 gives x = 10 + 0.5 * 180 = 100.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** How many levels the volume bar lights, or 0 while it is hidden. */
    protected int volumeLevels() {
        ViewGroup levels = page.findViewById(R.id.volume_layout);
        // A hidden bar counts 0 even when some of its levels are enabled.
        if (page.findViewById(R.id.volume_bar).getVisibility() != View.VISIBLE) {
            return 0;
        }
        int lit = 0;
        for (int i = 0; i < levels.getChildCount(); i++) {
            lit += levels.getChildAt(i).isEnabled() ? 1 : 0;
        }
        return lit;
    }

    /** The status banner's text, "" while it is hidden. */
    protected String banner() {
        TextView v = page.findViewById(R.id.notify_view);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** The sources of the players playing now ("slice@offset" for a package clip). */
    protected List<String> playing() throws Exception {
        List<String> out = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) {
                // The private "dataSource" field holds the source string, "slice@offset" for a
                // package clip.
                out.add((String) field(p.getDataSource(), "dataSource"));
            }
        }
        return out;
    }

    /** A clip of a package as the players see it. */
    protected static String slice(long offset) {
        return "slice@" + offset;
    }

    /** The clip whose bytes sit in the package: the slice at their offset. */
    protected static String slice(byte[] pkg, byte[] clip) {
        // The first match wins, so a clip whose bytes also occur earlier in the package gets the
        // earlier offset. Example: clip bytes starting at byte 40 give "slice@40".
        for (int i = 0; i + clip.length <= pkg.length; i++) {
            if (Arrays.equals(pkg, i, i + clip.length, clip, 0, clip.length)) {
                return slice(i);
            }
        }
        throw new AssertionError("clip not in the package");
    }

    /** Puts a package in the book folder. */
    protected static byte[] save(byte[] pkg, String name) throws Exception {
        File dir = bookFolder();
        // The folder may already exist; the result of mkdirs is not checked.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), pkg);
        return pkg;
    }

    /** The bytes of the image the mask view holds for its next frame, or null. */
    protected byte[] maskImage() throws Exception {
        ImageUtil image = (ImageUtil) field(page.findViewById(R.id.maskView), "mImageUtill");
        return image == null ? null : image.readStream();
    }

    /** Key presses from an input device of the given name (a phone key, a remote, a USB pen). */
    protected void keys(String deviceName, int... keyCodes) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(deviceName);
        for (int keyCode : keyCodes) {
            // Each key goes as down then up; the main looper runs once per key, not per event.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                KeyEvent event = new KeyEvent(now, now, action, keyCode, 0);
                shadowOf(event).setDevice(device);
                page.dispatchKeyEvent(event);
            }
            idle();
        }
    }

    /**
     * The keys a USB keyboard pen of customer code 0 types for a code (DYRuleKey): the digit count,
     * five digits (the code's, then zeros) and the digit sum mod 8, each as KEYCODE_0 + value.
     */
    protected static int[] dyFrame(int code) {
        // Example: code 123 gives count 3, digits 1 2 3 0 0 and check (1+2+3) % 8 = 6. A code of
        // more than five digits keeps its full count in the first key but only its first five
        // digits.
        String digits = String.valueOf(code);
        int[] keys = new int[7];
        keys[0] = KeyEvent.KEYCODE_0 + digits.length();
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            int d = i < digits.length() ? digits.charAt(i) - '0' : 0;
            keys[1 + i] = KeyEvent.KEYCODE_0 + d;
            sum += d;
        }
        keys[6] = KeyEvent.KEYCODE_0 + sum % 8;
        return keys;
    }

    protected static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
