package com.renvivex.android.module.paykit.entity;

/**
 * A pay order the server created.
 */
public class Order {

    private int id;

    public int getId() {
        return id;
    }
}
