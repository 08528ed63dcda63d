/*
 * Walks the pen's books by category, using the category tabs in id_indicator and the list that
 * page() returns. It covers search and cancel, the detail screen, and each row's delete_btn, whose
 * label goes from Download to Downloading to Delete as the simulated pen reports. A pen download
 * speed of 0 holds a transfer at Downloading so that state can be seen, and a higher speed lets
 * the pen finish. An update button appears only after the server releases a newer version and the
 * user syncs from book management. Two more tests check that the detail closes when JYPenApi holds
 * no book, and that an update answer arriving after the detail was left does not move the screen.
 */
package com.obradex.talkingpen.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.navigation.Navigation;

import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.util.MyConfig;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/** The pen's books by category: search, detail, download to the pen, delete, update. */
public class PenBooksTest extends BookScreens {

    @Test
    public void categoriesSearchDetailDownloadDeleteUpdate() {
        signInWithPen();
        // With the pen's speed at 0, a download stays at Downloading long enough for the check
        // further down.
        pen.setDownloadSpeed(0);
        openBooks();
        View books = shown().getView();
        assertTrue(texts(books.findViewById(R.id.id_indicator)).containsAll(Arrays.asList("English", "Stories", "Science")));
        // English is the category shown first, and it holds three books.
        waitFor("the English books", () -> rows(page()).size() == 3);
        // A row's texts come in this order: title, date, description, size, and the button's
        // label.
        assertEquals(Arrays.asList("ABC Fun", "2021-03-01", "Letters and first words", "512.00KB", "Download"),
                texts(row(page(), "ABC Fun")));

        // Search by title in the category, then cancel.
        search(books, "phonics");
        waitFor("the search result", () -> rows(page()).size() == 1);
        assertEquals("Phonics Level 1", rowTexts(page()).get(0).get(0));
        tapIn(books, R.id.cancel);
        // Cancelling the search brings back all three books of the category.
        assertEquals(3, rows(page()).size());

        // A book's detail.
        tapRow(page(), "ABC Fun");
        assertEquals(R.id.navigation_book_detail, bookScreen());
        List<String> detail = texts(shown().getView());
        assertTrue(detail.toString(), detail.containsAll(Arrays.asList("ABC Fun", "2021-03-01", "Letters and first words", "512.00KB", "Download")));
        tapIn(shown().getView(), R.id.back_btn);
        assertEquals(R.id.navigation_book_file, bookScreen());

        // Download to the pen: downloading, then downloaded as the pen reports.
        tapIn(row(page(), "ABC Fun"), R.id.delete_btn);
        waitFor("downloading", () -> "Downloading".equals(label(row(page(), "ABC Fun"), R.id.delete_btn)));
        pen.setDownloadSpeed(1024 * 1024);
        waitFor("the book on the pen", () -> "Delete".equals(label(row(page(), "ABC Fun"), R.id.delete_btn)));
        // The book is stored in the pen's EBOOK folder under its title plus ".pkg".
        assertTrue(pen.files("EBOOK").contains("ABC Fun.pkg"));

        // Delete from the pen after the confirmation.
        tapIn(row(page(), "ABC Fun"), R.id.delete_btn);
        // Deleting asks for confirmation first, and the pen's file goes only after confirm().
        confirm();
        waitFor("the book deleted", () -> "Download".equals(label(row(page(), "ABC Fun"), R.id.delete_btn)));
        assertEquals(string(R.string.delete_book_success), toast());
        assertFalse(pen.files("EBOOK").contains("ABC Fun.pkg"));

        // Update when the server has a newer version (seen after a sync).
        tapIn(row(page(), "My First Words"), R.id.delete_btn);
        waitFor("the book on the pen", () -> "Delete".equals(label(row(page(), "My First Words"), R.id.delete_btn)));
        // While the pen holds the current version, the update button stays invisible, not gone.
        assertEquals(View.INVISIBLE, row(page(), "My First Words").findViewById(R.id.update_btn).getVisibility());
        server.release(102);
        // The row learns of the release only from a sync started on the book-management screen.
        tapIn(bookManagement().getView(), R.id.sync_btn);
        waitFor("the update offered", () -> row(page(), "My First Words").findViewById(R.id.update_btn).getVisibility() == View.VISIBLE);
        pen.setDownloadSpeed(0);
        tapIn(row(page(), "My First Words"), R.id.update_btn);
        waitFor("downloading", () -> "Downloading".equals(label(row(page(), "My First Words"), R.id.delete_btn)));
        pen.setDownloadSpeed(1024 * 1024);
        waitFor("the new version on the pen", () -> "Delete".equals(label(row(page(), "My First Words"), R.id.delete_btn)));
        // Once the new version is on the pen, the update button hides again.
        assertEquals(View.INVISIBLE, row(page(), "My First Words").findViewById(R.id.update_btn).getVisibility());
    }

    @Test
    public void theDetailWithoutABookClosesAtOnce() {
        signInWithPen();
        openBooks();
        // Clearing the book held by JYPenApi leaves the detail screen with nothing to show.
        JYPenApi.getInstance().setBookTmp(null);
        // Navigating by id skips tapping a row, so no book gets set on the way in.
        Navigation.findNavController(activity, R.id.nav_book_fragment).navigate(R.id.navigation_book_detail, null, MyConfig.options);
        settle();
        // After settle() the book list is showing again, so the detail closed on opening.
        assertEquals(R.id.navigation_book_file, bookScreen());
    }

    @Test
    public void anUpdateAnsweredAfterTheDetailClosedIsDropped() {
        signInWithPen();
        openBooks();
        waitFor("the English books", () -> rows(page()).size() == 3);
        tapIn(row(page(), "My First Words"), R.id.delete_btn);
        waitFor("the book on the pen", () -> "Delete".equals(label(row(page(), "My First Words"), R.id.delete_btn)));
        server.release(102);
        tapIn(bookManagement().getView(), R.id.sync_btn);
        waitFor("the update offered", () -> row(page(), "My First Words").findViewById(R.id.update_btn).getVisibility() == View.VISIBLE);
        tapRow(page(), "My First Words");
        assertEquals(R.id.navigation_book_detail, bookScreen());

        // Update, then back before the server answers.
        View detail = shown().getView();
        // Both clicks and settle() happen while the test holds the lock on server. The back press
        // is therefore handled within the same hold as the update request.
        synchronized (server) {
            detail.findViewById(R.id.update_btn).performClick();
            detail.findViewById(R.id.back_btn).performClick();
            settle();
        }
        // The update still finishes on the pen even though its screen was left.
        waitFor("the new version on the pen", () -> row(page(), "My First Words").findViewById(R.id.update_btn).getVisibility() == View.INVISIBLE);
        later(1000);
        // A second later the late answer has not reopened or moved away from the book list.
        assertEquals(R.id.navigation_book_file, bookScreen());
    }
}
