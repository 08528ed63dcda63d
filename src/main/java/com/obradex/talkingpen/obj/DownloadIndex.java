package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The pen's download queue on the server; a mutable list, empty when the reply lists none.
 */
public class DownloadIndex extends BaseResponse {
    /**
     * Returned as is, so screens may remove or reorder tasks in place; the field name is the JSON
     * key.
     */
    private List<DownloadTask> tasks = new ArrayList<>();

    public List<DownloadTask> getTasks() {
        return tasks;
    }
}
