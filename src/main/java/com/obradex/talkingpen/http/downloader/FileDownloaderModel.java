package com.obradex.talkingpen.http.downloader;

import java.util.HashMap;
import java.util.Map;

/**
 * One download task as DownloaderManager keeps it: the FileDownloader id, the source url, the
 * target file path and the values of the configured extension columns.
 */
public class FileDownloaderModel {
    private int id;
    private String url;
    private String path;
    /**
     * A second put for the same column replaces the earlier value; the order of the columns is not
     * kept.
     */
    private final Map<String, String> extFields = new HashMap<>();

    public FileDownloaderModel() {
    }

    public int getId() {
        return id;
    }

    /**
     * Package-private, like setPath: only the downloader package assigns the id and the path,
     * while screens set the url and the extension fields.
     */
    void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    /** Stored in the extension column of the same name; columns not configured are ignored. */
    public void putExtField(String column, String value) {
        extFields.put(column, value);
    }

    /**
     * Null when the column was never put.
     */
    public String getExtFieldValue(String column) {
        return extFields.get(column);
    }
}
