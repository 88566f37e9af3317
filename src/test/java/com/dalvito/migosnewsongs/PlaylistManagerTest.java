/*
 * Calls Audio256406_PlaylistManager's onHandleIntent directly, so each request runs to completion
 * on the test thread. Outcomes are read from three places: the last broadcast and its status
 * extra, the persisted status from readStatus, and the static playlist behind setPlaylist and
 * getPlaylist. That playlist is static, so setUp clears it before every test. The file named FILE
 * lives in the application's private files. resourcePlaylist also serves AudioServiceTest and
 * PlaylistTest as the reference four-track playlist.
 */
package com.dalvito.migosnewsongs;

import static com.dalvito.migosnewsongs.Audio256406_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio256406_playlist.json";
    private Application app;
    private Audio256406_PlaylistManager manager;

    /** The screen's playlist built from the four resource arrays, as Audio256406.onCreate does. */
    static Playlist resourcePlaylist(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio256406/playlist_737192_679314_256406";
        builder.ownerClassName = "com.dalvito.migosnewsongs.Audio256406";
        builder.sourceKind = Playlist.Builder.SourceKind.RESOURCES;
        Resources res = app.getResources();
        // The four parallel arrays go in the order files, titles, descriptions, types; entry i of
        // each describes track i.
        builder.setTracks(res.getStringArray(R.array.Audio256406_track_files), res.getStringArray(R.array.Audio256406_track_titles),
                res.getStringArray(R.array.Audio256406_track_descriptions), res.getStringArray(R.array.Audio256406_track_types));
        return builder.build();
    }

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        // Only onCreate runs; work is never queued, because the tests call onHandleIntent
        // themselves.
        this.manager = Robolectric.buildService(Audio256406_PlaylistManager.class).create().get();
        setPlaylist(null);
    }

    /**
     * Passing false leaves out the file name, which SAVE needs.
     */
    private void handle(String action, boolean withFile) {
        Intent intent = new Intent(action);
        if (withFile) {
            intent.putExtra(EXTRA_FILENAME, FILE);
        }
        this.manager.onHandleIntent(intent);
    }

    /**
     * Throws if nothing has been broadcast yet, since get(-1) is out of range.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertNotLoaded(PlaylistStatus status) {
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED_ACTION, lastBroadcast().getAction());
        assertEquals(status.name(), lastBroadcast().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadTakesAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        // No file has been saved in this test yet, so LOAD reports NOT_FOUND.
        handle(ACTION_LOAD, true);
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        Playlist saved = resourcePlaylist(this.app);
        setPlaylist(saved);
        handle(ACTION_SAVE, true);
        setPlaylist(null);
        handle(ACTION_LOAD, true);
        assertEquals(BROADCAST_PLAYLIST_LOADED_ACTION, lastBroadcast().getAction());
        // The load succeeded only if the manager set a new static playlist, since it was cleared
        // just before.
        assertEquals(saved.items, getPlaylist().items);

        // saved two days ago; LOAD's default age limit is one day
        Playlist.PlaylistFile old = new Playlist.PlaylistFile(saved);
        old.timestamp -= 2 * DateUtils.DAY_IN_MILLIS;
        DataOutputStream out = new DataOutputStream(this.app.openFileOutput(FILE, 0));
        old.write(out);
        out.close();
        handle(ACTION_LOAD, true);
        assertNotLoaded(PlaylistStatus.STALE);
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesAFileThatLoadsBack() {
        Playlist.Builder template = new Playlist.Builder(this.app);
        template.id = "Audio256406/playlist_737192_679314_256406";
        // The template carries only the id, so every track after EXPAND must come from the arrays
        // named by resource id.
        setPlaylist(template.build());
        Intent expand = new Intent(ACTION_EXPAND);
        expand.putExtra(EXTRA_FILES_RES_ID, R.array.Audio256406_track_files);
        expand.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio256406_track_titles);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio256406_track_descriptions);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio256406_track_types);
        expand.putExtra(EXTRA_FILENAME, FILE);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        this.manager.onHandleIntent(expand);

        List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        // With EXTRA_SAVE_AFTER_EXPANDING set, the expanded and saved broadcasts come first and
        // second, in that order.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED_ACTION, sent.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED_ACTION, sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(this.app));
        Playlist expanded = getPlaylist();
        assertEquals(resourcePlaylist(this.app).items, expanded.items);
        // The expanded playlist equals the reference playlist, and its fourth entry is the live
        // stream.
        assertEquals(AudioItem.Source.LIVE, expanded.getItem(3).source);

        setPlaylist(null);
        handle(ACTION_LOAD, true);
        Playlist loaded = getPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.items, loaded.items);
        // The file round-trips the shuffled order as well as the items.
        assertEquals(expanded.shuffledItems, loaded.shuffledItems);
        assertEquals("", loaded.folder);
    }

    @Test
    public void saveWithoutAFileNameFailsAndCancelEndsALoad() {
        setPlaylist(resourcePlaylist(this.app));
        // No file name: SAVE fails with ERROR_SAVING instead of writing.
        handle(ACTION_SAVE, false);
        assertEquals(BROADCAST_ERROR_ACTION, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), lastBroadcast().getStringExtra(EXTRA_STATUS));

        // CANCEL goes through onStartCommand, not onHandleIntent. The LOAD that follows is
        // expected to end with an error and a persisted CANCELLED_LOADING status.
        this.manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        handle(ACTION_LOAD, true);
        assertEquals(BROADCAST_ERROR_ACTION, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(this.app));
    }
}
