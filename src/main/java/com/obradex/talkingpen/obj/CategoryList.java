package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The book categories; empty when the reply lists none.
 */
public class CategoryList extends BaseResponse {
    /**
     * The field name is the JSON key Gson reads, so renaming it loses the data.
     */
    private List<Category> category = new ArrayList<>();

    public List<Category> getCategory() {
        return category;
    }
}
