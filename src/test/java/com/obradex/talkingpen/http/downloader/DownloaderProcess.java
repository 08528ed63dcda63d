package com.obradex.talkingpen.http.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.liulishuo.filedownloader.FileDownloadMessageStation;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.download.CustomComponentHolder;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Not a test: FileDownloader as a new process has it. On a phone its service runs in a process of
 * its own; here both sides share one JVM, its statics and the main looper, with every test run in
 * it, and the host closes each test's databases when the test ends.
 */
public final class DownloaderProcess {
    private DownloaderProcess() {
    }

    /** Before the test's downloads (and before the app binds the download service). */
    public static void start() throws Exception {
        // No link to an earlier test's service, and a database of this test's own.
        FileDownloader.getImpl().unBindService();
        // With no custom maker left from an earlier test, the downloader builds its default
        // components.
        CustomComponentHolder.getImpl().setInitCustomMaker(null);
        Application app = RuntimeEnvironment.getApplication();
        Class<FileDownloadService.SeparateProcessService> cls = FileDownloadService.SeparateProcessService.class;
        Intent intent = new Intent(app, cls);
        // The service is created here and its binder registered for this intent, so the app's bind
        // gets it in this JVM.
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        // The service made itself the receiver of its events, as it is in its own process; the
        // app side receives them here.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // The app side's batch of events, whose delayed post an earlier test's looper dropped.
        FileDownloadMessageStation station = FileDownloadMessageStation.getImpl();
        // These private queues of the station hold events an earlier test never delivered;
        // clearing them keeps those events out of this test.
        for (String name : new String[]{"waitingQueue", "disposingList"}) {
            Field f = FileDownloadMessageStation.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Collection<?>) f.get(station)).clear();
        }
        // The phone has room for downloads (FileDownloader checks before it writes).
        ShadowStatFs.registerStats(app.getCacheDir().getParentFile(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** The process ends: downloads stop, and the downloader goes. */
    public static void end() throws Exception {
        // Pausing comes before unbinding, while the service can still be reached.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        // Same reset as newProcess: the next getInstance builds a new manager.
        Field f = DownloaderManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
