/*
 * Tests the pen's storage screens, reached from Home. The storage screen shows capacity and the
 * pen's four folders; a folder lists its tracks and syncs a recording made on the pen. A left
 * swipe exposes a delete action, and tracks play on the pen with play/pause, next/previous and
 * volume controls. The helpers read the screen back: tracks() drops each row's first text,
 * marked() collects names drawn in red, playIcon() gives the play button's drawable resource, and
 * swipeLeft() sends touch events. Each test ends by taking the pen offline and expecting Home.
 */
package com.obradex.talkingpen.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obradex.talkingpen.ui.report.PenOwnerScreens;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.elvefen.wifitalkingpen.R;

public class StorageTest extends PenOwnerScreens {

    private void openFolder(int position, String name) {
        ListView folders = list();
        // tapRow() looks up the row's child view, so the four folders must be listed first.
        waitUntil("the pen's folders", () -> folders.getAdapter().getCount() == 4);
        tapRow(folders, position);
        waitForScreen(R.id.navigation_file_list);
        // The opened folder's name appears in the title view.
        assertEquals(name, text(R.id.my_account_title));
    }

    /** Number and name of each track the folder's list shows. */
    private List<List<String>> tracks() {
        List<List<String>> out = new ArrayList<>();
        for (List<String> row : rows(list())) {
            // Keeps each row's texts from the second onward, leaving number and name.
            out.add(row.subList(1, row.size()));
        }
        return out;
    }

    /** Names of the rows on screen marked as playing. */
    private List<String> marked() {
        // Gives the list time to redraw before colours are read. Only rows currently on screen are
        // checked.
        later(100);
        ListView list = list();
        int red = activity.getColor(R.color.red);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name.getCurrentTextColor() == red) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private int playIcon() {
        // Robolectric's drawable shadow gives the resource id the image was loaded from, compared
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId();
    }

    /** The user drags the row on screen to the left, as far as the action behind it. */
    private View swipeLeft(ListView list, int position) {
        later(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches the row's vertical middle, starting 10 px in from the list's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 20 px, 16 ms apart, drag 200 px left; the release comes at 176 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * 20, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x - 200, y, 0));
        // Waits for the row to settle before the caller looks for the action behind it.
        later(500);
        return row;
    }

    @Test
    public void showsCapacityAndFoldersSyncsTracksAndDeletesOne() {
        newPen();
        signIn();
        tap(R.id.file_management_btn);
        waitForScreen(R.id.navigation_storage_management);
        // 4 GiB, of which the five tracks use 20064 KiB.
        waitUntil("the capacity", () -> text(R.id.capacity).equals("Capacity: 4.00GB"));
        // 4 GiB is 4194304 KiB; less 20064 KiB leaves 4174240 KiB, about 3.981 GiB, shown as
        // "3.98GB".
        assertEquals("Available: 3.98GB", text(R.id.available));
        waitUntil("the pen's folders", () -> list().getAdapter().getCount() == 4);
        assertEquals(Arrays.asList(Arrays.asList("EBOOK"), Arrays.asList("MUSIC"), Arrays.asList("STORY"), Arrays.asList("REC")),
                rows(list()));

        openFolder(3, "REC");
        waitUntil("the empty folder's message", () -> activity.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("No files"));
        // The recording must reach the server before sync, hence penSettled().
        pen.recordOnPen();
        penSettled();
        tap(R.id.sync_btn);
        waitUntil("the recording", () -> list().getAdapter().getCount() == 1);
        assertEquals("Done", toast());
        assertEquals(Arrays.asList(Arrays.asList("6", "REC001.wav")), tracks());
        assertEquals(View.GONE, activity.findViewById(R.id.no_data).getVisibility());

        tap(R.id.back_btn);
        openFolder(2, "STORY");
        waitUntil("the stories", () -> list().getAdapter().getCount() == 2);
        assertEquals(Arrays.asList(Arrays.asList("4", "The Ugly Duckling.mp3"), Arrays.asList("5", "Goldilocks.mp3")), tracks());
        View row = swipeLeft(list(), 0);
        View delete = row.findViewById(R.id.delete_txt);
        // The row's content has slid left by exactly the delete action's width, uncovering it.
        assertEquals(-delete.getWidth(), row.findViewById(R.id.item).getLeft());
        delete.performClick();
        waitUntil("the track deleted", () -> list().getAdapter().getCount() == 1);
        assertEquals("Done", toast());
        assertEquals(Arrays.asList(Arrays.asList("5", "Goldilocks.mp3")), tracks());
        // Checks the pen itself, not just the list, no longer holds the file.
        assertEquals(Arrays.asList("Goldilocks.mp3"), pen.files("STORY"));

        tap(R.id.back_btn);
        assertEquals(R.id.navigation_storage_management, screen());
        // Going offline takes the app from the storage screen back to Home.
        pen.offline();
        waitForScreen(R.id.navigation_home);
    }

    @Test
    public void tracksPlayOnThePenWithItsControlsUntilItGoesOffline() {
        newPen();
        signIn();
        tap(R.id.file_management_btn);
        waitForScreen(R.id.navigation_storage_management);
        openFolder(1, "MUSIC");
        waitUntil("the songs", () -> list().getAdapter().getCount() == 3);
        assertEquals(R.drawable.btn_play, playIcon());

        // Clicks the item view inside the second row, Twinkle Twinkle.
        list().getChildAt(1).findViewById(R.id.item).performClick();
        waitUntil("the pen plays the song", () -> "Twinkle Twinkle.mp3".equals(pen.playingTrack()));
        waitUntil("the song marked", () -> marked().equals(Arrays.asList("Twinkle Twinkle.mp3")));
        assertEquals(R.drawable.btn_pause, playIcon());

        // The same button pauses and resumes; the mark and icon follow the pen's state.
        tap(R.id.play_btn);
        waitUntil("the pen pauses", () -> !pen.isPlaying());
        waitUntil("no song marked", () -> marked().isEmpty());
        assertEquals(R.drawable.btn_play, playIcon());
        tap(R.id.play_btn);
        waitUntil("the song marked again", () -> marked().equals(Arrays.asList("Twinkle Twinkle.mp3")));
        assertEquals("Twinkle Twinkle.mp3", pen.playingTrack());

        // Next moves from Twinkle Twinkle to Old MacDonald, and previous comes back.
        tap(R.id.next_btn);
        waitUntil("the next song marked", () -> marked().equals(Arrays.asList("Old MacDonald.mp3")));
        assertEquals("Old MacDonald.mp3", pen.playingTrack());
        tap(R.id.prev_btn);
        waitUntil("the previous song marked", () -> marked().equals(Arrays.asList("Twinkle Twinkle.mp3")));

        tap(R.id.vol_up);
        // Each tap changes the pen's volume by one step: 6 after up, then 5 again.
        waitUntil("the volume up", () -> pen.getVolume() == 6);
        tap(R.id.vol_down);
        waitUntil("the volume down", () -> pen.getVolume() == 5);

        pen.offline();
        waitForScreen(R.id.navigation_home);
    }
}
