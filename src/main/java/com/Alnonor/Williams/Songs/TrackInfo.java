package com.Alnonor.Williams.Songs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file shown in the track info dialog; a tag the file lacks is "".
 */
public class TrackInfo {
    public final String artist, album, year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // The retriever is not released here.
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back null and becomes "", so the dialog needs no null checks.
        return value == null ? "" : value.trim();
    }
}
