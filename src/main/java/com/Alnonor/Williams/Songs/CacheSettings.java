package com.Alnonor.Williams.Songs;

/**
 * The cache switches of this app; it has no settings screen, so they are fixed here.
 */
public final class CacheSettings {
    /**
     * Holds only static switches, so it is never instantiated.
     */
    private CacheSettings() {
    }

    /**
     * The screen offers downloads of its remote tracks, so caching is on.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Downloads start only when the user asks, so queued items are not fetched by the sync.
     */
    public static boolean isAutoCacheEnabled() {
        return false;
    }
}
