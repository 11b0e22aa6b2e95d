/*
 * Holds an announcement's title, author, body and timestamp for reading only. There are no
 * setters, so every value comes from whatever builds the object.
 */
package com.fenrilio.medicalnote.entry;

public class OfficialNotification {
    private String title;
    private int timestamp;
    private String author;
    private String content;

    public String getTitle() {
        return title;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
