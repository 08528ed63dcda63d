/*
 * Server response for one learned book, carrying a progress count, the latest time as text and the
 * Book itself; extending BaseResponse gives it the getTime() stamp that JYPenApi.isTimeOut()
 * reads.
 */
package com.obradex.talkingpen.obj;

import com.obradex.talkingpen.http.BaseResponse;

public class LearnBookDetail extends BaseResponse {
    private int processes = 0;
    private String latestTime = null;
    private Book book = null;

    public int getProcesses() {
        return processes;
    }

    public void setProcesses(int processes) {
        this.processes = processes;
    }

    public String getLatestTime() {
        return latestTime;
    }

    public void setLatestTime(String latestTime) {
        this.latestTime = latestTime;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }
}
