package com.Alnonor.Williams.Songs;

/**
 * PendingIntents that differ only in their extras are the same PendingIntent, so each one the app
 * builds takes its own request code from here.
 */
public final class RequestCodes {
    /**
     * Starts at 0, so the first code is 1. The count begins again in each new process.
     */
    private static int last;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++last;
    }
}
