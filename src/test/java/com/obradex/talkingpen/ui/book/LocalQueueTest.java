/*
 * Drives the phone's own download queue through the screens that BookScreens provides, and uses
 * the test server's file speed to catch downloads part way through. Each test signs in with a pen,
 * opens the books and then the videos, and starts downloads from the video rows. It then opens the
 * queue from the book-management screen's download button and reads each row's labels and progress
 * bar. One test gets MainActivity's private download callback by reflection and hands it a start
 * event directly. Another writes a partial temp file before the queue opens.
 */
package com.obradex.talkingpen.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.FileDownloaderCallback;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import cn.elvefen.wifitalkingpen.R;

/** The phone's download queue: progress and state, pause and start, delete some, delete all. */
public class LocalQueueTest extends BookScreens {

    @Test
    public void progressPauseStartDelete() {
        signInWithPen();
        openBooks();
        View videos = openVideos();
        waitFor("the videos", () -> rows(videos).size() == 2);
        // A slow file rate keeps both downloads unfinished while the queue is checked.
        server.setFileSpeed(2048);
        // While a video is not on the phone, its delete_btn acts as the download button. Animal
        // Sounds is tapped first, so it runs and Colours waits.
        row(videos, "Animal Sounds").findViewById(R.id.delete_btn).performClick();
        row(videos, "Colours").findViewById(R.id.delete_btn).performClick();

        tapIn(bookManagement().getView(), R.id.download_btn);
        assertEquals(R.id.navigation_local_download_management, bookScreen());
        View queue = shown().getView();
        assertEquals(2, rows(queue).size());
        assertEquals(string(R.string.waiting_for_download), label(row(queue, "Colours"), R.id.state));
        waitFor("progress", () -> progress(queue, "Animal Sounds") > 0);
        // The running row shows a transfer rate ending in "/sec", and its size label has the form
        // "done / total" in KB.
        assertTrue(rowTexts(queue).toString(), label(row(queue, "Animal Sounds"), R.id.state).endsWith("/sec"));
        assertTrue(rowTexts(queue).toString(), label(row(queue, "Animal Sounds"), R.id.size).matches(".+ / .+KB"));

        // Pause the running one: the waiting one starts.
        tapIn(row(queue, "Animal Sounds"), R.id.state_img);
        // In this queue a paused row goes back to the waiting text, not to a separate pause text.
        // Its freed slot passes to Colours.
        waitFor("paused", () -> string(R.string.waiting_for_download).equals(label(row(queue, "Animal Sounds"), R.id.state)));
        waitFor("the next one", () -> progress(queue, "Colours") > 0);
        int paused = progress(queue, "Animal Sounds");
        // A value strictly between 0 and 100 shows that the pause kept a partial download, neither
        // finished nor reset.
        assertTrue(paused > 0 && paused < 100);

        // Start the paused one: it takes the single slot and goes on from where it stopped.
        tapIn(row(queue, "Animal Sounds"), R.id.state_img);
        // Only one download runs at a time, so restarting Animal Sounds sends Colours back to
        // waiting.
        waitFor("Colours paused", () -> string(R.string.waiting_for_download).equals(label(row(queue, "Colours"), R.id.state)));
        server.setFileSpeed(0);
        waitFor("downloaded", () -> string(R.string.success).equals(label(row(queue, "Animal Sounds"), R.id.state)));
        assertEquals(100, progress(queue, "Animal Sounds"));

        // Select one and delete it, then delete all.
        tapIn(row(queue, "Colours"), R.id.check_btn);
        // delete_txt removes only the checked rows, so one of the two is left.
        tapIn(queue, R.id.delete_txt);
        assertEquals(1, rows(queue).size());
        assertEquals(string(R.string.success), toast());
        tapIn(queue, R.id.delete_all);
        assertTrue(rows(queue).isEmpty());
        // Delete all also empties DownloaderManager's task list, not just the rows on screen.
        assertTrue(DownloaderManager.getInstance().getAllTask().isEmpty());
    }

    @Test
    public void rowsTakeTheRecordedSizeAndTheProgressOfAStart() throws Exception {
        signInWithPen();
        openBooks();
        openVideos();
        // A finished download of a 3 GiB book (its record keeps the size as text).
        FileDownloaderModel big = new FileDownloaderModel();
        big.setUrl(server.httpUrl() + "files/video/501.pkg");
        big.putExtField("title", "Big Book");
        // 3221225472 bytes is 3 × 1024³, so the row shows 3.00GB on both sides of the slash.
        big.putExtField("size", "3221225472");
        DownloaderManager.getInstance().addTaskAndStart(big);
        waitFor("downloaded", () -> DownloaderManager.getInstance().isFinish(big.getId()));
        tapIn(bookManagement().getView(), R.id.download_btn);
        View queue = shown().getView();
        // A row's texts come in this order: title, "done / total", state.
        assertEquals(Arrays.asList("Big Book", "3.00GB / 3.00GB", string(R.string.success)), texts(row(queue, "Big Book")));

        // Started again, a download reports on its start how far it already is: the row keeps it.
        Field f = MainActivity.class.getDeclaredField("callback");
        f.setAccessible(true);
        // The callback is read from the running activity, so the event below reaches the same
        // listener that real downloads use.
        FileDownloaderCallback callback = (FileDownloaderCallback) f.get(activity);
        // The task is built from the record's URL and path. Here 1024 and 4096 become done and
        // total (1.00KB and 4.00KB), and 25 becomes the progress.
        callback.onStart(FileDownloader.getImpl().create(big.getUrl()).setPath(big.getPath()), big.getId(), 1024, 4096, 25);
        later(1000);
        // The start's sizes replace the 3.00GB that came from the record's size text.
        assertEquals("1.00KB / 4.00KB", label(row(queue, "Big Book"), R.id.size));
        assertEquals(25, progress(queue, "Big Book"));
    }

    @Test
    public void aPartDownloadTheDownloaderDoesNotKnowIsNotFinished() throws Exception {
        signInWithPen();
        openBooks();
        View videos = openVideos();
        waitFor("the videos", () -> rows(videos).size() == 2);
        server.setFileSpeed(1024);
        row(videos, "Animal Sounds").findViewById(R.id.delete_btn).performClick();
        row(videos, "Colours").findViewById(R.id.delete_btn).performClick();
        // Colours waits in the queue, with a part of it already on the phone.
        Files.write(new File(FileDownloadUtils.getTempPath(task("Colours").getPath())).toPath(), new byte[100]);

        tapIn(bookManagement().getView(), R.id.download_btn);
        View queue = shown().getView();
        // A 100-byte temp file for Colours is on disk, yet the row still shows waiting and not
        // finished.
        assertEquals(string(R.string.waiting_for_download), label(row(queue, "Colours"), R.id.state));
    }

    /**
     * Reads the value of the row's ProgressBar, for example 25 after the start event above.
     */
    private static int progress(View queue, String title) {
        return ((ProgressBar) row(queue, title).findViewById(R.id.progress)).getProgress();
    }
}
