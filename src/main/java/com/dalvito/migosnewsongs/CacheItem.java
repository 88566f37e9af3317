/*
 * A plain mutable record of one URL's cache entry: its CacheState, file path, saved position and
 * storage flags. empty() hands out one shared instance for URLs with no entry.
 */
package com.dalvito.migosnewsongs;

/**
 * What the download cache knows about one track URL.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Every empty() call returns this one object, so any write to it would show up for all
     * uncached URLs.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String filePath = "";
    /**
     * The saved playback position.
     */
    public int progress;
    public boolean downloaded;
    /**
     * True when the file lies on storage that can go away, so the screen checks that it is still
     * there before trusting the downloaded flag.
     */
    public boolean removable;

    /**
     * The item of a URL the cache does not hold. Callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
