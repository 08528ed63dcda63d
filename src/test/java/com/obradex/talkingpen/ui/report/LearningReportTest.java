/*
 * Exercises the learning report end to end for a pen owner whose pen is bound and online. Each
 * test first calls newPen() and signIn(), and only then read(). read() plays a reading session on
 * the pen and waits until the server has taken it in. openReport() goes from Home and first ages
 * any cached learning index so the screen fetches it again. The tests then check the total
 * learning time, the book rows, the reading history, each book's detail and back navigation.
 */
package com.obradex.talkingpen.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.obj.JYPenApi;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

public class LearningReportTest extends PenOwnerScreens {
    /**
     * Last-read times follow the test clock, so rows are matched against this date-and-time
     * pattern instead of a fixed string.
     */
    private static final String LAST_READ = "Last read: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";

    /** A reading session on the pen, taken in by the server. */
    private void read(int bookId, int seconds, int... pages) {
        pen.read(bookId, seconds, pages);
        // The next session or report must not start until this one is in: penSettled() waits for a
        // battery report the server relays only after the pen's earlier frames.
        penSettled();
    }

    /** Opens the report from Home; a cached index older than the report's 15 s counts as stale. */
    private void openReport() {
        // Before the first report there is no cached index to age; setting its time 16 s back puts
        // it past the report's 15 s limit.
        if (JYPenApi.getInstance().getLearnIndex() != null) {
            JYPenApi.getInstance().getLearnIndex().setTime(System.currentTimeMillis() - 16000);
        }
        tap(R.id.learning_report_btn);
        waitForScreen(R.id.navigation_learning_report);
    }

