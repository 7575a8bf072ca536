/*
 * Checks Playlist's moving rules on a three-track list built from the Audio410220 resource arrays:
 * shuffle order, advance at the end of the order, and previous, under each repeat mode. advance
 * returns true when it moved to a track and false when the order has nothing more to give.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist tracks() {
        return new Playlist.PlaylistBuilder(null).withResources(RuntimeEnvironment.getApplication(),
                R.array.Audio410220_track_files, R.array.Audio410220_track_titles,
                R.array.Audio410220_track_descriptions, R.array.Audio410220_track_types).build();
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = tracks();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffle the current track, index 1, stays first. Advancing on TRACK_ENDED then
        // visits every other track once; a failing Set.add would reveal a repeat.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // Under ALL_TRACKS, a MANUAL advance from the end wraps to the start of the shuffled
        // order, which is index 1 again.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void previousStaysOnTheFirstTrackUnlessAllRepeat() {
        Playlist playlist = tracks();
        playlist.setCurrentIndex(0);
        // Traced: with the starting repeat mode, previous at index 0 stays there; under ALL_TRACKS
        // it wraps to index 2. ONE_TRACK keeps index 2 on TRACK_ENDED, and with OFF a MANUAL
        // advance from the last track returns false.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
    }
}
