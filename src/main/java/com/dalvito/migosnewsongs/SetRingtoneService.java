/*
 * Runs each request on the IntentService worker thread. It reads the track, folder and sound type
 * from the intent and picks the public folder for that type. It then writes the track's bytes
 * there, through the media store or the file system depending on the Android version, and sets the
 * resulting Uri as the default for the type. Every request ends in one broadcast to this app,
 * success or error.
 */
package com.dalvito.migosnewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder of that kind, registers it with the media store and sets it with RingtoneManager. Reports
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dalvito.migosnewsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dalvito.migosnewsongs.SetRingtoneService.AUDIO_FOLDER");
        // Any type but notification or alarm, a missing extra included, gets the ringtones folder.
        int type = intent.getIntExtra("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            // Only the last path segment names the copy, so "tones/a.mp3" is stored as "a.mp3".
            // Before Android 10, a second track with that name overwrites the first copy.
            String name = new File(item.url).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // Opened before the branch so the finally closes it whichever way the copy ends; a
            // track that can't be opened fails here, before anything is written.
            InputStream in = openTrack(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store places the file in the folder and takes its
                    // bytes through the new row.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("The media store refused " + name);
                    }
                    // copy closes the row's output stream itself.
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // A folder that already exists or can't be made passes here; the latter
                    // surfaces as the FileOutputStream's IOException.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    if (uri == null) {
                        // A null row from the insert isn't a failure here: the plain file Uri
                        // becomes the default instead.
                        uri = Uri.fromFile(file);
                    }
                }
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast("com.dalvito.migosnewsongs.SetRingtoneService.ERROR");
        }
    }

    /**
     * The track's bytes: the asset under folder, or the local file at its url.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAssetFile()) {
            // A null or empty folder means url is the asset path itself; otherwise folder "tones"
            // and url "a.mp3" open "tones/a.mp3".
            return getAssets().open(folder == null || "".equals(folder) ? item.url : folder + "/" + item.url);
        }
        return new FileInputStream(item.url);
    }

    /**
     * Copies in 8 KB chunks to end of stream and closes out even on failure; in stays the caller's
     * to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void broadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
