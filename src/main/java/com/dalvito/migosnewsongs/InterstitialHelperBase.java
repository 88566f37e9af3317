/*
 * Runs a caller's action around an interstitial ad at the point the subclass's display state
 * picks: before showing, after showing, when the ad is dismissed, or when it is shown. If showing
 * fails, the action runs at once, so it is never left pending. Each path that runs the action also
 * calls AdLoader.loadNext. Separately, a static receiver registered once per process watches
 * playback state broadcasts and, while awaitingItem is set, stores the item current at the next
 * pause in pendingItem.
 */
package com.dalvito.migosnewsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Holds the action from showInterstitial until its chosen moment; runPendingAction clears it,
     * so it runs at most once.
     */
    private Runnable pendingAction;

    static Context appContext;
    static AudioItem pendingItem;
    /**
     * One-shot flag: after the first Paused broadcast stores an item, later pauses leave
     * pendingItem alone.
     */
    static boolean awaitingItem;
    static boolean wasShown;
    boolean autoShow = true;

    private static AudioServiceReceiver stateReceiver;

    static void registerStateReceiver(Context context) {
        // The null check keeps registration to one receiver; unregister resets it to null so a
        // later call can register again.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.migosnewsongs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.dalvito.migosnewsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.STATE");
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Paused:
                        // Remember the item that was playing when playback got paused
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.pendingItem = intent.getParcelableExtra("com.dalvito.migosnewsongs.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getDisplayState();
    protected abstract boolean isAdLoaded();
    protected abstract boolean canShow(Activity activity);
    protected abstract void loadAd();
    protected abstract boolean showAd(Activity activity);

    protected void onAdHidden() {
        // Default no-op
    }

    protected final void onAdDismissed() {
        // Only RUN_ON_DISMISS runs the action here, but the next ad is requested in every mode.
        if (getDisplayState() == DisplayState.RUN_ON_DISMISS) {
            runPendingAction();
        }
        AdLoader.loadNext();
    }

    protected final void onAdShownFromLoop() {
        if (getDisplayState() == DisplayState.RUN_ON_SHOWN) {
            runPendingAction();
        }
        AdLoader.loadNext();
    }

    public final boolean showInterstitial(Activity activity, Runnable action) {
        this.pendingAction = action;
        // With RUN_BEFORE_SHOW the action runs and is cleared here; if showAd then fails, the
        // check below only repeats loadNext.
        if (getDisplayState() == DisplayState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdLoader.loadNext();
        }
        boolean show = showAd(activity);
        // A failed show runs the action in any mode, so the caller's step is not lost without an
        // ad.
        if (!show || getDisplayState() == DisplayState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdLoader.loadNext();
        }
        return show;
    }
}
