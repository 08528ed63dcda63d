package com.obradex.talkingpen.wifi;

import android.content.Context;
import android.text.TextUtils;

import com.obradex.talkingpen.util.PreferenceUtil;

/**
 * Wi-Fi passwords the user entered, kept in a private preferences file keyed by the SSID as shown
 * (unquoted).
 */
public class LocalWifiPwd {

    private static final String FILE_NAME = "local_wifi_pwd";

    private final Context context;

    public LocalWifiPwd(Context context) {
        // Keeps the application context so the store does not hold on to an Activity; falls back
        // to the given one when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The stored password, or null when none is stored for ssid.
     */
    public String readPwd(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        Object pwd = PreferenceUtil.get(context, FILE_NAME, ssid, null);
        // A value of another type stored under this SSID reads as no password.
        return pwd instanceof String ? (String) pwd : null;
    }

    /**
     * Stores pwd for ssid; a null pwd removes it.
     */
    public void writePwd(String ssid, String pwd) {
        if (TextUtils.isEmpty(ssid)) {
            // A null or empty SSID writes nothing, so no key is ever empty.
            return;
        }
        PreferenceUtil.put(context, FILE_NAME, ssid, pwd);
    }
}
