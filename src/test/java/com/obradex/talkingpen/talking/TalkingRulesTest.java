package com.obradex.talkingpen.talking;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.obradex.talkingpen.host.BookPackages;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The rules the talking page rests on, through the page: which book is chosen and the order of
 * previous and next.
 */
public class TalkingRulesTest extends TalkingTestBase {
    @Test
    public void theFirstStartTakesALoadedBookAndABooksCodeWithoutContentChoosesItQuietly() throws Exception {
        byte[] s2 = BookPackages.sound(300, 20);
        byte[] s3 = BookPackages.sound(500, 20);
        // Broken copies (whichever file is read last): each stops inside its first code.
        for (int i = 0; i < 6; i++) {
            byte[] whole = new BookPackages(5000 + i).code(11, null, s2, null).build();
            save(Arrays.copyOf(whole, 40), "broken" + i + ".pkg");
        }
        // Both whole books hold code 11 with different sounds, so the clip that plays shows which
        // book was taken.
        byte[] b = save(new BookPackages(1002).code(11, null, s2, null).build(), "book1002.pkg");
        byte[] c = save(new BookPackages(1003).code(11, null, s3, null).build(), "book1003.pkg");
        startApp();
        penCode(11);
        openPage();
        assertEquals(List.of(slice(b, s2)), playing());

        // 1003 is a book's code with no content, so it switches the book without a banner and
        // leaves the clip playing; the next 11 then plays book 1003's sound.
        penCode(1003);
        assertEquals("", banner());
        assertEquals(List.of(slice(b, s2)), playing());
        penCode(11);
        assertEquals(List.of(slice(c, s3)), playing());
    }

    @Test
    public void previousAndNextFollowTheBookOrderFromTheLastCodePlayedAndStopAtItsEnds() throws Exception {
        byte[] book = book1001();
        startApp();
        penCode(12);
        openPage();
        // Code 12 is the book's first, so up stays on it.
        keys("Remote", KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(List.of(slice(book, video12)), playing());

        penCode(14);
        // Code 14 is the book's last, so down stays on it.
        keys("Remote", KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of(slice(book, sound14)), playing());

        penCode(99);
        assertEquals("Please choose a book first", banner());
        // The unknown code 99 does not count as played, so up still steps back from 14 to 13.
        keys("Remote", KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(List.of(slice(book, sound13)), playing());
    }
}
