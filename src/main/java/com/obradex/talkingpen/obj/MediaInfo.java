package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

/**
 * Play state of the pen's media player; its receive time lets JYPenApi drop it after 60 s.
 */
public class MediaInfo extends BaseResponse {
    /**
     * False when the reply omits it, so an incomplete reply reads as not playing.
     */
    private boolean playing = false;

    public boolean isPlaying() {
        return playing;
    }
}
