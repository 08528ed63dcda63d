package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

/**
 * Firmware versions of the pen: version is the latest released, useVersion the one installed.
 * Both are plain numbers so they compare with != and <; the aliases are the texts shown.
 */
public class DeviceVersion extends BaseResponse {
    /**
     * Each stays 0 when the reply omits it. For example, version 5 with useVersion 3 means the pen
     * runs older firmware than the latest release.
     */
    private int version = 0;
    private int useVersion = 0;
    private String versionAlias = null;
    private String useVersionAlias = null;

    public int getVersion() {
        return version;
    }

    public int getUseVersion() {
        return useVersion;
    }

    public String getVersionAlias() {
        return versionAlias;
    }

    public String getUseVersionAlias() {
        return useVersionAlias;
    }
}
