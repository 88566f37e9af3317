/*
 * Drives the Audio256406 activity the way a user would, with AppHost behind it. AppHost gives the
 * three tones known durations, lets pending work finish through run(), holds the player and the
 * application, and writes saved playlists. Each helper performs one action, then calls host.run()
 * so service and broadcast work settles before the test asserts. The repeat and shuffle modes are
 * read back from the activity's shared preferences. The saved playlist is read back from the file
 * the manager writes.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screen driven as a user does: rows, music controls, modes, share and the saved
 * playlist, with the real player and playlist manager behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The same file name the playlist manager tests use.
     */
    private static final String PLAYLIST_FILE = "Audio256406_playlist.json";
    private AppHost host;
    private ActivityController<Audio256406> controller;
    private Audio256406 screen;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        // The tones last 3000 ms here, so a track shows "0:03" and the seek bar's maximum is 3000.
        AppHost.knowAssets(3000, "tone_a.wav", "tone_c.wav", "tone_e.wav");
    }

    private void open() throws Exception {
        // setup() moves the activity through create, start and resume before the host's pending
        // work runs.
        this.controller = Robolectric.buildActivity(Audio256406.class).setup();
        this.screen = this.controller.get();
        this.host.run();
    }

    private void tap(int id) throws Exception {
        this.screen.findViewById(id).performClick();
        this.host.run();
    }

    private void tapRow(int index) throws Exception {
        // The row must already be laid out; otherwise the view holder is null and this throws.
        this.screen.playlistView.findViewHolderForAdapterPosition(index).itemView.performClick();
        this.host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(this.screen).clickMenuItem(id);
        this.host.run();
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The titles the list's rows show. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : ((PlaylistAdapter) this.screen.playlistView.getAdapter()).playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private String sharedText() {
        // Each call takes the next activity start from the queue, so successive shares are read in
        // order.
        return shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        return this.screen.getSharedPreferences("com.dalvito.migosnewsongs.AudioActivity", 0);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        open();
        tapRow(1);
        assertEquals("Tone C", text(R.id.track_title));
        // The total time shows whole minutes and seconds of the 3000 ms duration.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = this.screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(this.host.player.get().isPlaying());
    }

    @Test
    public void pauseBlinksPlayResumesNextAndPrevMoveAndStopStops() throws Exception {
        open();
        tapRow(0);
        tap(R.id.pause);
        assertTrue(this.host.player.get().isPaused());
        assertTrue(shows(R.id.play));
        // Paused, the current time blinks: hidden at 500 ms, shown again at 1000 ms.
        idleFor(500);
        assertFalse(shows(R.id.time_current));
        idleFor(500);
        assertTrue(shows(R.id.time_current));
        idleFor(500);
        tap(R.id.play);
        assertTrue(this.host.player.get().isPlaying());
        assertTrue(shows(R.id.time_current));
        assertEquals("Tone A", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        menu(R.id.stop);
        assertFalse(this.host.player.get().hasTrack());
        assertTrue(shows(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = this.screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. 1500 ms shows as "0:01", so
        // the partial second is dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        this.host.run();
        assertEquals(1500, this.host.player.get().getPosition());
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theShuffleButtonTogglesAndTheMenuFollows() throws Exception {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.host.player.get().getShuffleMode());
        Menu menu = ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu();
        // Called by hand so the menu's checked items reflect the mode just toggled.
        this.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        this.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void theRepeatButtonCyclesAndATrackEndHonoursIt() throws Exception {
        open();
        // Each tap moves OFF to ONE_TRACK, then ALL_TRACKS, then OFF, so four taps end on
        // ONE_TRACK and store each mode's name.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"};
        for (int i = 0; i < toasts.length; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes().getString("REPEAT_MODE", null));
        }
        tapRow(2);
        // 3500 ms passes the 3000 ms end of row 2. Under ONE_TRACK the same track plays again and
        // the index stays 2.
        idleFor(3500);
        this.host.run();
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(this.host.player.get().isPlaying());
        assertEquals(2, this.host.player.get().getPlaylist().getCurrentIndex());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        menu(R.id.share);
        // With nothing played yet, the share text uses a fallback title.
        assertEquals("Listening to Migos New Songs", sharedText());
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Tone C", sharedText());
        // A context item with id 3 and group 4 is expected to share row 3, the live stream, whose
        // share text also carries its address.
        RoboMenuItem rowShare = new RoboMenuItem(3);
        rowShare.setGroupId(4);
        this.screen.onContextItemSelected(rowShare);
        assertEquals("Listening to Live radio http://localhost:8000/stream", sharedText());
    }

    @Test
    public void aSavedPlaylistLoadsRefreshesFromTheResourcesAndIsSavedOnStop() throws Exception {
        // A playlist saved just now with a single track, so the screen shows it instead of the
        // resource tracks.
        this.host.savePlaylist(0, new String[]{"tone_e.wav"}, new String[]{"Saved E"}, new String[]{""}, new String[]{"asset"});
        open();
        assertEquals(Arrays.asList("Saved E"), rows());

        shadowOf(this.screen).clickMenuItem(R.id.refresh);
        Menu menu = ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu();
        // The refresh item stays expanded while the reload is pending, and collapses once the
        // host's work has run.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        this.host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E", "Live radio"), rows());
        assertEquals(PlaylistStatus.SAVED, Audio256406_PlaylistManager.readStatus(this.screen));
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(this.host.app, PLAYLIST_FILE);
        assertEquals(4, new Playlist(saved, this.host.app).size());

        // Stopping the screen starts the manager's SAVE with the playlist file name.
        this.controller.pause().stop();
        Intent save = this.host.shadowApp.getNextStartedService();
        assertEquals("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.action.SAVE", save.getAction());
        assertEquals(PLAYLIST_FILE, save.getStringExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.FILENAME"));
    }

    @Test
    public void aStaleSavedPlaylistIsExpandedAnew() throws Exception {
        // saved two days ago; the screen takes a saved playlist up to a day old
        this.host.savePlaylist(2 * DateUtils.DAY_IN_MILLIS, new String[]{"tone_e.wav"}, new String[]{"Saved E"}, new String[]{""}, new String[]{"asset"});
        open();
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E", "Live radio"), rows());
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // With no track played, the menu item only answers with a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
