package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;
import com.obradex.talkingpen.ui.book.MyFileDownloaderModel;

/**
 * A book of the catalogue. binary is the download URL of a video book's package; size is in bytes.
 * state: 0 not downloaded, 1 downloaded, 2 downloaded with a newer version available,
 * 3 downloading, 4 waiting, 5 paused. For pen books the server sends it; for video books, which
 * the phone downloads itself, getTaskState() works it out from the downloader's records.
 * videoFile marks a video book; it is set by the screen that lists it and is not part of the JSON.
 */
public class Book {
    private int id = 0;
    private String title = null;
    private String desc = null;
    private String cover = null;
    private String binary = null;
    private String date = null;
    private int categoryId = 0;
    private int version = 0;
    private long size = 0;
    private int state = 0;
    /**
     * Transient: Gson neither reads nor writes it, so it is false after parsing until the list
     * screen sets it.
     */
    private transient boolean videoFile = false;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getCover() {
        return cover;
    }

    public String getBinary() {
        return binary;
    }

    public String getDate() {
        return date;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isVideoFile() {
        return videoFile;
    }

    public void setVideoFile(boolean videoFile) {
        this.videoFile = videoFile;
    }

    /**
     * Sets state from the phone's download task for binary (the first task with that URL) and
     * returns it: no task 0; finished 1, or 2 when the task was saved with a lower version than
     * this book's; downloading 3; waiting 4; paused 5.
     */
    public int getTaskState() {
        FileDownloaderModel task = null;
        // A book without binary never matches a task and gets state 0. Only the first task with
        // the URL counts; later ones are ignored.
        if (binary != null) {
            for (FileDownloaderModel model : DownloaderManager.getInstance().getAllTask()) {
                if (binary.equals(model.getUrl())) {
                    task = model;
                    break;
                }
            }
        }
        if (task == null) {
            // State is stored as well as returned, so getState() agrees with this result
            // afterwards.
            state = 0;
            return state;
        }
        MyFileDownloaderModel record = new MyFileDownloaderModel();
        record.setModel(task);
        record.setId(task.getId());
        switch (record.getTaskState()) {
            case MyFileDownloaderModel.STATE_DOWNLOADED:
                // Only finished tasks compare versions: saved 3 with book version 4 gives 2, while
                // saved 4 gives 1.
                state = savedVersion(task) < version ? 2 : 1;
                break;
            case MyFileDownloaderModel.STATE_DOWNLOADING:
                state = 3;
                break;
            case MyFileDownloaderModel.STATE_PAUSE:
                state = 5;
                break;
            // Any other task state, including ones not listed, counts as waiting.
            default:
                state = 4;
                break;
        }
        return state;
    }

    /**
     * The version stored with the task; an unreadable one counts as current.
     */
    private int savedVersion(FileDownloaderModel task) {
        try {
            // A missing column or non-numeric text throws, and the fallback makes the book read 1
            // rather than 2.
            return Integer.parseInt(task.getExtFieldValue("version"));
        } catch (Exception e) {
            return version;
        }
    }
}
