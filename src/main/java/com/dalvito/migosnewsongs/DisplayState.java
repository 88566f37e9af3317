/*
 * Plain int constants rather than an enum, each with a distinct value. The private constructor
 * keeps the class from being instantiated.
 */
package com.dalvito.migosnewsongs;

/**
 * When an interstitial helper runs its pending action, relative to its ad.
 */
public final class DisplayState {
    /** Before the ad is shown. */
    public static final int RUN_BEFORE_SHOW = 0;
    /** Right after the ad was asked to show. */
    public static final int RUN_AFTER_SHOW = 1;
    /** Once the ad has shown. */
    public static final int RUN_ON_SHOWN = 2;
    /** Once the ad is dismissed. */
    public static final int RUN_ON_DISMISS = 3;

    private DisplayState() {
    }
}
