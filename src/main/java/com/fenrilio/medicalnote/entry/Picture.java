/*
 * Links an image URL to the integer id of the note it belongs to, through plain getters and
 * setters with no checks.
 */
package com.fenrilio.medicalnote.entry;

public class Picture {
    private String url;
    private int noteid;


    public int getNoteid() {
        return noteid;
    }

    public void setNoteid(int noteid) {
        this.noteid = noteid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
