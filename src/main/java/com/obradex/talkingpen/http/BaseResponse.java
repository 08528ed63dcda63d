package com.obradex.talkingpen.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Envelope shared by every server reply: errNo 0 means success, otherwise errMsg is the text to
 * show. time is the local moment the object was made (or parsed), used by the caches in JYPenApi
 * to judge freshness; it is transient so no server field can overwrite it.
 */
public class BaseResponse {
    private int errNo = 0;
    private String errMsg = null;
    /**
     * Transient, so Gson neither reads nor writes it. It keeps the value set when the object was
     * built.
     */
    private transient long time = System.currentTimeMillis();

    /**
     * Parses a reply body into the given type. Gson runs the no-argument constructor, so the
     * result carries the receive time. Throws on malformed JSON.
     */
    public static <T> T getResponseBodyStringToObject(Type type, String body) {
        // Gson returns null for an empty body instead of throwing.
        return new Gson().fromJson(body, type);
    }

    public int getErrNo() {
        return errNo;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
