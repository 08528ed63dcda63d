package com.obradex.talkingpen.http.downloader;

import android.database.sqlite.SQLiteDatabase;

/**
 * Told when the downloader's task database is opened with a newer version than the one on disk;
 * runs before the manager adds any missing extension columns.
 */
public interface DbUpgradeListener {
    /**
     * Runs inside the open upgrade. The table is then created again if the listener dropped it.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
