/*
 * Server response summarising learning, with a total count time, a ranking and the list of
 * LearnBook entries; JYPenApi caches it, and getLearnIndexWithTimeout() drops it 15 seconds after
 * its time stamp.
 */
package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

import java.util.List;

public class LearnIndex extends BaseResponse {
    private int countTime = 0;
    private int ranking = 0;
    private List<LearnBook> books = null;

    public List<LearnBook> getBooks() {
        return books;
    }

    public void setBooks(List<LearnBook> books) {
        this.books = books;
    }

    public int getCountTime() {
        return countTime;
    }

    public void setCountTime(int countTime) {
        this.countTime = countTime;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }
}
