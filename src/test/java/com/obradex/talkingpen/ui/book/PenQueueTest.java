package com.obradex.talkingpen.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

import cn.elvefen.wifitalkingpen.R;

/** The pen's download queue: live progress, pause and resume, delete some, delete all. */
public class PenQueueTest extends BookScreens {

    @Test
    public void progressPauseResumeDeleteAndOffline() {
        signInWithPen();
        // Speed 0 holds every book at "Downloading" while all three are queued.
        pen.setDownloadSpeed(0);
        openBooks();
        waitFor("the English books", () -> rows(page()).size() == 3);
        for (String title : new String[]{"ABC Fun", "My First Words", "Phonics Level 1"}) {
            tapIn(row(page(), title), R.id.delete_btn);
            waitFor(title + " queued", () -> "Downloading".equals(label(row(page(), title), R.id.delete_btn)));
        }

        // The queue: the first task runs, the others wait.
        tapIn(bookManagement().getView(), R.id.download_btn);
        assertEquals(R.id.navigation_download_management, bookScreen());
        View queue = shown().getView();
        waitFor("the queue", () -> rows(queue).size() == 3);
        // Only the first queued book runs on the pen; the second still waits.
        assertEquals(string(R.string.waiting_for_download), label(row(queue, "My First Words"), R.id.state));

        // Live progress from the pen.
        pen.setDownloadSpeed(20 * 1024);
        waitFor("progress", () -> ((ProgressBar) row(queue, "ABC Fun").findViewById(R.id.progress)).getProgress() > 0);
        // 20 × 1024 bytes per second is shown as "20.00KB/sec".
        assertEquals(rowTexts(queue).toString(), "20.00KB/sec", label(row(queue, "ABC Fun"), R.id.state));

        // Pause it (the pen holding still): the pen moves on to the next book; resume it.
        pen.setDownloadSpeed(0);
        tapIn(row(queue, "ABC Fun"), R.id.state_img);
        waitFor("paused", () -> string(R.string.pause).equals(label(row(queue, "ABC Fun"), R.id.state)));
        pen.setDownloadSpeed(20 * 1024);
        waitFor("the next book", () -> "20.00KB/sec".equals(label(row(queue, "My First Words"), R.id.state)));
        // While the next book runs, the paused one keeps its paused state.
        assertEquals(string(R.string.pause), label(row(queue, "ABC Fun"), R.id.state));
        tapIn(row(queue, "ABC Fun"), R.id.state_img);
        waitFor("resumed", () -> !string(R.string.pause).equals(label(row(queue, "ABC Fun"), R.id.state)));

        // Select two and delete them.
        tapIn(row(queue, "My First Words"), R.id.check_btn);
        tapIn(row(queue, "Phonics Level 1"), R.id.check_btn);
        tapIn(queue, R.id.delete_txt);
        waitFor("two deleted", () -> rows(queue).size() == 1);
        assertEquals("ABC Fun", rowTexts(queue).get(0).get(0));

        // Delete all.
        tapIn(queue, R.id.delete_all);
        waitFor("all deleted", () -> rows(queue).isEmpty());
        assertEquals(string(R.string.success), toast());

        // The queue closes when the pen goes offline.
        pen.offline();
        waitFor("the queue closed", () -> bookScreen() == R.id.navigation_book_file);
        // The pen's EBOOK folder is checked once deletion has gone through; deleted queued books
        // leave nothing behind.
        assertTrue(pen.files("EBOOK").isEmpty());
    }

    @Test
    public void deleteAllBeforeTheQueueLoaded() {
        signInWithPen();
        openBooks();
        // The server can't be reached for a moment: the queue's list does not load.
        System.setProperty("talkingpen.http", "http://127.0.0.1:1/");
        tapIn(bookManagement().getView(), R.id.download_btn);
        // The address is restored straight after the tap so the delete itself reaches the server.
        System.setProperty("talkingpen.http", server.httpUrl());
        View queue = shown().getView();
        tapIn(queue, R.id.delete_all);
        waitFor("deleted", () -> string(R.string.success).equals(toast()));
        assertTrue(rows(queue).isEmpty());
    }
}
