/*
 * Keeps a persistent list of download tasks in SQLite and drives FileDownloader with a bounded
 * number of concurrent slots. init must finish first: it builds the table, loads its rows into
 * tasks and sets ready, and until then many calls return early or report zero. addTaskAndStart
 * saves a model and hands its id to startTask, which either takes a slot in running through
 * prepare or appends the id to waiting. The shared listener frees the slot on completed, paused,
 * error or warn, and startNext then starts queued ids in order. The task list, the running map,
 * the waiting queue, the configuration and the callback are guarded by the instance lock, while
 * FileDownloader calls and callbacks run outside it.
 */
package com.obradex.talkingpen.http.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.obradex.talkingpen.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads files to the phone through FileDownloader, one queue for the whole app (singleton).
 * Tasks are kept in the SQLite table "download_task" (id, url, path, create_at plus the extension
 * columns of the configuration), so the list survives restarts. At most maxDownloadingCount tasks
 * run at once; a task started beyond that waits in the queue (onWait) and starts when a running
 * one finishes, pauses or fails. Events go to the global callback on the main thread.
 */
public class DownloaderManager {
    private static final String TAG = "DownloaderManager";
    private static final String DB_NAME = "downloader_task.db";
    private static final String TABLE = "download_task";
    private static final String COL_ID = "id";
    private static final String COL_URL = "url";
    private static final String COL_PATH = "path";
    private static final String COL_CREATE_AT = "create_at";

    /**
     * Created lazily by getInstance, which locks on the class, not on the instance lock the other
     * methods use.
     */
    private static DownloaderManager instance = null;

    private DownloaderManagerConfiguration configuration = null;
    /**
     * Replaced by each init call; the previous helper is closed first.
     */
    private TaskDbHelper dbHelper = null;
    /**
     * The task records in load or insert order; re-adding an id removes the old record and appends
     * the new one at the end.
     */
    private final List<FileDownloaderModel> tasks = new ArrayList<>();
    /**
     * Ids holding a slot, mapped to the exact task object, so release can tell a stale task from
     * one that replaced it.
     */
    private final Map<Integer, BaseDownloadTask> running = new LinkedHashMap<>();
    /**
     * FIFO of ids waiting for a slot; startTask and startNext keep an id out of here while it is
     * in running.
     */
    private final LinkedList<Integer> waiting = new LinkedList<>();
    private FileDownloaderCallback globalCallback = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because isReady, onDestroy and the size getters read it without the lock, on other
     * threads than the one running init.
     */
    private volatile boolean ready = false;
    // onCreate came before init had finished: bind the download service once it has.
    private boolean serviceWanted = false;

    public static synchronized DownloaderManager getInstance() {
        if (instance == null) {
            instance = new DownloaderManager();
        }
        return instance;
    }