    private String learningTime() {
        // Reads the text only once the index exists, and joins value and unit, for example "2" and
        // "minutes" into "2 minutes".
        waitUntil("the learning index", () -> JYPenApi.getInstance().getLearnIndexWithTimeout() != null);
        return text(R.id.time_value) + " " + text(R.id.time_uni);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than letting it go on after a shortened
            // wait.
            throw new AssertionError(e);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportShowsTimeAndBooksThenHistoryAndDetail() {
        newPen();
        signIn();
        // The four sessions total 40+30+50+35 = 155 s, which the report shows in whole minutes as
        // "2 minutes", over three distinct books.
        read(101, 40, 1, 2, 3, 4, 5);
        read(202, 30, 1, 2);
        read(101, 50, 4, 5, 6, 7, 8);
        read(103, 35, 1);

        openReport();
        assertEquals("2 minutes", learningTime());
        ListView list = list();
        // Four rows: the header row plus books 103, 101 and 202, last read first.
        waitUntil("the books read", () -> list.getAdapter().getCount() == 4);
        List<List<String>> rows = rows(list);
        assertEquals(Arrays.asList("2", "minutes", "Reading history"), rows.get(0));
        assertEquals("Phonics Level 1", rows.get(1).get(0));
        assertTrue(rows.get(1).get(1).matches(LAST_READ));
        assertEquals("Read 1 times", rows.get(1).get(2));
        // ABC Fun's last-read text is copied from its own row, so only the title and "Read 2
        // times" are really checked here.
        assertEquals(Arrays.asList("ABC Fun", rows.get(2).get(1), "Read 2 times"), rows.get(2));
        assertEquals("Three Little Pigs", rows.get(3).get(0));
        // The cover comes from the server in place of the placeholder.
        View row = list.getAdapter().getView(2, null, list);
        // Position 2 is ABC Fun (book 101). The expected picture is the low 24 bits of the hash of
        // the string "101".
        waitForPicture("the cover", row.findViewById(R.id.image), "101".hashCode() & 0xffffff);

        tap(R.id.reading_history_more);
        waitForScreen(R.id.navigation_reading_history);
        ListView history = list();
        waitUntil("the history", () -> history.getAdapter().getCount() == 3);
        // The history has no header row, so its three rows list the same books in the report's
        // order.
        assertEquals(Arrays.asList("Phonics Level 1", "ABC Fun", "Three Little Pigs"),
                Arrays.asList(rows(history).get(0).get(0), rows(history).get(1).get(0), rows(history).get(2).get(0)));

        // Book 101 was read on pages 1-5 and then 4-8; the overlap counts once, giving 8 distinct
        // pages.
        tapRow(history, 1);
        waitForScreen(R.id.navigation_reading_book_detail);
        // 8 of its 20 pages were read.
        waitUntil("the book's progress", () -> text(R.id.progress).equals("40% learned"));
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar4)).getProgress());
        assertEquals("ABC Fun", text(R.id.title));
        assertEquals("Letters and first words", text(R.id.desc));
        // The detail shows the date without its prefix, so the prefix is added to compare it with
        // the row text.
        assertEquals(rows.get(2).get(1), "Last read: " + text(R.id.date));

        tap(R.id.back_btn);
        assertEquals(R.id.navigation_reading_history, screen());
        tap(R.id.back_btn);
        assertEquals(R.id.navigation_learning_report, screen());
    }

    @Test
    public void learningTimeIsSecondsUnderAMinuteThenWholeMinutes() {
        newPen();
        signIn();
        openReport();
        assertEquals("0 seconds", learningTime());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("No reading history yet"));
        // openReport() taps a Home button, so each check goes back to Home before the next
        // session.
        tap(R.id.back_btn);

        // A session with no pages still counts toward the time and hides the empty-history
        // message.
        read(101, 59);
        openReport();
        assertEquals("59 seconds", learningTime());
        assertEquals(View.GONE, activity.findViewById(R.id.reading_history_msg).getVisibility());
        tap(R.id.back_btn);

        read(101, 1);
        openReport();
        assertEquals("1 minutes", learningTime());
        tap(R.id.back_btn);

        read(202, 59);
        openReport();
        assertEquals("1 minutes", learningTime());
    }

    @Test
    public void historyHoldsEveryBookLastReadFirstAndEachRowOpensItsBook() {
        newPen();
        signIn();
        // Six books, one page each, read in this order; the history lists them last read first.
        int[] books = {101, 102, 103, 201, 202, 301};
        for (int id : books) {
            read(id, 10, 1);
        }
        openReport();
        tap(R.id.reading_history_more);
        waitForScreen(R.id.navigation_reading_history);
        ListView history = list();
        waitUntil("the history", () -> history.getAdapter().getCount() == books.length);
        assertEquals(Arrays.asList("Planets", "Three Little Pigs", "The Little Red Hen", "Phonics Level 1",
                        "My First Words", "ABC Fun"),
                Arrays.asList(rows(history).stream().map(r -> r.get(0)).toArray()));

        // The last history row is the first book read, ABC Fun; one page of it shows as 5%.
        tapRow(history, 5);
        waitForScreen(R.id.navigation_reading_book_detail);
        waitUntil("the book's progress", () -> text(R.id.progress).equals("5% learned"));
        assertEquals("ABC Fun", text(R.id.title));

        // In the report the header comes first: its first book row is the last book read.
        tap(R.id.back_btn);
        // Two backs: detail to history, then history to report.
        tap(R.id.back_btn);
        ListView report = list();
        // One more row than books because of the report's header row.
        waitUntil("the report's books", () -> report.getAdapter().getCount() == books.length + 1);
        tapRow(report, 1);
        waitForScreen(R.id.navigation_reading_book_detail);
        waitUntil("the book's progress", () -> text(R.id.progress).equals("3% learned"));
        assertEquals("Planets", text(R.id.title));
    }

    @Test
    public void aRefusedDetailKeepsTheBookFromTheList() {
        newPen();
        signIn();
        // Book 201 is the only book, so the list holds the header and one row.
        read(201, 20, 1, 2, 3, 4);
        openReport();
        ListView list = list();
        waitUntil("the books read", () -> list.getAdapter().getCount() == 2);
        String lastRead = rows(list).get(1).get(1);

        // Two hours later the session has ended when the user opens the book.
        server.elapse(VendorServer.ACCESS_LIFETIME + 1);
        // The user opens the book after the access lifetime has passed.
        tapRow(list, 1);
        waitForScreen(R.id.navigation_reading_book_detail);
        // The refusal comes back within a few hundred ms; the screen keeps what it shows.
        for (int i = 0; i < 15; i++) {
            // 15 rounds of 20 ms, each followed by idle(), so queued main-thread work such as the
            // refusal runs before the checks.
            pause(20);
            idle();
        }
        assertEquals("The Little Red Hen", text(R.id.title));
        assertEquals(lastRead, "Last read: " + text(R.id.date));
        // Title and date still match the list row, while progress stays at 0%.
        assertEquals("0% learned", text(R.id.progress));
    }
}
