/*
 * Enumerates the stages of a playlist's load, expand and save, each with in-progress, success and
 * failure states, plus cancelled ones for load and expand.
 */
package com.dalvito.migosnewsongs;

/**
 * Where Audio256406_PlaylistManager's last load, expand or save stands; stored by name in its
 * preferences and sent as its STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