    /**
     * Sets up FileDownloader, opens the task table (adding any configured column it lacks) and
     * loads the stored tasks. Runs on a background thread at application start.
     */
    public void init(Context context, DownloaderManagerConfiguration config) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FileDownloader.setup(app);
        FileDownloadLog.NEED_LOG = config.isDebug();
        File store = new File(config.getDownloadStorePath());
        // A failure is only logged; init goes on.
        if (!store.exists() && !store.mkdirs()) {
            LogUtil.e(TAG, "cannot create " + store);
        }
        TaskDbHelper helper = new TaskDbHelper(app, config);
        List<FileDownloaderModel> loaded = new ArrayList<>();
        // A broken table leaves loaded empty, but init still marks the manager ready, so it runs
        // with no stored tasks.
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            addMissingColumns(db, config.getDbExtField());
            loaded = load(db, config.getDbExtField().keySet());
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "task table unusable: " + e);
        }
        boolean bind;
        // The swap happens in one lock, so no thread sees ready without a configuration and a
        // helper. running and waiting are cleared, so a task started before a re-init loses its
        // slot, and its later events find nothing to release.
        synchronized (this) {
            if (dbHelper != null && dbHelper != helper) {
                dbHelper.close();
            }
            configuration = config;
            dbHelper = helper;
            tasks.clear();
            tasks.addAll(loaded);
            running.clear();
            waiting.clear();
            ready = true;
            // serviceWanted is read in the same lock that sets ready, so an onCreate racing with
            // init either binds by itself or has set the flag before this read, never both.
            bind = serviceWanted;
        }
        LogUtil.e(TAG, "ready with " + loaded.size() + " task(s)");
        if (bind) {
            bindService();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Binds FileDownloader's service ahead of the first download (after init, if still running). */
    public void onCreate() {
        synchronized (this) {
            if (!ready) {
                serviceWanted = true;
                return;
            }
        }
        bindService();
    }

    /**
     * Drops the global callback (its activity is going away) and unbinds the service unless
     * downloads are still running. Safe to call more than once, and before init.
     */
    public void onDestroy() {
        synchronized (this) {
            globalCallback = null;
            // Cancels a bind that onCreate asked for before init finished.
            serviceWanted = false;
        }
        // Before init FileDownloader has not been set up, so there is nothing to unbind.
        if (ready) {
            FileDownloader.getImpl().unBindServiceIfIdle();
        }
    }

    public synchronized void setGlobalDownloadCallback(FileDownloaderCallback callback) {
        this.globalCallback = callback;
    }

    /** A copy of the task list, oldest first; empty until init has finished. */
    public synchronized List<FileDownloaderModel> getAllTask() {
        return new ArrayList<>(tasks);
    }

    /**
     * Exact string comparison; a record with a null URL never matches.
     */
    public synchronized boolean exists(String url) {
        for (FileDownloaderModel model : tasks) {
            if (model.getUrl() != null && model.getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    public synchronized FileDownloaderModel getFileDownloaderModelById(int downloadId) {
        return find(downloadId);
    }

    /**
     * Records the task (target: the store path plus the URL's file name, unless the model has a
     * path) with its extension fields, then starts it or queues it.
     */
    public void addTaskAndStart(FileDownloaderModel model) {
        // A null model or an empty URL is ignored without a callback.
        if (model == null || TextUtils.isEmpty(model.getUrl())) {
            return;
        }
        DownloaderManagerConfiguration config;
        synchronized (this) {
            // ready turns true only in the lock that sets configuration, so a non-null config read
            // here belongs to a finished init.
            config = configuration;
        }
        if (!ready || config == null) {
            LogUtil.e(TAG, "not ready, task dropped: " + model.getUrl());
            return;
        }
        if (TextUtils.isEmpty(model.getPath())) {
            model.setPath(new File(config.getDownloadStorePath(), fileName(model.getUrl())).getAbsolutePath());
        }
        // The id depends on both URL and path, so the same URL saved to another path is a separate
        // task, while the same pair overwrites the old record.
        int id = FileDownloadUtils.generateId(model.getUrl(), model.getPath());
        model.setId(id);
        synchronized (this) {
            // Replacing the record moves the task to the end of the list; save also resets
            // create_at, so the next load keeps the same order.
            FileDownloaderModel old = find(id);
            if (old != null) {
                tasks.remove(old);
            }
            tasks.add(model);
        }
        // If the id is already running or queued, startTask returns and the download is not
        // restarted.
        save(model, config);
        startTask(id);
    }

    /** Starts a stored task now if a slot is free, otherwise queues it (onWait). */
    public void startTask(int downloadId) {
        BaseDownloadTask start = null;
        BaseDownloadTask queued = null;
        synchronized (this) {
            FileDownloaderModel model = find(downloadId);
            // Unknown ids and repeated start requests are ignored.
            if (!ready || model == null || running.containsKey(downloadId) || waiting.contains(downloadId)) {
                return;
            }
            // configuration is non-null here because ready was checked in the same lock.
            if (running.size() < configuration.getMaxDownloadingCount()) {
                start = prepare(model);
            } else {
                waiting.add(downloadId);
                // This handle only goes to the callback; it has no listener and is never started.
                queued = FileDownloader.getImpl().create(model.getUrl()).setPath(model.getPath());
            }
        }
        if (start != null) {
            start.start();
        } else {
            // Posted like FileDownloader's own events, so it comes after the caller's own update.
            final BaseDownloadTask task = queued;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FileDownloaderCallback callback = callback();
                    if (callback != null) {
                        // The callback is read when the post runs, so one set after the post still
                        // gets the event.
                        callback.onWait(task, downloadId);
                    }
                }
            });
        }
    }

    /** Pauses a running task (the next queued one then starts) or takes it out of the queue. */
    public void pauseTask(int downloadId) {
        BaseDownloadTask task;
        FileDownloaderModel dropped = null;
        synchronized (this) {
            // The slot is taken back before pausing, so the paused event's release does nothing
            // and startNext can give the slot to the next queued id.
            task = running.remove(downloadId);
            // Integer.valueOf selects remove(Object); a plain int would remove by list index.
            if (task == null && waiting.remove(Integer.valueOf(downloadId))) {
                dropped = find(downloadId);
            }
        }
        if (task != null) {
            task.pause();
        } else if (dropped != null) {
            // A queued task has no FileDownloader events, so its stop is reported here.
            stopped(dropped);
        }
    }

    /** Empties the queue and pauses every running task. */
    public void pauseAllTask() {
        List<BaseDownloadTask> pause;
        List<FileDownloaderModel> dropped = new ArrayList<>();
        synchronized (this) {
            // Copying and clearing in one lock means the startNext run by each paused event finds
            // the queue empty and starts nothing.
            pause = new ArrayList<>(running.values());
            running.clear();
            for (Integer id : waiting) {
                FileDownloaderModel model = find(id);
                if (model != null) {
                    dropped.add(model);
                }
            }
            waiting.clear();
        }
        for (FileDownloaderModel model : dropped) {
            stopped(model);
        }
        for (BaseDownloadTask task : pause) {
            task.pause();
        }
    }

    /** Stops the task, deletes its file, temp file and record. */
    public void deleteTask(int downloadId) {
        FileDownloaderModel model;
        BaseDownloadTask task;
        TaskDbHelper helper;
        synchronized (this) {
            model = find(downloadId);
            if (model == null) {
                return;
            }
            // The id leaves all three structures in one lock, so neither startNext nor a listener
            // event can start it again.
            tasks.remove(model);
            waiting.remove(Integer.valueOf(downloadId));
            task = running.remove(downloadId);
            helper = dbHelper;
        }
        if (task != null) {
            // The pause is requested before the target and temp files are removed.
            task.pause();
        }
        String path = model.getPath();
        // FileDownloader's records can only be cleared after init has set it up.
        if (ready && path != null) {
            FileDownloader.getImpl().clear(downloadId, path);
        }
        if (path != null) {
            deleteFile(new File(path));
            deleteFile(new File(FileDownloadUtils.getTempPath(path)));
        }
        // The row goes last; if deleting it fails, the task comes back on the next load.
        if (helper != null) {
            try {
                helper.getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[]{String.valueOf(downloadId)});
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "delete task " + downloadId + ": " + e);
            }
        }
    }

    /** Bytes of the whole file; for a finished task FileDownloader no longer knows, the file size. */
    public long getTotal(int downloadId) {
        if (!ready) {
            return 0L;
        }
        long total = FileDownloader.getImpl().getTotal(downloadId);
        // The fallback gives a size only when isFinish holds; otherwise 0.
        return total > 0 ? total : finishedLength(downloadId);
    }

    public long getSoFar(int downloadId) {
        if (!ready) {
            return 0L;
        }
        long soFar = FileDownloader.getImpl().getSoFar(downloadId);
        return soFar > 0 ? soFar : finishedLength(downloadId);
    }

    /** 0..100. */
    public int getProgress(int downloadId) {
        // For example, 512 of 2048 bytes gives 25.
        return percent(getSoFar(downloadId), getTotal(downloadId));
    }

    /**
     * The target file is complete: it exists, its temp file does not, and the task is neither
     * running nor queued.
     */
    public boolean isFinish(int downloadId) {
        String path;
        synchronized (this) {
            FileDownloaderModel model = find(downloadId);
            // A running or queued task never counts as finished, even if its target file already
            // exists.
            if (model == null || running.containsKey(downloadId) || waiting.contains(downloadId)) {
                return false;
            }
            path = model.getPath();
        }
        // The temp file is what the library writes while a download is incomplete, so its presence
        // means the target is not final.
        return path != null && new File(path).isFile() && !new File(FileDownloadUtils.getTempPath(path)).exists();
    }

    // ---- queue ----

    private final FileDownloadLargeFileListener listener = new FileDownloadLargeFileListener() {
        @Override
        protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            // FileDownloader's own pending state also reports onWait, so a task that got a slot
            // can still report onWait before onStart.
            FileDownloaderCallback callback = callback();
            if (callback != null) {
                callback.onWait(task, task.getId());
            }
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, long soFarBytes, long totalBytes) {
            FileDownloaderCallback callback = callback();
            if (callback != null) {
                callback.onStart(task, task.getId(), soFarBytes, totalBytes, percent(soFarBytes, totalBytes));
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            FileDownloaderCallback callback = callback();
            if (callback != null) {
                callback.onProgress(task, task.getId(), soFarBytes, totalBytes, task.getSpeed(),
                        percent(soFarBytes, totalBytes));
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Releasing first makes the freed slot visible when startNext runs below.
            release(task);
            FileDownloaderCallback callback = callback();
            if (callback != null) {
                callback.onFinish(task, task.getId(), task.getTargetFilePath());
            }
            startNext();
        }

        @Override
        protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            // Also fires for tasks that pauseTask or deleteTask already took out of running;
            // release then does nothing, but startNext still runs.
            release(task);
            FileDownloaderCallback callback = callback();
            if (callback != null) {
                callback.onStop(task, task.getId(), soFarBytes, totalBytes, percent(soFarBytes, totalBytes));
            }
            startNext();
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            LogUtil.e(TAG, "download failed " + task.getUrl() + ": " + e);
            release(task);
            FileDownloaderCallback callback = callback();
            if (callback != null) {
                // The error event carries no sizes, so they are read from the task; the callback
                // gets an error as onStop, like a pause.
                long soFar = task.getLargeFileSoFarBytes();
                long total = task.getLargeFileTotalBytes();
                callback.onStop(task, task.getId(), soFar, total, percent(soFar, total));
            }
            startNext();
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            // The same file is already being downloaded by another task.
            LogUtil.e(TAG, "download already running " + task.getUrl());
            // No callback is told, so the caller hears nothing more about this task.
            release(task);
            startNext();
        }
    };

    /** Builds the task and takes a running slot for it; the caller starts it outside the lock. */
    private BaseDownloadTask prepare(FileDownloaderModel model) {
        // Every started task gets the shared listener, so its events free its slot; the retry
        // count comes from the configuration.
        BaseDownloadTask task = FileDownloader.getImpl().create(model.getUrl())
                .setPath(model.getPath())
                .setAutoRetryTimes(configuration.getAutoRetryTimes())
                .setListener(listener);
        // Callers hold the lock. release looks the slot up by task.getId(), which matches the
        // model id because both come from the same URL and path.
        running.put(model.getId(), task);
        return task;
    }

    private void startNext() {
        // Fills every free slot; the lock is released between rounds so start() runs outside it,
        // and an id whose record was deleted is skipped.
        while (true) {
            BaseDownloadTask start = null;
            synchronized (this) {
                if (running.size() >= configuration.getMaxDownloadingCount() || waiting.isEmpty()) {
                    return;
                }
                // poll is not null here because the queue was checked as non-empty in the same
                // lock.
                FileDownloaderModel next = find(waiting.poll());
                if (next != null) {
                    start = prepare(next);
                }
            }
            if (start != null) {
                start.start();
            }
        }
    }

    /** Frees the slot of a task that ended, unless it was already replaced or taken back. */
    private synchronized void release(BaseDownloadTask task) {
        // Identity check: after a pause and a new start for the same id, the old task's paused
        // event does not free the new task's slot.
        if (running.get(task.getId()) == task) {
            running.remove(task.getId());
        }
    }

    /** Tells the callback that a queued task left the queue without running. */
    private void stopped(FileDownloaderModel model) {
        FileDownloaderCallback callback = callback();
        if (callback == null) {
            return;
        }
        // Built only as the handle passed to the callback; it is never started.
        BaseDownloadTask task = FileDownloader.getImpl().create(model.getUrl()).setPath(model.getPath());
        long soFar = FileDownloader.getImpl().getSoFar(model.getId());
        long total = FileDownloader.getImpl().getTotal(model.getId());
        callback.onStop(task, model.getId(), soFar, total, percent(soFar, total));
    }

    /**
     * Locked because setGlobalDownloadCallback and onDestroy change the callback from other
     * threads.
     */
    private synchronized FileDownloaderCallback callback() {
        return globalCallback;
    }

    /**
     * Callers hold the lock; the Integer parameter takes waiting.poll's result directly, and the
     * comparison unboxes it.
     */
    private FileDownloaderModel find(Integer downloadId) {
        if (downloadId == null) {
            return null;
        }
        for (FileDownloaderModel model : tasks) {
            if (model.getId() == downloadId) {
                return model;
            }
        }
        return null;
    }

    private long finishedLength(int downloadId) {
        // Called without the lock, because isFinish and getFileDownloaderModelById take it
        // themselves.
        if (!isFinish(downloadId)) {
            return 0L;
        }
        FileDownloaderModel model = getFileDownloaderModelById(downloadId);
        return model != null ? new File(model.getPath()).length() : 0L;
    }

    private static int percent(long soFar, long total) {
        // An unknown or zero total gives 0, and min caps a soFar above the total at 100.
        if (total <= 0) {
            return 0;
        }
        // The product is computed as long, so large files do not overflow before dividing.
        return (int) Math.min(100L, soFar * 100L / total);
    }

    private void bindService() {
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
        }
    }

    private static String fileName(String url) {
        String name = url;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        // Keeps the text after the last slash of the URL with query and fragment cut off.
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.isEmpty() ? "download_" + Integer.toHexString(url.hashCode()) : name;
    }

    private static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            LogUtil.e(TAG, "cannot delete " + file);
        }
    }

    // ---- task table ----

    private static String quote(String column) {
        // Double quotes inside the name are doubled, so a"b becomes "a""b".
        return "\"" + column.replace("\"", "\"\"") + "\"";
    }

    /** The configured SQL type of an extension column, or TEXT when it is not a plain type name. */
    private static String sqlType(String type) {
        // "INTEGER" and "VARCHAR(20)" pass as they are; anything else, such as a type with extra
        // clauses, becomes TEXT.
        return type != null && type.matches("[A-Za-z]+( ?\\( ?\\d+ ?\\))?") ? type : "TEXT";
    }

    private void save(FileDownloaderModel model, DownloaderManagerConfiguration config) {
        TaskDbHelper helper;
        synchronized (this) {
            helper = dbHelper;
        }
        if (helper == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COL_ID, model.getId());
        values.put(COL_URL, model.getUrl());
        values.put(COL_PATH, model.getPath());
        // Reset on every save, which puts a re-added task last in load order.
        values.put(COL_CREATE_AT, System.currentTimeMillis());
        for (String column : config.getDbExtField().keySet()) {
            // Keys are quoted the same way as in the CREATE and ALTER statements.
            values.put(quote(column), model.getExtFieldValue(column));
        }
        try {
            // REPLACE on the id primary key makes re-adding a task overwrite its row instead of
            // failing.
            helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "save task " + model.getUrl() + ": " + e);
        }
    }

    private static List<FileDownloaderModel> load(SQLiteDatabase db, Set<String> extColumns) {
        List<FileDownloaderModel> list = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, null, null, null, null, null, COL_CREATE_AT + " ASC")) {
            while (cursor.moveToNext()) {
                FileDownloaderModel model = new FileDownloaderModel();
                model.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID)));
                model.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(COL_URL)));
                model.setPath(cursor.getString(cursor.getColumnIndexOrThrow(COL_PATH)));
                for (String column : extColumns) {
                    // An extension column missing from the table is skipped, leaving that field
                    // unset on the model.
                    int index = cursor.getColumnIndex(column);
                    if (index >= 0) {
                        model.putExtField(column, cursor.getString(index));
                    }
                }
                list.add(model);
            }
        }
        return list;
    }

    /** Adds the configured extension columns the table does not have yet. */
    private static void addMissingColumns(SQLiteDatabase db, Map<String, String> extField) {
        Set<String> present = new HashSet<>();
        // table_info lists one row per existing column, with its name in the "name" column.
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE + ")", null)) {
            int name = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                present.add(cursor.getString(name));
            }
        }
        for (Map.Entry<String, String> column : extField.entrySet()) {
            if (!present.contains(column.getKey())) {
                // Added columns have no default, so older rows read null for them.
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + quote(column.getKey()) + " " + sqlType(column.getValue()));
            }
        }
    }

    /**
     * One helper per init, holding its configuration for onCreate and onUpgrade.
     */
    private static class TaskDbHelper extends SQLiteOpenHelper {
        private final DownloaderManagerConfiguration config;

        TaskDbHelper(Context context, DownloaderManagerConfiguration config) {
            // Raising the configured version makes SQLiteOpenHelper call onUpgrade on the next
            // open.
            super(context, DB_NAME, null, config.getDbVersion());
            this.config = config;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets onUpgrade call this on a database that still has the table.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY, "
                    + COL_URL + " TEXT NOT NULL, "
                    + COL_PATH + " TEXT NOT NULL, "
                    + COL_CREATE_AT + " INTEGER NOT NULL DEFAULT 0");
            for (Map.Entry<String, String> column : config.getDbExtField().entrySet()) {
                sql.append(", ").append(quote(column.getKey())).append(' ').append(sqlType(column.getValue()));
            }
            db.execSQL(sql.append(')').toString());
        }

        /** The listener migrates first; missing columns are added after opening. */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (config.getDbUpgradeListener() != null) {
                config.getDbUpgradeListener().onUpgrade(db, oldVersion, newVersion);
            }
            // Re-creates the table only if the listener dropped it; otherwise nothing changes, and
            // columns still missing are added by addMissingColumns after opening.
            onCreate(db);
        }
    }
}
