// Stand-in for the tree reader in the JPush SDK's renamed copy of Gson, which no registry serves.
// Only what com/google/gson/jpush/b/b.java calls.
package com.google.gson.jpush.internal.a;

public abstract class h extends com.google.gson.jpush.b.a {

    /**
     * Turns the name the reader is at into a value.
     */
    public abstract void o();
}
