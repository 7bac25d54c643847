package com.Alnonor.Williams.Songs;

/**
 * One track's entry in an AudioCacheMap. The state says what is happening to the track (download
 * or playback); hasFile says whether a local copy is kept, which outlives the playback states.
 */
public class CacheItem {
    /**
     * DOWNLOADED through ERROR describe the download; PLAYING through STOPPED describe playback.
     */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** Set for entries whose flag is dropped by the sync as soon as their file is missing. */
    public boolean removeOnSync;
    /**
     * The source URI the entry is kept under, so a holder of the item alone can still ask the
     * service for its local path.
     */
    public String filename = "";
    /** The local copy's absolute path; "" until a download is started. */
    public String filepath = "";
    public boolean hasFile;
    /** Download progress in percent. */
    public int progress;
    /** Where playback of this track resumes, in ms. */
    public int playbackPosition;

    public CacheItem() {
    }

    public CacheItem(String filename) {
        // A null name is kept as "", so filename never needs a null check.
        this.filename = (filename == null) ? "" : filename;
    }

    /**
     * Every field is a primitive, an enum or a String, so the copy shares nothing that can change
     * and edits to it never reach the entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(filename);
        item.state = state;
        item.removeOnSync = removeOnSync;
        item.filepath = filepath;
        item.hasFile = hasFile;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }

    /**
     * A new item each time rather than a shared one, so a caller that changes it changes nothing
     * else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
