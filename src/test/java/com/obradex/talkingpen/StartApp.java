package com.obradex.talkingpen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import com.obradex.talkingpen.host.BlePen;
import com.obradex.talkingpen.host.VendorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import cn.elvefen.wifitalkingpen.R;

/**
 * The start command (see README): with the server replacement and the pen stand-in up, launches
 * the app in Robolectric as Android would, prints the screen it shows with its texts, and saves a
 * screenshot to target/start.png.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    /**
     * JUnit needs the test annotation to run this.
     */
    @Test
    public void start() throws Exception {
        // The server replacement is up (AppTestBase); the pen stand-in advertises over Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new BlePen("TalkingPen", "00:11:22:33:44:55", 1001).powerOn();
        System.out.println("SERVER: " + VendorServer.get().httpUrl() + " PEN: TalkingPen 00:11:22:33:44:55");
        // Not through launch(), so nothing settles the transitions; idle below runs only what is
        // due now.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavDestination dest = Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination();
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("SCREEN: " + activity.getResources().getResourceEntryName(dest.getId()) + " (" + dest.getLabel() + ")");
        System.out.println("TEXTS: " + texts(root));
        // The root must already be laid out, because a zero width or height makes createBitmap
        // throw. Real pixels come only from the class's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must exist because
        // FileOutputStream creates no folders.
        File out = new File("target/start.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("SCREENSHOT: " + out.getAbsolutePath());
    }
}
