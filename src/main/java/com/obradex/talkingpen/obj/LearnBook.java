/*
 * Plain holder for one book in a learning summary, as listed by LearnIndex.getBooks(), with its
 * id, title, learning time text, read count and cover; fields default to zero or null, and the
 * setters store any value, null included, as given.
 */
package com.obradex.talkingpen.obj;

public class LearnBook {
    private int id = 0;
    private String title = null;
    private String learningTime = null;
    private int readCount = 0;
    private String cover = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLearningTime() {
        return learningTime;
    }

    public void setLearningTime(String learningTime) {
        this.learningTime = learningTime;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
