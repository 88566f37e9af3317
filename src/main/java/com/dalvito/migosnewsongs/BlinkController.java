/*
 * Wraps the given runnable in blinkTask, which runs it and then reposts itself on handler every
 * delay ms for as long as scheduled stays true. The flag is read after each run.
 */
package com.dalvito.migosnewsongs;

import android.os.Handler;

/**
 * Runs a runnable every delay milliseconds on the main thread while scheduled. The owner posts
 * blinkTask and sets scheduled to start it, and removes it and clears scheduled to stop it.
 */
public class BlinkController {
    final Handler handler = new Handler();
    final long delay = 500L;
    boolean scheduled;
    final Runnable blinkTask;

    public BlinkController(final Runnable runnable) {
        this.blinkTask = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (BlinkController.this.scheduled) {
                    // Here "this" is the wrapping Runnable, so the loop reposts itself rather than
                    // the bare runnable.
                    BlinkController.this.handler.postDelayed(this, BlinkController.this.delay);
                }
            }
        };
    }
}
