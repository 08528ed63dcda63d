package com.obradex.talkingpen.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obradex.talkingpen.host.PenStandIn;
import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.DownloaderProcess;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.ui.login.SignInScreens;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.elvefen.wifitalkingpen.R;

/**
 * Not a test itself: a new user with a bound pen online signs in and opens the book screens from
 * Home; helpers read the screen of the nested book host, its lists and dialogs.
 */
public abstract class BookScreens extends SignInScreens {
    protected static final String EMAIL = "leo@example.com";
    protected PenStandIn pen;
    protected int uid;

    @After
    public void closeBooks() throws Exception {
        // The activity closes before the pen goes offline, so no screen is left to react to the
        // offline notice.
        closeActivity();
        if (pen != null) {
            pen.offline();
        }
        // The downloader process started before each test ends after it, so none lives on into the
        // next test.
        DownloaderProcess.end();
        // A new process starts without JYPenApi's link, listeners and caches.
        JYPenApi.setPenApi(null);
    }

    @Before
    public void downloaderProcess() throws Exception {
        DownloaderProcess.start();
    }

    /** The user's pen 7 is bound and online; the user launches the app and signs in. */
    protected void signInWithPen() {
        uid = server.addAccount(EMAIL, "secret1");
        // The pen is bound and online before launch, so the app finds it as soon as the user signs
        // in.
        pen = new PenStandIn(7);
        pen.bindTo(uid);
        pen.online();
        launch();
        signIn(EMAIL, "secret1");
        // Waits for device 7 in particular, so another device coming online does not end the wait.
        waitUntil("the pen online", () -> JYPenApi.getInstance().isDeviceOnline() && JYPenApi.getInstance().getCurrentDeviceId() == 7);
        // Book screens use the downloader, so it must be ready before the first tap.
        waitFor("the downloader", () -> DownloaderManager.getInstance().isReady());
        // MainActivity installs its downloader callback on its next one-second poll.
        later(1100);
    }

    /** Home → book download: the book management screen on its Books tab. */
    protected void openBooks() {
        tap(R.id.book_download_btn);
        waitForScreen(R.id.navigation_book_management);
        // The book management screen opens before its nested host shows Books, so each waits on
        // its own.
        waitFor("the Books tab", () -> bookScreen() == R.id.navigation_book_file);
        waitFor("the categories", () -> JYPenApi.getInstance().getCategoryList() != null);
    }

    /** Like waitUntil, but the looper clock runs on too (FileDownloader posts its callbacks late). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A 20 s wall-clock limit; on timeout the message lists the texts on screen.
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", the screen shows "
                        + texts(activity.getWindow().getDecorView()));
            }
            // The looper clock runs on so posted callbacks run, and the short sleep lets
            // background threads progress in real time.
            later(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what the last callback posted before the caller checks.
        settle();
    }

    /** False while what the condition reads is not on the screen yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (AssertionError e) {
            // A condition that asserts (a view not there yet) counts as not holding, so the wait
            // goes on instead of failing.
            return false;
        }
    }

    protected Fragment bookManagement() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The main host's primary fragment is the book management screen, which holds the nested
        // book host.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The fragment the nested book host shows. */
    protected Fragment shown() {
        NavHostFragment host = (NavHostFragment) bookManagement().getChildFragmentManager().findFragmentById(R.id.nav_book_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected int bookScreen() {
        return Navigation.findNavController(activity, R.id.nav_book_fragment).getCurrentDestination().getId();
    }

    /** The view of the category page the Books tab shows (the pager resumes only that one). */
    protected View page() {
        View pager = shown().getView().findViewById(R.id.viewPager);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only the resumed page attached to this pager is the one on screen; other category
            // fragments may exist off screen.
            if (f instanceof CategoryFragment && f.isResumed() && f.getView() != null && f.getView().getParent() == pager) {
                return f.getView();
            }
        }
        throw new AssertionError("no category page");
    }

    /** The rows a list shows, laid out as on screen. */
    protected static List<View> rows(View root) {
        ListView list = root.findViewById(R.id.list);
        // Without a measure and layout the ListView makes no child views; 1080 by 4000 px lays out
        // the rows that fit that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The texts of each row of a list. */
    protected static List<List<String>> rowTexts(View root) {
        List<List<String>> out = new ArrayList<>();
        for (View row : rows(root)) {
            out.add(texts(row));
        }
        return out;
    }

    /** The row whose texts include text. */
    protected static View row(View root, String text) {
        for (View row : rows(root)) {
            if (texts(row).contains(text)) {
                return row;
            }
        }
        // The message lists every row's texts so a missing row is easy to see.
        throw new AssertionError("no row \"" + text + "\" in " + rowTexts(root));
    }

    protected static void tapRow(View root, String text) {
        ListView list = root.findViewById(R.id.list);
        View row = row(root, text);
        // The position comes from the laid-out row, so the click goes to the item as the list
        // numbers it.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    protected static void tapIn(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** Types into a search field and presses the keyboard's search key. */
    protected static void search(View root, String text) {
        EditText input = root.findViewById(R.id.input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** Taps yes in the confirmation dialog on top. */
    protected static void confirm() {
        Dialog dialog = dialog();
        // Fails at once when no dialog is showing, before the yes button is looked up.
        assertTrue(dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.v_confirm).performClick();
        settle();
    }

    protected static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected BottomNavigationView bar() {
        return bookManagement().getView().findViewById(R.id.nav_book_view);
    }

    /** The Videos tab. */
    protected View openVideos() {
        bar().setSelectedItemId(R.id.navigation_video_file);
        settle();
        assertEquals(R.id.navigation_video_file, bookScreen());
        return shown().getView();
    }

    /** The phone's download task of a video book. */
    protected static FileDownloaderModel task(String title) {
        for (FileDownloaderModel m : DownloaderManager.getInstance().getAllTask()) {
            // Tasks are matched by their "title" field; the first match is returned and none at
            // all fails the test.
            if (title.equals(m.getExtFieldValue("title"))) {
                return m;
            }
        }
        throw new AssertionError("no task " + title);
    }
}
