// Stand-in for the internal-access hook in the JPush SDK's renamed copy of Gson, which no registry
// serves. Only what com/google/gson/jpush/b/b.java overrides.
package com.google.gson.jpush.internal;

import com.google.gson.jpush.b.a;

public abstract class u_2 {

    /**
     * Turns the name the reader is at into a value.
     */
    public abstract void a(a reader);
}
