package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

/**
 * SD card capacity and used space of the pen, both in KiB.
 */
public class DeviceUsed extends BaseResponse {
    /**
     * A total of 0 means the reply lacked it; divide used by total only when total is above 0.
     */
    private long total = 0;
    private long used = 0;

    public long getTotal() {
        return total;
    }

    public long getUsed() {
        return used;
    }
}
