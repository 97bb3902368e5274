/*
 * Stand-in for firebase-jobdispatcher's Lifetime (com.firebase.jobdispatcher.Lifetime).
 */
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;

    private Lifetime() {
    }
}
