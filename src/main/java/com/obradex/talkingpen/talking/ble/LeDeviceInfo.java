package com.obradex.talkingpen.talking.ble;

/**
 * One row of the LE device list: name, MAC address and a status text. Address and status are
 * never null ("" by default).
 */
public class LeDeviceInfo {

    private String name;
    private String macAddr = "";
    private String status = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr != null ? macAddr : "";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status != null ? status : "";
    }
}
