package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of books (pen books of a category, or video books). The list is mutable, since the
 * screens merge later pages into a cached index, and empty when the reply lists none.
 */
public class BookIndex extends BaseResponse {
    /**
     * Returned as is, not copied, so callers may add pages to it in place.
     */
    private List<Book> books = new ArrayList<>();

    public List<Book> getBooks() {
        return books;
    }
}
