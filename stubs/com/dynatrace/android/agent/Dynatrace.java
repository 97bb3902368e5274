/*
 * Stand-in for the Dynatrace OneAgent (com.dynatrace.android.agent.Dynatrace), which no registry
 * serves here. Only the member the project calls: a user visit starts with the app and endVisit()
 * closes it, answering whether it closed an open visit.
 */
package com.dynatrace.android.agent;

public final class Dynatrace {
    private static boolean visitOpen = true;

    private Dynatrace() {
    }

    /** Ends the current visit; true when a visit was open and is now closed. */
    public static synchronized boolean endVisit() {
        boolean ended = visitOpen;
        visitOpen = false;
        return ended;
    }
}
