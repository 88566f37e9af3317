/*
 * Base for the cache loader and saver: each handles its intent on the IntentService worker thread
 * and reports back through sendAppBroadcast.
 */
package com.dalvito.migosnewsongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * An IntentService that answers with broadcasts to this app's own receivers: AudioCacheService
 * registers them not exported.
 */
public abstract class AppBroadcastService extends IntentService {

    public AppBroadcastService(String name) {
        super(name);
    }

    /**
     * Sends the broadcast in the default category to this app only.
     */
    final void sendAppBroadcast(Intent intent) {
        // The receivers' intent filters must list the default category, or these broadcasts won't
        // match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
