package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one directory on the pen; empty when the reply lists none.
 */
public class FileList extends BaseResponse {
    /**
     * The field name is the JSON key Gson reads, so renaming it loses the data.
     */
    private List<File> files = new ArrayList<>();

    public List<File> getFiles() {
        return files;
    }
}
