package com.obradex.talkingpen.ui.book;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.Test;

import cn.elvefen.wifitalkingpen.R;

/** The book management screen, its two tabs, sync and the two download queues. */
public class BookManagementTest extends BookScreens {

    @Test
    public void tabsSyncAndQueues() {
        signInWithPen();
        openBooks();
        View screen = bookManagement().getView();
        BottomNavigationView bar = screen.findViewById(R.id.nav_book_view);
        assertEquals("Books", bar.getMenu().getItem(0).getTitle().toString());
        assertEquals("Videos", bar.getMenu().getItem(1).getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sync_btn).getVisibility());

        // Sync: the pen rescans its books and answers.
        tapIn(screen, R.id.sync_btn);
        waitForDialog(string(R.string.success));
        // Lets the success dialog pass before the next tap.
        later(2500);

        // The header's download button opens the pen's queue on Books.
        tapIn(screen, R.id.download_btn);
        assertEquals(R.id.navigation_download_management, bookScreen());
        // Back from the pen's queue must return to the Books tab.
        tapIn(shown().getView(), R.id.back_btn);
        assertEquals(R.id.navigation_book_file, bookScreen());

        // ... and the phone's queue on Videos, where sync is hidden.
        bar.setSelectedItemId(R.id.navigation_video_file);
        // Lets the tab switch finish so the current destination is the Videos screen.
        settle();
        assertEquals(R.id.navigation_video_file, bookScreen());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sync_btn).getVisibility());
        tapIn(screen, R.id.download_btn);
        assertEquals(R.id.navigation_local_download_management, bookScreen());
        tapIn(shown().getView(), R.id.back_btn);
        bar.setSelectedItemId(R.id.navigation_book_file);
        settle();

        // The pen goes offline: sync times out and the pen's queue is refused.
        pen.offline();
        // The app must see the pen as offline first, or the sync would still reach it.
        waitUntil("the pen offline", () -> !JYPenApi.getInstance().isDeviceOnline());
        tapIn(screen, R.id.sync_btn);
        // 10.1 s lets the sync wait run out, so the timeout dialog is up when read below.
        later(10100);
        assertEquals(string(R.string.sync_timeout), dialogText());
        later(2500);
        tapIn(screen, R.id.download_btn);
        // An offline pen's queue is refused with a toast and the screen stays on Books.
        assertEquals(string(R.string.device_offline), toast());
        assertEquals(R.id.navigation_book_file, bookScreen());
    }
}
