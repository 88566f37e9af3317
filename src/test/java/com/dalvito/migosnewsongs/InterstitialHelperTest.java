/*
 * Checks when InterstitialHelper runs the caller's action relative to the ad's show, shown and
 * dismissed moments. ShowingHelper replaces showAd with one that logs "show" and reports success.
 * The test can then interleave its own "shown" and "dismissed" entries with the onAdShownFromLoop
 * and onAdDismissed callbacks, and compare one joined string per mode. The last test works on the
 * static state of InterstitialHelperBase, so it clears that state and its receiver before sending
 * pause broadcasts.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    /** An ad that shows: records the order of the action and the show. */
    static class ShowingHelper extends InterstitialHelper {
        /**
         * Shared with the test's Runnable, so the ad's steps and the action land in one ordered
         * list.
         */
        final List<String> log;

        ShowingHelper(int displayState, List<String> log) {
            super(displayState);
            this.log = log;
        }

        @Override
        protected boolean showAd(Activity activity) {
            this.log.add("show");
            return true;
        }
    }

    @Test
    public void theStandInRunsTheActionOnceAtOnceAndShowsNothing() {
        // A one-element array lets the anonymous Runnable count runs, since a captured local must
        // stay effectively final.
        final int[] runs = {0};
        // A plain helper is expected to return false and run the action at once. The
        // RUN_ON_DISMISS mode then waits for no dismissal, since no ad appeared.
        boolean shown = new InterstitialHelper(DisplayState.RUN_ON_DISMISS).showInterstitial(null, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        assertFalse(shown);
        assertEquals(1, runs[0]);
    }

    @Test
    public void eachDisplayModeRunsTheActionOnceAtItsMoment() {
        // Each string fixes where "action" falls for the mode at the same index. For example,
        // RUN_ON_SHOWN gives show, shown, action, dismissed.
        String[] expected = {"action show shown dismissed", "show action shown dismissed",
                "show shown action dismissed", "show shown dismissed action"};
        int[] modes = {DisplayState.RUN_BEFORE_SHOW, DisplayState.RUN_AFTER_SHOW,
                DisplayState.RUN_ON_SHOWN, DisplayState.RUN_ON_DISMISS};
        for (int i = 0; i < modes.length; i++) {
            final List<String> log = new ArrayList<>();
            ShowingHelper helper = new ShowingHelper(modes[i], log);
            helper.showInterstitial(null, new Runnable() {
                @Override
                public void run() {
                    log.add("action");
                }
            });
            // "shown" is logged before the callback, so an action the callback runs lands after
            // it; "dismissed" works the same way.
            log.add("shown");
            helper.onAdShownFromLoop();
            log.add("dismissed");
            helper.onAdDismissed();
            // Exactly one "action" per string shows that no mode runs the action twice.
            assertEquals(expected[i], String.join(" ", log));
        }
    }

    @Test
    public void theFirstPauseAfterTheFlagIsSetKeepsItsItem() {
        Context app = RuntimeEnvironment.getApplication();
        // The receiver is static: drop one an earlier test registered with its own application.
        InterstitialHelperBase.unregisterStateReceiver(app);
        AdLoader.attach(Robolectric.buildActivity(Activity.class).create().get(), null);
        AudioItem first = new AudioItem("First", "a.wav", "", AudioItem.Source.ASSET);
        AudioItem second = new AudioItem("Second", "b.wav", "", AudioItem.Source.ASSET);
        InterstitialHelperBase.pendingItem = null;
        // Arms the receiver: the next pause it sees should record its item and disarm the flag.
        InterstitialHelperBase.awaitingItem = true;
        app.sendBroadcast(paused(first));
        app.sendBroadcast(paused(second));
        // Delivers both broadcasts. The first pause takes the item and clears awaitingItem, so the
        // second one is ignored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, InterstitialHelperBase.pendingItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }

    private static Intent paused(AudioItem item) {
        Intent intent = new Intent("com.dalvito.migosnewsongs.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as the enum's name string, as the service sends it.
        intent.putExtra("com.dalvito.migosnewsongs.extra.STATE", AudioService.PlaybackState.Paused.name());
        intent.putExtra("com.dalvito.migosnewsongs.extra.CURRENT_ITEM", item);
        return intent;
    }
}
