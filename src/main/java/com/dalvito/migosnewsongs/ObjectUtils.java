/*
 * A static helper for comparing values that may be null; Playlist.isSamePlaylist uses it for ids
 * and owners.
 */
package com.dalvito.migosnewsongs;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
