package com.obradex.talkingpen.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's log file and small file reads. Media type checks live in videopen.util.FileUtil.
 */
public class FileUtil {
    private static final String LOG_FILE_NAME = "talkingpen_log.txt";
    /**
     * A log larger than this is deleted at start-up (checkAndDeleteLogFile).
     */
    private static final long MAX_LOG_SIZE = 2 * 1024 * 1024;

    private static String logDir = null;

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    /**
     * The log file inside the folder given to setLogDir; an empty path (a file that never exists)
     * until then.
     */
    public static String getLogFilePath() {
        if (logDir == null) {
            return "";
        }
        return new File(logDir, LOG_FILE_NAME).getPath();
    }

    /**
     * Deletes the log file once it has grown past MAX_LOG_SIZE, so it starts again empty.
     */
    public static void checkAndDeleteLogFile() {
        File file = new File(getLogFilePath());
        if (file.isFile() && file.length() > MAX_LOG_SIZE) {
            file.delete();
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it is missing or cannot be read.
     */
    public static String getFileToString(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
