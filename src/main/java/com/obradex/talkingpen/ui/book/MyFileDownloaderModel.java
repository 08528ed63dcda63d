/*
 * Holds one download row's display data (check mark, percent, byte counts, speed and state) next
 * to the FileDownloaderModel it stands for. The list fragment sets the counts and the state from
 * outside, while getTaskState works out the state from FileDownloader's status for the task and
 * from whether its file or temp file exists on disk.
 */
package com.obradex.talkingpen.ui.book;

import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;

/**
 * 用于获取下载状态
 */

public class MyFileDownloaderModel {
    /**
     * Row state codes, numbered apart from the event states the fragment switches on: for example,
     * event state 0 sets STATE_DOWNLOADING, which is 1.
     */
    public static final int STATE_DOWNLOADING = 1;//正在下载
    public static final int STATE_DOWNLOADED = 0;//下载完成
    public static final int STATE_WAITING = 2;//等待下载
    public static final int STATE_PAUSE = 3;//暂停下载

    private FileDownloaderModel model;
    private boolean isCheck = false;
    private int process = 0;
    private long size;
    private long soFarBytes;
    private long speed = 0;
    /**
     * Stays waiting until setState or getTaskState changes it.
     */
    private int state = STATE_WAITING;
    private int id = 0;

    public FileDownloaderModel getModel() {
        return model;
    }

    public void setModel(FileDownloaderModel model) {
        this.model = model;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    /**
     * Returns the stored value times 1000, so a stored 5 reads as 5000; setSpeed stores the value
     * unscaled.
     */
    public long getSpeed() {
        return speed * 1000;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCurDownloadProcess() {
        return soFarBytes;
    }

    public void setSoFarBytes(long curDownloadProcess) {
        this.soFarBytes = curDownloadProcess;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * 获取下载的状态
     */
    public int getTaskState() {
        // With no task attached, falls back to the manager's task list, read at index id.
        FileDownloaderModel m = model;
        if (m == null) {
            m = DownloaderManager.getInstance().getAllTask().get(id);
        }
        // Stays 0 when there is no task; 0 is later read as waiting unless an earlier check
        // matches.
        byte status = 0;
        if (m != null) {
            status = FileDownloader.getImpl().getStatus(m.getId(), m.getPath());
        }
        // Pending, started and connected all count as downloading before any disk check is made.
        boolean isDownloading = (status == FileDownloadStatus.pending)
                || (status == FileDownloadStatus.started)
                || (status == FileDownloadStatus.connected);
        if (isDownloading) {//下载中
            state = STATE_DOWNLOADING;//正在下载
        } else {
            // If a task exists but neither its target file nor its temp file is on disk, it counts
            // as waiting, and this check comes before isFinish.
            if (m != null && !new File(m.getPath()).exists() && !new File(FileDownloadUtils.getTempPath(m.getPath())).exists()) {
                state = STATE_WAITING;//等待下载
            } else if (DownloaderManager.getInstance().isFinish(m != null ? m.getId() : id)) {
                state = STATE_DOWNLOADED;//已下载
            } else if (status == FileDownloadStatus.progress) {
                state = STATE_DOWNLOADING;//正在下载
            } else if (status == FileDownloadStatus.paused) {
                state = STATE_PAUSE;
            } else if (status == FileDownloadStatus.INVALID_STATUS) {
                // The downloader does not know the task while part of it is on disk.
                state = STATE_WAITING;//等待下载
            } else {
                state = STATE_WAITING;//等待下载
            }
        }
        return state;
    }
}
