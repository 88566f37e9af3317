/*
 * Steps a four-track Playlist through a fixed shuffled order of 2, 0, 3, 1 to check advance and
 * previous. From index 2, first in that order, a manual advance gives 0. previous goes back to 2,
 * and from the first place previous wraps to 1, the last. The remaining steps show how each repeat
 * mode treats the end of the order.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void advanceAndPreviousFollowTheShuffledOrderAndTheRepeatMode() {
        Playlist playlist = PlaylistManagerTest.resourcePlaylist(RuntimeEnvironment.getApplication());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Fixing the order replaces any random shuffle, so every expected index follows from this
        // list.
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());

        // at the last track of the order: OFF ends, the next button and ALL_TRACKS wrap round
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        // A -1 result leaves the current index where it was.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.MANUAL));
        // The manual advance above moved to 2, so the index is put back at the end of the order.
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));

        // ONE_TRACK repeats at a track's end only
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        // A manual advance under ONE_TRACK still moves on, from 2 to the next in order, 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }
}
