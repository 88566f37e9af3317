/*
 * Runs on the worker thread once per start intent. The requester learns the result only by
 * registering for the LOADED and ERROR broadcasts, which reach this app alone.
 */
package com.dalvito.migosnewsongs;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app-private file FILENAME and answers LOADED with it as AUDIO_CACHE, or
 * ERROR, with the file name. A file never saved loads as an empty map: AudioCacheService saves
 * back on destroy only to a file it has loaded, so the first run must count as a load.
 */
public class AudioCacheLoader extends AppBroadcastService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
        // cache stays null only when reading fails partway, and that is what selects ERROR below.
        AudioCacheMap cache = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // A short file or an unknown state name.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(cache != null
                ? "com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.LOADED"
                : "com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.ERROR");
        // On ERROR this extra is put as null, so a receiver must not expect a map there.
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.AUDIO_CACHE", cache);
        // The file name is echoed so a receiver can tell which file the answer is about.
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.FILENAME", fileName);
        sendAppBroadcast(broadcast);
    }
}
