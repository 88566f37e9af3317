/*
 * A callback that carries the track's source URL and the state it moved to.
 */
package com.dalvito.migosnewsongs;

/**
 * Told of each status change of a cached track.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
