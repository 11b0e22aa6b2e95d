package com.fenrilio.medicalnote.entry;

/**
 * A message to the user; type is one of NotificationType's values and subjectid the id of what it
 * is about. viewtype is the client's own (-2 the "none" placeholder row).
 */
public class Notification {
    private String title;
    private int timestamp;
    private int type;
    private int subjectid;
    private int viewtype;

    public String getTitle() {
        return title;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int getSubjectid() {
        return subjectid;
    }

    public int getViewtype() {
        return viewtype;
    }

    public void setViewtype(int viewtype) {
        this.viewtype = viewtype;
    }
}
