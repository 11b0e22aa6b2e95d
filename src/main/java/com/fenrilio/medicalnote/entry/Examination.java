package com.fenrilio.medicalnote.entry;

/**
 * A lab test of the test manual. viewtype is client-side only: -1 marks a "no match" placeholder row.
 */
public class Examination {
    private int id;
    private String name;
    private String limit;
    private String application;
    private int viewtype;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLimit() {
        return limit;
    }

    public String getApplication() {
        return application;
    }

    public int getViewtype() {
        return viewtype;
    }

    public void setViewtype(int viewtype) {
        this.viewtype = viewtype;
    }
}
