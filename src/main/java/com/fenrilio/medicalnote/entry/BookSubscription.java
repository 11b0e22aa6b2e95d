package com.fenrilio.medicalnote.entry;

/**
 * One user's subscription (purchase) of one book.
 */
public class BookSubscription {
    private int userid;

    public int getUserid() {
        return userid;
    }
}
