/*
 * Drives AudioService through Robolectric's service controller: each command is a start intent
 * carrying a track index, followed by advancing the main looper so the shadow media player's timed
 * callbacks run. setUp gives three asset files known durations, builds the resource playlist and
 * hands it to the created service, which shares that playlist object with the test. Assertions
 * read back the broadcasts the application recorded. Because states() collects every STATE_CHANGED
 * since setUp, each expected list holds the whole history so far, not only the latest change.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action of the service's state broadcasts; sent() matches it by exact string equality.
     */
    private static final String STATE_CHANGED = "com.dalvito.migosnewsongs.broadcast.STATE_CHANGED";
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * The same object the service was given, so after a command the test reads its current index
     * and playback state directly.
     */
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // The three asset tones last 1 s; the live stream stays unknown.
        AppHost.knowAssets(1000, "tone_a.wav", "tone_c.wav", "tone_e.wav");
        // Built exactly as the screen builds it, so index 3 is the live stream, which setUp gives
        // no media info.
        this.playlist = PlaylistManagerTest.resourcePlaylist(this.app);
        this.controller = Robolectric.buildService(AudioService.class).create();
        this.service = this.controller.get();
        this.service.setPlaylist(this.playlist);
    }

    /**
     * Tracks 0 to 3 are the targets; -1 goes with commands that name no track. idleFor moves the
     * looper clock by idleMs and runs everything due in that window. The tests use 50 ms to let
     * preparation finish, and 1050 ms to also pass the end of a one-second tone.
     */
    private void send(String action, int trackIndex, long idleMs) {
        Intent intent = new Intent(action);
        intent.putExtra("com.dalvito.migosnewsongs.extra.TRACK_INDEX", trackIndex);
        this.controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
    }

    /**
     * Keeps the broadcasts in the order they were sent, so an index such as get(1) means the
     * second broadcast of that action.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(this.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent(STATE_CHANGED)) {
            states.add(intent.getStringExtra("com.dalvito.migosnewsongs.extra.STATE"));
        }
        return states;
    }

    @Test
    public void theButtonsDriveThePlayer() {
        send(this.service.getPlayAction(), 1, 50);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // The second state broadcast is the Playing one, and it carries the playlist's item 1 as a
        // parcelable.
        Intent playing = sent(STATE_CHANGED).get(1);
        assertEquals(this.playlist.getItem(1), playing.getParcelableExtra("com.dalvito.migosnewsongs.extra.CURRENT_ITEM"));

        send(this.service.getPauseAction(), -1, 50);
        assertTrue(this.playlist.isPlaybackIndex(1));
        // Playing the paused index again resumes it: the history grows by Paused and Playing only,
        // with no second Preparing.
        send(this.service.getPlayAction(), 1, 50);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        send(this.service.getNextAction(), -1, 50);
        assertEquals(2, this.playlist.getCurrentIndex());
        assertEquals("Tone E", this.service.getTrackTitle());
        send(this.service.getPrevAction(), -1, 50);
        assertEquals(1, this.playlist.getCurrentIndex());
        assertTrue(this.service.isPlaying());

        // Called directly and read with no idling, so the position broadcast must be sent before
        // seekTo returns. get(0) also shows that no earlier command broadcast a position.
        this.service.seekTo(500);
        List<Intent> positions = sent("com.dalvito.migosnewsongs.broadcast.POSITION_CHANGED");
        assertEquals(500, positions.get(0).getIntExtra("com.dalvito.migosnewsongs.extra.SEEK_POSITION", -1));

        send(this.service.getStopAction(), -1, 50);
        assertEquals(AudioService.PlaybackState.Stopped, this.playlist.playbackState);
        assertFalse(this.service.hasTrack());
        assertEquals(this.app.getString(R.string.no_track), this.service.getTrackTitle());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        // Gives the live stream's URL a 1000 ms duration and a 10 ms preparation delay, so in this
        // test it can play and end like the tones.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.playlist.getItemUrl(3)), new ShadowMediaPlayer.MediaInfo(1000, 10));
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The 1 s tone ends within the 1050 ms idle. Under ONE_TRACK it is prepared and played
        // again, which doubles the state history.
        send(this.service.getPlayAction(), 1, 1050);
        assertEquals(1, this.playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(this.service.getPlayAction(), 3, 1050);
        assertEquals(0, this.playlist.getCurrentIndex());
        assertTrue(this.service.isPlaying());

        this.service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(this.service.getPlayAction(), 2, 1050);
        // Under OFF, track 2 ends at 1000 ms and track 3 starts. Track 3 then ends near 1000 + 10
        // + 1000 = 2010 ms, within the 2050 ms reached below. Being last, it leaves the index at 3
        // and the player stopped.
        assertEquals(3, this.playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, this.playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
    }

    @Test
    public void anUnplayableSourceBroadcastsAnError() {
        // With no media info for index 3, playing it fails: one ERROR broadcast and the Stopped
        // state.
        send(this.service.getPlayAction(), 3, 50);
        assertEquals(1, sent("com.dalvito.migosnewsongs.broadcast.ERROR").size());
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
    }
}
