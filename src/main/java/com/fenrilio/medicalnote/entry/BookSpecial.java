package com.fenrilio.medicalnote.entry;

/**
 * A book special shown in the newest-books banner; contenturl names its page under html/bookspecial/.
 */
public class BookSpecial {
    private int id;
    private String title;
    private String image;
    private int timestamp;
    private String contenturl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getContenturl() {
        return contenturl;
    }
}
