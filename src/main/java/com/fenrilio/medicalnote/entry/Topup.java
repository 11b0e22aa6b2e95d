package com.fenrilio.medicalnote.entry;

/**
 * A top-up offer: price in fen buys feathercount feathers.
 */
public class Topup {
    private int id;
    private int price;
    private int feathercount;

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public int getFeathercount() {
        return feathercount;
    }
}
