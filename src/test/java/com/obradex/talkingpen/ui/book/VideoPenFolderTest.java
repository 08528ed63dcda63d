package com.obradex.talkingpen.ui.book;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.videopen.VideoPenPacket;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

import cn.elvefen.wifitalkingpen.R;
import cn.finalteam.toolsfinal.StorageUtils;

/** A finished phone download goes into the video-pen folder and is read; a deleted one leaves. */
public class VideoPenFolderTest extends BookScreens {

    @Test
    public void finishedDownloadsAreReadDeletedOneLeaves() {
        signInWithPen();
        openBooks();
        View videos = openVideos();
        waitFor("the videos", () -> rows(videos).size() == 2);
        row(videos, "Animal Sounds").findViewById(R.id.delete_btn).performClick();
        row(videos, "Colours").findViewById(R.id.delete_btn).performClick();
        // Both rows show "Delete" once their downloads have finished.
        waitFor("both downloaded", () -> "Delete".equals(label(row(videos, "Animal Sounds"), R.id.delete_btn))
                && "Delete".equals(label(row(videos, "Colours"), R.id.delete_btn)));

        File folder = new File(StorageUtils.getCacheDirectory(activity, true, "videoPen"), "videoPen");
        // A book counts as read once its file is in the folder and its code is in the activity's
        // packet.
        waitFor("both books read", () -> new File(folder, "501.pkg").isFile() && new File(folder, "502.pkg").isFile()
                && codes(1001) && codes(1002));

        // Deleted from the list: its copy leaves the folder; the books are read again.
        tapIn(row(videos, "Colours"), R.id.delete_btn);
        confirm();
        waitFor("the copy removed", () -> !new File(folder, "502.pkg").exists());
        // Deleting one book leaves the other's copy in place.
        assertTrue(new File(folder, "501.pkg").isFile());
    }

    /** The packet MainActivity hands the talking page holds the codes of this book. */
    private boolean codes(int bookCode) {
        try {
            // mPacket is private, so it is read by reflection; a missing field fails the test
            // rather than returning false.
            Field f = MainActivity.class.getDeclaredField("mPacket");
            f.setAccessible(true);
            return ((VideoPenPacket) f.get(activity)).getCodeMap().get(bookCode) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
