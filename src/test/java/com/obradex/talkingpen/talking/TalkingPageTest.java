/*
 * Exercises the talking page end to end: book packages are saved into the video-pen folder, the
 * app starts, pen codes open the page, and each step checks what plays, the mask image and the
 * banner. Offsets count a package's resources in the order they were added, so slice(a.offset(n))
 * is the nth resource. Other cases send keys from a remote, the phone or a USB pen's frames, tap
 * the overlay, drop the pen link or pause the page, then check the playback and volume that
 * follow.
 */
package com.obradex.talkingpen.talking;

import static com.obradex.talkingpen.host.BookPackages.IMAGE;
import static com.obradex.talkingpen.host.BookPackages.SOUND;
import static com.obradex.talkingpen.host.BookPackages.VIDEO;
import static com.obradex.talkingpen.host.BookPackages.clip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.obradex.talkingpen.host.BookPackages;

import org.junit.Test;

import java.util.List;

import cn.elvefen.wifitalkingpen.R;

/**
 * What the talking page does, each case from the pen stand-in's codes through MainActivity to the
 * page, with book packages the test puts in the video-pen folder.
 */
public class TalkingPageTest extends TalkingTestBase {
    @Test
    public void aContentCodeOpensThePageAndPlaysItsResources() throws Exception {
        // 11: an image and a sound; 12: two videos, the second queued after the first.
        BookPackages a = new BookPackages(1001)
                .add(11, IMAGE, clip(1, 300))
                .add(11, SOUND, clip(2, 400))
                .add(12, VIDEO, clip(3, 500))
                .add(12, VIDEO, clip(4, 500));
        // Offsets 0 and 1 are code 11's image and sound; offsets 2 and 3 are code 12's two videos.
        save(a.build(), "a.pkg");
        save(new BookPackages(1002).code(11, null, BookPackages.sound(880, 20), null).build(), "b.pkg");
        startApp();

        penCode(11);
        openPage();
        assertArrayEquals(clip(1, 300), maskImage());
        // The image becomes the mask while the sound at offset 1 plays.
        assertEquals(List.of(slice(a.offset(1))), playing());

        penCode(12);
        assertEquals(List.of(slice(a.offset(2))), playing());
        // After one clip's length the first video has ended and the queued one at offset 3 plays.
        later(CLIP_MS);
        assertEquals(List.of(slice(a.offset(3))), playing());

        // A code the chosen book lacks asks for another book.
        penCode(99);
        assertEquals("Please choose a book first", banner());
    }

    @Test
    public void withNoPackagesACodeShowsNoBookData() throws Exception {
        startApp();
        penCode(13);
        openPage();
        assertEquals("No data for this book", banner());
    }

    @Test
    public void withNoBookChosenACodeAsksForOne() throws Exception {
        book1001();
        // A pen set up with no default book (DefaultBookCode -1): nothing is chosen for the user.
        app().getSharedPreferences("config", 0).edit().putInt("book_code", -1).commit();
        startApp();
        penCode(13);
        openPage();
        assertEquals("Please choose a book first", banner());
        // No resource plays; only the banner appears.
        assertEquals(List.of(), playing());
    }

    @Test
    public void aBooksCodeChoosesItForGoodAndALanguageCodeTheLanguage() throws Exception {
        save(new BookPackages(1001).add(11, SOUND, clip(1, 100)).build(), "a.pkg");
        // Book 1002 has a cover (its own code) and code 11 in languages 0 and 30002.
        BookPackages b = new BookPackages(1002)
                .add(1002, SOUND, clip(2, 100))
                .add(11, SOUND, clip(3, 100))
                .language(30002).add(11, SOUND, clip(4, 100));
        save(b.build(), "b.pkg");
        // The shared prompts (book 23000) say each language's name.
        BookPackages prompts = new BookPackages(23000).language(30002).add(30002, SOUND, clip(5, 100));
        save(prompts.build(), "prompts.pkg");
        startApp();

        penCode(1002);
        openPage();
        // Code 1002, the book's own code, plays its cover sound at offset 0 and chooses the book.
        assertEquals(List.of(slice(b.offset(0))), playing());
        penCode(11);
        assertEquals(List.of(slice(b.offset(1))), playing());
        penCode(30002);
        // A language code plays that language's name from the prompts package; code 11 then plays
        // its 30002 version at offset 2.
        assertEquals(List.of(slice(prompts.offset(0))), playing());
        penCode(11);
        assertEquals(List.of(slice(b.offset(2))), playing());

        // The book stays chosen at the next start (the language does not).
        restart();
        penCode(11);
        openPage();
        // After the restart code 11 plays offset 1 again, the version in the default language.
        assertEquals(List.of(slice(b.offset(1))), playing());
    }

