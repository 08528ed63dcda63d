package com.obradex.talkingpen.obj;

/**
 * One top-level directory on the pen's SD card, such as "EBOOK" or "REC".
 */
public class Directory {
    /**
     * Null when the reply omits it; the field name is the JSON key.
     */
    private String name = null;

    public String getName() {
        return name;
    }
}
