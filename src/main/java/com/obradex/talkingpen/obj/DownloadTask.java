package com.obradex.talkingpen.obj;

/**
 * One book the pen downloads through the server. state: 0 waiting, 1 paused, 2 downloading;
 * process is 0..100; size and curDownloadProcess are bytes, speed bytes per second. check is the
 * list's local selection and is not part of the JSON.
 */
public class DownloadTask {
    private long id = 0;
    private String name = null;
    private long size = 0;
    private long curDownloadProcess = 0;
    /**
     * A percentage, while curDownloadProcess counts bytes: 512000 of 1024000 bytes gives 50.
     */
    private int process = 0;
    /**
     * Bytes per second, unlike DownloadPack, which carries KB/s.
     */
    private long speed = 0;
    private int state = 0;
    /**
     * Transient: Gson neither reads nor writes it, so a freshly parsed list has nothing selected.
     */
    private transient boolean check = false;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getCurDownloadProcess() {
        return curDownloadProcess;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public long getSpeed() {
        return speed;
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

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