    @Test
    public void whileThePageIsOpenCodesPlayInTurnWithPreviousNextAndVolume() throws Exception {
        byte[] book = book1001();
        // The pen's settings give its Previous and Volume-down codes, which a USB pen's frames carry.
        startApp();
        penCode(13);
        openPage();
        assertEquals(List.of(slice(book, sound13)), playing());

        penCode(14);
        assertEquals(List.of(slice(book, sound14)), playing());
        // DPAD_UP and the USB pen's 90001 each step back and DPAD_DOWN steps forward: 14 back to
        // 13, 13 back to video 12, then forward to 13.
        keys("Remote", KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(List.of(slice(book, sound13)), playing());
        keys(USB_PEN, dyFrame(90001));
        assertEquals(List.of(slice(book, video12)), playing());
        keys("Remote", KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of(slice(book, sound13)), playing());

        AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
        // The volume has eight levels and the stream volume is level times max/8, rounded; for a
        // maximum of 16, level 5 gives 10 and level 4 gives 8.
        float step = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 8f;
        keys("Phone keys", KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(5, volumeLevels());
        assertEquals((int) (5 * step + 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Frame 90003 lowers the volume one level, from 5 to 4.
        keys(USB_PEN, dyFrame(90003));
        assertEquals(4, volumeLevels());
        assertEquals((int) (4 * step + 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aTapShowsTheOverlayWhosePlayPauseAndSeekBarControlTheVideo() throws Exception {
        // A ten-second clip gives the overlay time to hide and the seek bar a span to land in.
        clipMs = 10000;
        byte[] book = book1001();
        startApp();
        penCode(12);
        openPage();
        View overlay = page.findViewById(R.id.media_controller);
        ImageView status = page.findViewById(R.id.iv_status);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        later(3000);
        // The overlay hides itself once 3000 ms pass after the page opens.
        assertEquals(View.GONE, overlay.getVisibility());

        tap();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The first click pauses, so nothing plays and the button shows the play image; the second
        // click resumes video 12.
        status.performClick();
        idle();
        assertEquals(List.of(), playing());
        assertEquals(R.drawable.media_controller_play, shadowOf(status.getDrawable()).getCreatedFromResId());
        status.performClick();
        idle();
        assertEquals(List.of(slice(book, video12)), playing());

        dragSeekBarTo(0.5f);
        int position = players.get(players.size() - 1).getCurrentPositionRaw();
        // Half of the 10000 ms clip, with 500 ms allowed on either side.
        assertTrue("position " + position, position >= 4500 && position <= 5500);
    }

    @Test
    public void aUsbKeyboardPensFramesGiveCodesAndFunctionKeys() throws Exception {
        byte[] book = book1001();
        startApp();
        penCode(13);
        openPage();

        keys(USB_PEN, dyFrame(14));
        assertEquals(List.of(slice(book, sound14)), playing());
        // Frame 90002 raises the volume one level, to 5.
        keys(USB_PEN, dyFrame(90002));
        assertEquals(5, volumeLevels());
    }

    @Test
    public void thePageClosesWhenThePenLinkDropsAndTheNextCodeOpensItAgain() throws Exception {
        byte[] book = book1001();
        startApp();
        penCode(13);
        openPage();

        pen.dropLink();
        idle();
        // Losing the link finishes the page; its controller is then taken through the rest of its
        // lifecycle so that a new page can start.
        assertTrue(page.isFinishing());
        pageController.pause().stop().destroy();

        linkPen();
        // After the pen links again, the next code opens a new page and plays code 14's sound.
        penCode(14);
        openPage();
        assertEquals(List.of(slice(book, sound14)), playing());
    }

    @Test
    public void aKeyFromNoInputDeviceIsLeftToAndroid() throws Exception {
        byte[] book = book1001();
        startApp();
        penCode(13);
        openPage();
        // A key built in code, as an injected one, comes from no input device.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        idle();
        assertEquals(List.of(slice(book, sound13)), playing());
    }

    @Test
    public void aVideoCodeWhileThePageIsAwayPlaysOnWhenItComesBack() throws Exception {
        byte[] book = book1001();
        startApp();
        penCode(13);
        openPage();
        pageController.pause();
        // Code 12 arrives while the page is paused, and its video plays once the page resumes.
        penCode(12);
        pageController.resume();
        idle();
        assertEquals(List.of(slice(book, video12)), playing());
    }
}
