/*
 * Checks that the ringtone service turns an asset track into the notification sound, and that a
 * missing asset makes it report an error. A helper builds the intent an asset row would carry,
 * runs the service's handler directly and returns the action of the newest broadcast. The test
 * then follows the notification default that RingtoneManager reports into the media store, checks
 * that row's flags, name, folder and bytes, and finally runs the helper on a missing asset.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service for an asset track as the notification sound, as the host would. */
    private String setNotification(String url) {
        Intent intent = new Intent(this.app, SetRingtoneService.class);
        intent.putExtra("com.dalvito.migosnewsongs.SetRingtoneService.AUDIO_ITEM", new AudioItem("Tone", url, "", AudioItem.Source.ASSET));
        intent.putExtra("com.dalvito.migosnewsongs.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called directly on the test thread right after create, so the
        // service's work and broadcast are done before the list is read below.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        // Only the newest broadcast is returned, so each call reads its own outcome even though
        // earlier calls' broadcasts stay in the list.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        assertEquals("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_SET", setNotification("tone_a.wav"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_NOTIFICATION);
        // The row is queried through the default URI itself, so a URI that points at no
        // media-store row fails at moveToFirst.
        Cursor row = this.app.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals("tone_a.wav", row.getString(1));
        assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        row.close();
        // the copy the media store holds has the asset's bytes
        byte[] asset = new byte[4044];
        // The copy buffer is one byte longer than the asset buffer, so a single read can return
        // more bytes than the asset holds if the stored file is longer.
        byte[] copy = new byte[4045];
        // readFully throws EOFException when the asset is shorter than the buffer, so the
        // comparison never runs on a partial asset.
        new DataInputStream(this.app.getAssets().open("tone_a.wav")).readFully(asset);
        InputStream in = this.app.getContentResolver().openInputStream(uri);
        assertEquals(asset.length, in.read(copy));
        in.close();
        // Only the first asset.length bytes of the copy are compared, because the spare byte is
        // meant to stay unfilled.
        assertArrayEquals(asset, Arrays.copyOf(copy, asset.length));

        // Runs after the successful case on the same application, so the newest broadcast is this
        // call's, and only its action is checked.
        assertEquals("com.dalvito.migosnewsongs.SetRingtoneService.ERROR", setNotification("missing.wav"));
    }
}
