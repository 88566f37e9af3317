/*
 * Holds no state, and both methods return constants, so every call gives the same answer.
 */
package com.dalvito.migosnewsongs;

/**
 * The audio screen's download policy: the user may download tracks, nothing downloads by itself.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    public static boolean isDownloadAllowed() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
