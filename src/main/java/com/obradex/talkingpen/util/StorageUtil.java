package com.obradex.talkingpen.util;

import android.os.Environment;

/**
 * Storage locations.
 */
public class StorageUtil {

    /**
     * The root of the shared external storage.
     */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
