package com.obradex.talkingpen.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;


import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/** The video books: search, detail, download to the phone one at a time, delete, update. */
public class VideosTest extends BookScreens {

    @Test
    public void searchDetailDownloadDeleteUpdate() {
        signInWithPen();
        openBooks();
        View videos = openVideos();
        waitFor("the videos", () -> rows(videos).size() == 2);
        List<String> animals = texts(row(videos, "Animal Sounds"));
        // Only some of the row's fields are checked, so the order of the rest does not matter.
        assertTrue(animals.toString(), animals.containsAll(Arrays.asList("2021-05-10", "Tap an animal, hear it", "Download")));

        // Search, then cancel.
        search(videos, "col");
        waitFor("the search result", () -> rows(videos).size() == 1);
        assertEquals("Colours", rowTexts(videos).get(0).get(0));
        tapIn(videos, R.id.cancel);
        assertEquals(2, rows(videos).size());

        // A video's detail.
        tapRow(videos, "Animal Sounds");
        assertEquals(R.id.navigation_book_detail, bookScreen());
        List<String> detail = texts(shown().getView());
        assertTrue(detail.toString(), detail.containsAll(Arrays.asList("Animal Sounds", "2021-05-10", "Tap an animal, hear it", "Download")));
        tapIn(shown().getView(), R.id.back_btn);
        View list = shown().getView();
        waitFor("the videos", () -> rows(list).size() == 2);

        // Two downloads: one at a time, the other waits; both end downloaded.
        server.setFileSpeed(4096);
        row(list, "Animal Sounds").findViewById(R.id.delete_btn).performClick();
        row(list, "Colours").findViewById(R.id.delete_btn).performClick();
        // With one slot, the second video shows "Waiting" while the first is "Downloading".
        waitFor("one downloading, one waiting", () -> "Downloading".equals(label(row(list, "Animal Sounds"), R.id.delete_btn))
                && "Waiting".equals(label(row(list, "Colours"), R.id.delete_btn)));
        server.setFileSpeed(0);
        waitFor("both downloaded", () -> "Delete".equals(label(row(list, "Animal Sounds"), R.id.delete_btn))
                && "Delete".equals(label(row(list, "Colours"), R.id.delete_btn)));
        // The downloaded file's path is kept so the test can check the file is removed when the
        // book is deleted.
        File colours = new File(task("Colours").getPath());
        assertTrue(colours.isFile());

        // Delete one after the confirmation.
        tapIn(row(list, "Colours"), R.id.delete_btn);
        confirm();
        assertEquals("Download", label(row(list, "Colours"), R.id.delete_btn));
        assertEquals(string(R.string.delete_book_success), toast());
        // Deleting after the confirmation removes the downloaded file, not just the row.
        assertFalse(colours.exists());

        // A newer version on the server: offered once the list is read again, then downloaded.
        // A minute later (the app's caches go by the wall clock) the list is read anew.
        server.release(501);
        // The user leaves for the book file screen so that opening the videos again reads the list
        // anew.
        bar().setSelectedItemId(R.id.navigation_book_file);
        settle();
        // 61 s back is just over the minute, so the cached video index counts as stale.
        JYPenApi.getInstance().getVideoIndex().setTime(System.currentTimeMillis() - 61000);
        View again = openVideos();
        waitFor("the update offered", () -> row(again, "Animal Sounds").findViewById(R.id.update_btn).getVisibility() == View.VISIBLE);
        tapIn(row(again, "Animal Sounds"), R.id.update_btn);
        waitFor("the new version downloaded", () -> "Delete".equals(label(row(again, "Animal Sounds"), R.id.delete_btn))
                && row(again, "Animal Sounds").findViewById(R.id.update_btn).getVisibility() == View.INVISIBLE);
        // The task's "version" field moves to the new release's version.
        assertEquals("2", task("Animal Sounds").getExtFieldValue("version"));
    }
}
