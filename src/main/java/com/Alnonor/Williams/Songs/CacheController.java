package com.Alnonor.Williams.Songs;

import android.app.PendingIntent;

/**
 * What the screen may ask of the audio cache; paths are the source URIs of the tracks.
 */
public interface CacheController {
    boolean download(String path, boolean overwrite, boolean autoplay, PendingIntent playIntent);
    void setFileFlag(String key, boolean flag);
    boolean downloadFile(String path);
    boolean deleteCachedFile(String path);
    /**
     * path is the source URI, not the local path that getFilePath returns.
     */
    boolean isCached(String path);
    boolean isDownloading(String path);
    CacheItem getItem(String path);
    String getFilePath(String path);
    /**
     * progress is a percentage, the same unit as CacheItem.progress.
     */
    void updateProgress(String path, int progress);
    void updateStatus(String path, CacheItem.CacheState status);
}
