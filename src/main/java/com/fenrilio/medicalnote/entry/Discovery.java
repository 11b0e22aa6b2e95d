package com.fenrilio.medicalnote.entry;

/**
 * A discovery article: image is a Qiniu key, contenturl the page under html/bookdiscovery/.
 */
public class Discovery {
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
