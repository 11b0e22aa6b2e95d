package com.fenrilio.medicalnote.entry;

/**
 * One user's collection of one book.
 */
public class BookCollection {
    private int id;
    private int userid;

    public int getId() {
        return id;
    }

    public int getUserid() {
        return userid;
    }
}
