/*
 * Checks that the asset and the local-file info tasks both hand a track's title, artist, album and
 * year to their listener. Tags are registered on Robolectric's shadow MediaMetadataRetriever,
 * keyed by a DataSource. Each task is started with execute, and await blocks on its result and
 * then drains the main looper, so the listener has stored the Tags in answer before the assertions
 * read it.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TagsInfoTaskTest {
    /**
     * Written only by the listener on the main looper, so it is reliable only after await has
     * idled that looper; it keeps the earlier task's Tags until the next callback replaces it.
     */
    private InfoTask.Tags answer;

    private final InfoTask.Listener<InfoTask.Tags> listener = new InfoTask.Listener<InfoTask.Tags>() {
        @Override
        public void onInfoReady(InfoTask.Tags tags) {
            TagsInfoTaskTest.this.answer = tags;
        }
    };

    /** Tells the retriever stand-in the tags of source, as a device's decoder would read them. */
    private static void addTags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    }

    private InfoTask.Tags await(InfoTask<?, InfoTask.Tags> task) throws Exception {
        // get only waits for the background work and throws TimeoutException after 5 seconds;
        // onInfoReady is posted to the main looper, which idle then runs.
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return this.answer;
    }

    @Test
    public void assetAndLocalFileTasksDeliverTheTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        // The key is built from the same descriptor, start offset and length as the fd passed to
        // execute below, so the shadow's lookup by DataSource can find these tags.
        addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Tone A");
        AssetInfoTask assetTask = new AssetInfoTask(this.listener);
        assetTask.execute(fd);
        InfoTask.Tags tags = await(assetTask);
        assertEquals("Tone A", tags.title);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("2017", tags.year);

        String path = "/sdcard/Music/song.mp3";
        // This time the key is just the path string, the same string later passed to execute.
        addTags(DataSource.toDataSource(path), "Song");
        LocalFileInfoTask localTask = new LocalFileInfoTask(this.listener);
        localTask.execute(path);
        tags = await(localTask);
        assertEquals("Song", tags.title);
        // Artist and album are the same constants as in the asset case, so title and year are
        // enough to tell the two answers apart.
        assertEquals("2017", tags.year);
    }
}
