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
        int type = intent.getIntExtra("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copyTrack(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            // From Android 10 the media store chooses the path itself and refuses one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast("com.dalvito.migosnewsongs.SetRingtoneService.ERROR");
        }
    }

    /**
     * Copies the track (an asset under folder, or the local file at its url) into the shared
     * Ringtones, Notifications or Alarms folder under its file name, and returns the copy.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, new File(item.url).getName());
        InputStream in;
        if (item.isAssetFile()) {
            in = getAssets().open(folder == null || "".equals(folder) ? item.url : folder + "/" + item.url);
        } else {
            in = new FileInputStream(item.url);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private void broadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
