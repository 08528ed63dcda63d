package com.obradex.talkingpen.msg;

import com.liulishuo.filedownloader.BaseDownloadTask;

/**
 * One event of a phone download, posted on EventBus by MainActivity's global downloader callback.
 * state: 0 start, 1 progress, 2 wait, 3 stop, 4 finish. Byte counts are bytes, progress 0..100,
 * speed KB/s as FileDownloader reports it.
 */
public class DownloadPack {
    /**
     * Final: one pack is made per event, and its state never changes.
     */
    private final int state;
    /**
     * Fields an event does not carry stay 0 or null.
     */
    private BaseDownloadTask task;
    private int downloadId;
    private int progress;
    private long soFarBytes;
    private long totalBytes;
    /**
     * KB/s, unlike DownloadTask and MsgEvent, which carry bytes per second.
     */
    private long speed;
    private String path;

    public DownloadPack(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public BaseDownloadTask getTask() {
        return task;
    }

    public void setTask(BaseDownloadTask task) {
        this.task = task;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getSoFarBytes() {
        return soFarBytes;
    }

    public void setSoFarBytes(long soFarBytes) {
        this.soFarBytes = soFarBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * Path of the finished file (state 4).
     */
    public void setPath(String path) {
        this.path = path;
    }
}
