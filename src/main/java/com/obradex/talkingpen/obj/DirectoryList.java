package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The directories on the pen's SD card; empty when the reply lists none.
 */
public class DirectoryList extends BaseResponse {
    /**
     * The field name is the JSON key Gson reads, so renaming it loses the data.
     */
    private List<Directory> directory = new ArrayList<>();

    public List<Directory> getDirectory() {
        return directory;
    }
}
