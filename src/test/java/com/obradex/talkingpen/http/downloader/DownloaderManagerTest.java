/*
 * Downloads video book packages from the test server through the app's DownloaderManager and
 * records each task's stop and finish callbacks under the title it was added with. Each test
 * brings up the download service in setup, adds tasks through add, and polls with waitFor while
 * the main looper's delayed posts run. A Book built from JSON with the same package URL is then
 * asked for its task state. newProcess clears the manager singleton and builds a new one with the
 * application's settings on the same database file, so stored rows and schema upgrades can be
 * checked across starts.
 */
package com.obradex.talkingpen.http.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.obj.Book;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.finalteam.toolsfinal.StorageUtils;

/**
 * The phone's downloader as the application sets it up (one download at a time, the book columns),
 * fetching video book packages from the server stand-in: its queue, its task table, and the
 * download state a video book reads from it.
 */
public class DownloaderManagerTest extends AppTestBase {
    /**
     * Synchronized because waitFor's conditions and its timeout message read the list while the
     * download callbacks append to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a download id to the title given in add; an id never added reads as null, so its events
     * show as "stop null" or "finish null".
     */
    private final Map<Integer, String> names = new HashMap<>();
    private DownloaderManager manager;

    /**
     * Only stop and finish are overridden, so only those two kinds of event reach the list.
     */
    private final FileDownloaderCallback recorder = new FileDownloaderCallback() {
        @Override
        public void onStop(BaseDownloadTask task, int downloadId, long soFarBytes, long totalBytes, int progress) {
            events.add("stop " + names.get(downloadId));
        }

        @Override
        public void onFinish(BaseDownloadTask task, int downloadId, String path) {
            events.add("finish " + names.get(downloadId));
        }
    };

    @Before
    public void downloader() throws Exception {
        // The manager is kept and given the recorder only after isReady holds, so no task is added
        // to a downloader that is still starting.
        DownloaderProcess.start();
        waitUntil("the downloader", () -> DownloaderManager.getInstance().isReady());
        manager = DownloaderManager.getInstance();
        manager.setGlobalDownloadCallback(recorder);
    }

    @After
    public void endProcess() throws Exception {
        // Pauses every download, unbinds the service and clears the manager singleton, so the next
        // test's setup builds a new one.
        DownloaderProcess.end();
    }

    @Test
    public void aVideoBookReadsItsStateFromTheTasks() {
        Book animals = book("501", 1);
        Book colours = book("502", 1);
        // No task has this book's URL yet, and the test expects state 0.
        assertEquals(0, animals.getTaskState());

        // Slows the server so the first package is still in progress when the states are read.
        server.setFileSpeed(2048);
        FileDownloaderModel a = add("501", "Animal Sounds", 1);
        add("502", "Colours", 1);
        // Waits on bytes received rather than on a callback, because the recorder logs only stop
        // and finish.
        waitFor("Animal Sounds under way", () -> manager.getSoFar(a.getId()) > 0);
        // The test expects 3 for the task that is running and 4 for the one added after it, which
        // waits its turn.
        assertEquals(3, animals.getTaskState());
        assertEquals(4, colours.getTaskState());

        // Pausing takes effect later, so the stop callback is awaited before state 5 is checked.
        manager.pauseAllTask();
        waitFor("Animal Sounds stopped", () -> events.contains("stop Animal Sounds"));
        assertEquals(5, animals.getTaskState());

        server.setFileSpeed(0);
        // Restarts only the first task, by its id; the finish event, not the byte count, marks it
        // as done.
        manager.startTask(a.getId());
        waitFor("Animal Sounds finished", () -> events.contains("finish Animal Sounds"));
        assertEquals(1, animals.getTaskState());
        // The server has published version 2 since: the downloaded version 1 has an update.
        assertEquals(2, book("501", 2).getTaskState());
    }

