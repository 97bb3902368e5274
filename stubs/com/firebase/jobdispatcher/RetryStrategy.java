/*
 * Stand-in for firebase-jobdispatcher's RetryStrategy (com.firebase.jobdispatcher.RetryStrategy).
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    /**
     * No backoff values here.
     */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
