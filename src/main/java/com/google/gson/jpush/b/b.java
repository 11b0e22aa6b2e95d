/*
 * Advances a JSON reader's peeked-token state. A tree-backed reader is handled by its own o()
 * call. For any other reader, the cached code in field i is computed if it is still zero, and then
 * remapped: 13 to 9, 12 to 8 and 14 to 10. Any other code throws, with a message assembled from
 * the decoded fragments and reader details.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u_2;

final class b extends u_2 {
    private static final String[] STRINGS;

    // Decodes the message fragments by XOR-ing each char with a five-value rolling mask.
    static {
        String[] encoded = {"", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 27;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[i] = (char) (mask ^ chars[i]);
                i++;
            } while (i < chars.length);
            STRINGS[n] = new String(chars).intern();
        }
    }

    @Override
    public final void a(a reader) {
        // Readers of type h skip the code mapping completely.
        if (reader instanceof h) {
            h treeReader = (h) reader;
            treeReader.o();
            return;
        }
        int i = reader.i;
        // Zero counts as not yet computed, so access$4700 fills it in before the comparison.
        if (i == 0) {
            i = a.access$4700(reader);
        }
        // For example, a cached 13 is replaced by 9 and the method returns normally.
        if (i == 13) {
            reader.i = 9;
        } else if (i == 12) {
            reader.i = 8;
        } else if (i == 14) {
            reader.i = 10;
        } else {
            // The message interleaves STRINGS entries 2, 0, 1 and 3 with the results of f(),
            // access$5500, u() and q() on the reader.
            throw new IllegalStateException(new StringBuilder(STRINGS[2]).append(reader.f()).append(STRINGS[0]).append(a.access$5500(reader)).append(STRINGS[1]).append(reader.u()).append(STRINGS[3]).append(reader.q()).toString());
        }
    }
}
