package com.obradex.talkingpen.http;

/**
 * The pen bound to the account. deviceId 0 means no pen is bound (or nothing is loaded yet);
 * status 0 is offline, anything above is online; power is the battery percent.
 */
public class DeviceInfo extends BaseResponse {
    /**
     * The defaults stand when a reply lacks a field, so an error reply reads as no pen, offline, 0
     * % battery.
     */
    private long deviceId = 0;
    private int status = 0;
    private int power = 0;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }
}
