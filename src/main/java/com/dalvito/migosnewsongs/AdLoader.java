/*
 * Readies a screen's ad area and the shared interstitial helper; reload and loadNext do nothing.
 * Every screen may call attach: the helper is built on the first call and kept in a static field,
 * while the application context and registerStateReceiver are redone on each call.
 */
package com.dalvito.migosnewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded or shown, and no
 * network is called. attach leaves the ad layout empty and gone, and sets up the interstitial
 * helper (itself a stand-in, InterstitialHelper) with its player-state receiver.
 */
public final class AdLoader {
    static InterstitialHelperBase interstitialHelper;

    private AdLoader() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
        if (interstitialHelper == null) {
            interstitialHelper = new InterstitialHelper(DisplayState.RUN_AFTER_SHOW);
        }
        // The application context, not the activity, goes in the static field, so it does not keep
        // a destroyed screen alive.
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.registerStateReceiver(InterstitialHelperBase.appContext);
    }

    /**
     * Loads nothing: there is no ad network.
     */
    public static void reload() {
    }

    /**
     * Loads nothing: there is no ad network.
     */
    public static void loadNext() {
    }
}
