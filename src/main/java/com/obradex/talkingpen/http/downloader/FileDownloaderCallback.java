package com.obradex.talkingpen.http.downloader;

import com.liulishuo.filedownloader.BaseDownloadTask;

/**
 * Receives the events of every task DownloaderManager runs, on the main thread. Subclasses
 * override the events they need; each method here does nothing, so overrides may call super.
 * progress is 0..100 and speed is in KB/s.
 */
public class FileDownloaderCallback {

    /** The task got its connection and begins to write. */
    public void onStart(BaseDownloadTask task, int downloadId, long soFarBytes, long totalBytes, int progress) {
    }

    /**
     * May be called many times between onStart and onFinish or onStop, and on the main thread, so
     * overrides should return quickly.
     */
    public void onProgress(BaseDownloadTask task, int downloadId, long soFarBytes, long totalBytes, long speed, int progress) {
    }

    /** The task is queued behind the running one(s) or pending in the download service. */
    public void onWait(BaseDownloadTask task, int downloadId) {
    }

    /** The task was paused, dropped from the queue, or failed. */
    public void onStop(BaseDownloadTask task, int downloadId, long soFarBytes, long totalBytes, int progress) {
    }

    /** The file is complete at path. */
    public void onFinish(BaseDownloadTask task, int downloadId, String path) {
    }
}
