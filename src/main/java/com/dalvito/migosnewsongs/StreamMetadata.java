/*
 * Holds one immutable snapshot of a stream server's status figures. Only code in this package can
 * build one, through the constructor, and empty() hands out a single shared all-zero instance for
 * when nothing was read.
 */
package com.dalvito.migosnewsongs;

/**
 * The figures of a Shoutcast server's status page (7.html).
 */
public class StreamMetadata {

    /**
     * One instance serves every caller, since no field can change; a caller may test for it with
     * ==.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The values in the order of the status page.
     */
    StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for "no figures".
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when none.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}
