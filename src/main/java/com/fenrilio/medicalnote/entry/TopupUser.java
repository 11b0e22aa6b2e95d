package com.fenrilio.medicalnote.entry;

/**
 * The user's feather account.
 */
public class TopupUser {
    private int balance;

    public int getBalance() {
        return balance;
    }
}
