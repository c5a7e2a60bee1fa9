/*
 * Tests Playlist's repeat and shuffle stepping and its save and load through PlaylistLoader, each
 * on a fresh playlist of numbered file tracks built by playlist(). The JSON test runs under
 * Robolectric so that save and load have an application Context to write and read the named file.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist of the given number of tracks, with paths /tmp/track0.wav and up and
     * titles "Track 0" and up; the titles array fills two of addTracks's arguments.
     */
    static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "/tmp/track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder("Test/playlist", "Test").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void repeatModesAtTheEndOfTheList() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last of three tracks, with the repeat mode left as built, an automatic advance
        // stops and returns false, while a manual advance wraps to index 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance succeeds but stays on the same track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // Going back from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = playlist(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set first, because the shuffled order is expected to begin at track
        // 5.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            // Set.add returns false for a track already played, so any repeat fails here.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        // A playlist shares its shuffle order with itself but not with a separately built one
        // holding the same tracks.
        assertTrue(playlist.sharesShuffleOrder(playlist) && !playlist.sharesShuffleOrder(playlist(8)));
    }

    @Test
    public void jsonRoundTripKeepsTracksModesAndIndex() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist(2);
        playlist.getItem(1).artist = "Artist";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Taken before saving, so the saved timestamp must be at least this.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "round_trip.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loader.timestamp >= before && !loader.hasFailed());
        // The loaded playlist counts as the same playlist but not as an identical object.
        assertTrue(loaded.isSamePlaylist(playlist) && !loaded.isIdenticalTo(playlist));
        assertEquals("Test", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(AudioItem.areSameTrack(playlist.getItem(1), loaded.getCurrentItem()));
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(1, loaded.indexOfUri("/tmp/track1.wav"));
    }
}
