package com.Alnonor.Williams.Songs;

/**
 * Told of every change of an item's cache state; AudioCacheService turns it into its STATUS_CHANGE
 * broadcast.
 */
public interface StatusListener {
    /**
     * status is the state the item has just entered.
     */
    void onStatusChanged(String path, CacheItem.CacheState status);
}
