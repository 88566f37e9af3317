/*
 * Implements the base's hooks with fixed answers. The display state given at construction is
 * returned as is, the ad is never reported loaded or showable, loading does nothing, and a show
 * attempt reports failure.
 */
package com.dalvito.migosnewsongs;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt here: no ad ever loads, so
 * nothing shows and showInterstitial runs its action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    private final int displayState;

    public InterstitialHelper(int displayState) {
        // The value is not checked against the DisplayState constants.
        this.displayState = displayState;
    }

    @Override
    protected int getDisplayState() {
        return this.displayState;
    }

    @Override
    protected boolean isAdLoaded() {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected void loadAd() {
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
