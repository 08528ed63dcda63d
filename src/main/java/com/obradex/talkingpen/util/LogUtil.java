package com.obradex.talkingpen.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * App log: to logcat while DEBUG is on, and appended to FileUtil.getLogFilePath() while file
 * writing is on. Each file entry is "-->: " + tag + " -- " + msg + "\n", the form LogFragment
 * splits back into tag and message.
 */
public class LogUtil {
    private static boolean DEBUG = true;
    private static boolean isWriteFile = false;

    public static void setDEBUG(boolean debug) {
        DEBUG = debug;
    }

    public static void setIsWriteFile(boolean writeFile) {
        isWriteFile = writeFile;
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
        writeFile(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, String.valueOf(msg));
        }
        writeFile(tag, msg);
    }

    /**
     * Synchronized because sockets and Bluetooth callbacks log from their own threads.
     */
    private static synchronized void writeFile(String tag, String msg) {
        if (!isWriteFile) {
            return;
        }
        String path = FileUtil.getLogFilePath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
            writer.write("-->: " + tag + " -- " + msg + "\n");
        } catch (IOException e) {
            Log.w("LogUtil", "log file not written: " + e.getMessage());
        }
    }
}
