package com.Alnonor.Williams.Songs;

/**
 * Receives a file lookup's tags on the main thread; null when the file could not be read.
 */
public interface TrackInfoCallback {
    /**
     * info is null when reading failed. Otherwise missing tags are "".
     */
    void onTrackInfo(TrackInfo info);
}
