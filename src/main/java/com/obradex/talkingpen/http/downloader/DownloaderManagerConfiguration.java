/*
 * Collects the downloader's settings in the Builder, which raises counts and versions to their
 * lowest allowed values. build() fills in a default store path, then the private constructor
 * copies every value into final fields. The extension-column map is copied both when set and when
 * built, so later changes to the caller's map or to the builder do not reach a built
 * configuration. The getters are package-private, so only code in this package reads them.
 */
package com.obradex.talkingpen.http.downloader;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of DownloaderManager, made with the Builder: how many downloads run at once, where
 * files go, the extension columns of the task table (name to SQL type), the table's version and
 * upgrade listener, automatic retries and FileDownloader's log.
 */
public class DownloaderManagerConfiguration {
    private final Context context;
    private final int maxDownloadingCount;
    private final String downloadStorePath;
    private final Map<String, String> dbExtField;
    private final int dbVersion;
    private final int autoRetryTimes;
    private final boolean debug;
    private final DbUpgradeListener dbUpgradeListener;

    private DownloaderManagerConfiguration(Builder builder) {
        context = builder.context;
        maxDownloadingCount = builder.maxDownloadingCount;
        downloadStorePath = builder.downloadStorePath;
        // The copy keeps the columns' insertion order and lets one builder make several
        // configurations that share no map.
        dbExtField = new LinkedHashMap<>(builder.dbExtField);
        dbVersion = builder.dbVersion;
        autoRetryTimes = builder.autoRetryTimes;
        debug = builder.debug;
        dbUpgradeListener = builder.dbUpgradeListener;
    }

    Context getContext() {
        return context;
    }

    int getMaxDownloadingCount() {
        return maxDownloadingCount;
    }

    String getDownloadStorePath() {
        return downloadStorePath;
    }

    Map<String, String> getDbExtField() {
        return dbExtField;
    }

    int getDbVersion() {
        return dbVersion;
    }

    int getAutoRetryTimes() {
        return autoRetryTimes;
    }

    boolean isDebug() {
        return debug;
    }

    DbUpgradeListener getDbUpgradeListener() {
        return dbUpgradeListener;
    }

    public static class Builder {
        private final Context context;
        private int maxDownloadingCount = 1;
        private String downloadStorePath;
        private Map<String, String> dbExtField = new LinkedHashMap<>();
        private int dbVersion = 1;
        private int autoRetryTimes = 0;
        private boolean debug = false;
        private DbUpgradeListener dbUpgradeListener;

        public Builder(Context context) {
            // Holds the application context when there is one, so a configuration made from an
            // activity does not keep that activity. It falls back to the given context when
            // getApplicationContext() returns null.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setMaxDownloadingCount(int count) {
            // Values below 1 become 1, so setMaxDownloadingCount(0) still lets one download run.
            this.maxDownloadingCount = Math.max(1, count);
            return this;
        }

        public Builder setDownloadStorePath(String path) {
            this.downloadStorePath = path;
            return this;
        }

        public Builder setDbExtField(Map<String, String> extField) {
            // Null clears the columns instead of storing null, which keeps the later copy in the
            // constructor from failing.
            this.dbExtField = extField != null ? new LinkedHashMap<>(extField) : new LinkedHashMap<>();
            return this;
        }

        public Builder setDbVersion(int version) {
            // Versions below 1 become 1; for example, 0 or -3 yields 1.
            this.dbVersion = Math.max(1, version);
            return this;
        }

        public Builder setAutoRetryTimes(int times) {
            // Negative values become 0, which means no automatic retries.
            this.autoRetryTimes = Math.max(0, times);
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setDbUpgradeListener(DbUpgradeListener listener) {
            this.dbUpgradeListener = listener;
            return this;
        }

        /** Without a store path, files go to the app's files directory. */
        public DownloaderManagerConfiguration build() {
            // The default is written into the builder itself, so later build() calls keep that
            // path unless setDownloadStorePath() is called again.
            if (downloadStorePath == null) {
                downloadStorePath = context.getFilesDir().getAbsolutePath();
            }
            return new DownloaderManagerConfiguration(this);
        }
    }
}
