/*
 * Runs once per start intent on the worker thread. The caller puts the map as a Parcelable extra,
 * which AudioCacheMap's Parcel form carries, and learns the outcome from the broadcast.
 */
package com.dalvito.migosnewsongs;

import android.content.ContextWrapper;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME, replacing it, and answers SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends AppBroadcastService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.dalvito.migosnewsongs.extra.AUDIO_CACHE");
        // ERROR is the default, so a missing map and a failed write give the same answer; only a
        // finished write and close reach SAVED.
        String action = "com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, ContextWrapper.MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    // The close is inside the try, so a flush that fails on close also answers
                    // ERROR.
                    out.close();
                }
                action = "com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.FILENAME", fileName);
        sendAppBroadcast(broadcast);
    }
}
