/*
 * Operations on the track cache, keyed by the URL string. Lookups answer even for URLs not held,
 * setters change one item's fields, and the path helpers place downloaded files; AudioCacheMap
 * implements it.
 */
package com.dalvito.migosnewsongs;

/**
 * The download cache as the screen and AudioCacheService use it: one CacheItem per track URL.
 */
public interface AudioCacheContract {
    /**
     * The item of the URL, or CacheItem.empty() when the cache does not hold it.
     */
    CacheItem getItem(String fromUri);

    /**
     * The directory that holds downloaded files; createPath builds paths inside it.
     */
    String getCacheDirPath();

    /**
     * Sets the one listener told of each status change; null removes it.
     */
    void setListener(CacheStatusListener listener);

    /**
     * Sets the saved playback position of the URL's item.
     */
    void setProgress(String fromUri, int progress);

    /**
     * Sets the status and the saved playback position of the URL's item together.
     */
    void setItemStatusAt(String fromUri, int position, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    /**
     * Unlike getItem, this tells an item the cache holds from a URL it lacks.
     */
    boolean hasItem(String fromUri);

    /**
     * True when the URL's item is marked downloaded. Whether the file is still on disk is the
     * caller's check.
     */
    boolean isCached(String fromUri);

    /**
     * Like getItem, answers even for a URL the cache does not hold.
     */
    CacheItem.CacheState getStatus(String fromUri);

    /**
     * The file path of the URL's item, or "" when it has none.
     */
    String getFilePath(String fromUri);

    /**
     * The part of a path below the shared-storage root.
     */
    String getPartialPath(String cacheDir);

    /**
     * The path in the cache directory where the URL's file is stored.
     */
    String createPath(String fromUri);
}
