/*
 * Answers player settings through static lookups; the stream type is fixed, so the context passed
 * in is not read.
 */
package com.dalvito.migosnewsongs;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stream type the screen plays with; STREAM is the only one this app has.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
