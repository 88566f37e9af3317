/*
 * Converts a millisecond count to a clock string, always with US digits.
 */
package com.dalvito.migosnewsongs;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        // Fractions of a second are dropped: 3725500 ms is 3725 s, giving "1:02:05", and 59999 ms
        // gives "0:59".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
