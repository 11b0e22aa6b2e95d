/*
 * Holds the app's custom JPush message permission name as a compile-time string constant.
 */
package com.fenrilio.medicalnote;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.fenrilio.medicalnote.permission.JPUSH_MESSAGE";
    }
}