    @Test
    public void theTaskTableKeepsTheBookColumnsAcrossStarts() throws Exception {
        // Version 3 is stored as the text "3", because every extra field is put as a string.
        FileDownloaderModel a = add("501", "Animal Sounds", 3);
        waitFor("Animal Sounds finished", () -> events.contains("finish Animal Sounds"));

        // A new process: the task comes back from the table with its book fields.
        newProcess(2, null);
        // Read back through the rebuilt manager from the table it opened, not from the model
        // object this test still holds.
        FileDownloaderModel again = manager.getFileDownloaderModelById(a.getId());
        assertEquals(url("501"), again.getUrl());
        assertEquals("Animal Sounds", again.getExtFieldValue("title"));
        assertEquals("3", again.getExtFieldValue("version"));
        assertEquals("3221225472", again.getExtFieldValue("size"));
        // The finished state survives the restart, and a book of the same version 3 again reports
        // 1.
        assertTrue(manager.isFinish(a.getId()));
        assertEquals(1, book("501", 3).getTaskState());

        // A table from version 1 that lacks two of the columns: the listener migrates, the columns
        // are added, the old task stays.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("downloader_task.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // These four statements rebuild download_task with only id, url, path, create_at and
        // title, copying the rows across before the old table is dropped.
        db.execSQL("ALTER TABLE download_task RENAME TO old_task");
        db.execSQL("CREATE TABLE download_task (id INTEGER PRIMARY KEY, url TEXT NOT NULL, path TEXT NOT NULL, "
                + "create_at INTEGER NOT NULL DEFAULT 0, title VARCHAR)");
        db.execSQL("INSERT INTO download_task (id, url, path, create_at, title) SELECT id, url, path, create_at, title FROM old_task");
        db.execSQL("DROP TABLE old_task");
        // Marking the file as version 1 makes the next open with version 2 an upgrade, which the
        // listener must see exactly once, as "1->2".
        db.setVersion(1);
        db.close();
        List<String> upgrades = new ArrayList<>();
        newProcess(2, (d, from, to) -> upgrades.add(from + "->" + to));
        assertEquals(List.of("1->2"), upgrades);
        again = manager.getFileDownloaderModelById(a.getId());
        assertEquals("Animal Sounds", again.getExtFieldValue("title"));
        // The task keeps its title, but the re-added version column is empty for the old row.
        assertNull(again.getExtFieldValue("version"));
        // try-with-resources closes the cursor and this read-only handle before the assertions end
        // the test.
        try (SQLiteDatabase check = SQLiteDatabase.openDatabase(app().getDatabasePath("downloader_task.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor columns = check.rawQuery("PRAGMA table_info(download_task)", null)) {
            List<String> found = new ArrayList<>();
            while (columns.moveToNext()) {
                found.add(columns.getString(columns.getColumnIndexOrThrow("name")));
            }
            // If any column is missing, the failure message lists the columns that were found.
            assertTrue(found.toString(), found.containsAll(List.of("title", "book_id", "desc", "binary", "cover", "version", "size", "date", "categoryId")));
        }
    }

    // ---- helpers ----

    private String url(String id) {
        // The same URL becomes the task's URL in add and the book's binary field in book, which is
        // how these tests pair a book with its task.
        return server.httpUrl() + "files/video/" + id + ".pkg";
    }

    /** A task as the video screens record it, with the book's fields. */
    private FileDownloaderModel add(String id, String title, int version) {
        FileDownloaderModel m = new FileDownloaderModel();
        m.setUrl(url(id));
        m.putExtField("title", title);
        m.putExtField("version", String.valueOf(version));
        // Every task gets this same size string, whatever the length of the package actually
        // served.
        m.putExtField("size", "3221225472");
        m.putExtField("book_id", id);
        // The id is read after addTaskAndStart, and names is filled only then.
        manager.addTaskAndStart(m);
        names.put(m.getId(), title);
        return m;
    }

    private Book book(String id, int version) {
        // Only binary and version are set; every other Book field keeps Gson's default.
        return new Gson().fromJson("{\"binary\":\"" + url(id) + "\",\"version\":" + version + "}", Book.class);
    }

    /** The app starts again: a new downloader, set up as the application does, on the same files. */
    private void newProcess(int dbVersion, DbUpgradeListener listener) throws Exception {
        // Clearing the private singleton makes getInstance below build a new manager, as a fresh
        // start of the app would.
        Field f = DownloaderManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // A LinkedHashMap keeps the nine columns in this order, each typed VARCHAR.
        Map<String, String> ext = new LinkedHashMap<>();
        for (String column : new String[]{"title", "book_id", "desc", "binary", "cover", "version", "size", "date", "categoryId"}) {
            ext.put(column, "VARCHAR");
        }
        DownloaderManagerConfiguration.Builder builder = new DownloaderManagerConfiguration.Builder(app())
                .setMaxDownloadingCount(1)
                .setDownloadStorePath(StorageUtils.getCacheDirectory(app(), false, "talkPen").getAbsolutePath())
                .setDbExtField(ext)
                .setDbVersion(dbVersion)
                .setAutoRetryTimes(1);
        // With no listener passed, the builder keeps its own default.
        if (listener != null) {
            builder.setDbUpgradeListener(listener);
        }
        manager = DownloaderManager.getInstance();
        // init opens the same database file; when dbVersion is above the stored version it
        // upgrades the file, as the migration case checks.
        manager.init(app(), builder.build());
        manager.setGlobalDownloadCallback(recorder);
    }

    /** FileDownloader posts its events to the main looper with a delay: its clock runs on. */
    private void waitFor(String what, BooleanSupplier condition) {
        // A deadline of twenty seconds of wall-clock time, checked before each poll.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " after " + events);
            }
            // later(50) lets the main looper's delayed posts run, and the short real sleep gives
            // the download threads time to move bytes.
            later(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
