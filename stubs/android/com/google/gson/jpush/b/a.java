// Stand-in for the JSON reader in the JPush SDK's renamed copy of Gson, which no registry serves.
// Only what com/google/gson/jpush/b/b.java uses: the peeked token i, the accessors it calls and
// the parts of its error message.
package com.google.gson.jpush.b;

public abstract class a {

    /**
     * The peeked token; 0 = not peeked yet.
     */
    protected int i;

    /**
     * Peeks the next token, stores it in i and returns it.
     */
    protected abstract int peekToken();

    protected abstract int lineNumber();

    /** The kind of the next token. */
    protected abstract Object f();

    /** The column number. */
    protected abstract Object u();

    /** The path to the current value. */
    protected abstract Object q();

    static int access$4700(a reader) {
        return reader.peekToken();
    }

    static int access$5500(a reader) {
        return reader.lineNumber();
    }
}
