package com.obradex.talkingpen.obj;

/**
 * One file in a directory on the pen's SD card; trackId is the number the pen plays and deletes
 * it by.
 */
public class File {
    /**
     * This class has the same simple name as java.io.File, so use a fully qualified name where
     * both are needed.
     */
    private String name = null;
    private int trackId = 0;

    public String getName() {
        return name;
    }

    public int getTrackId() {
        return trackId;
    }
}
