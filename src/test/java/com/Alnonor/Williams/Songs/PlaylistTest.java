/*
 * Tests Playlist on its own, without the screen. advance and previous return the new current
 * index, or -1 when the modes leave nowhere to go, and then the index stays put. threeTracks gives
 * each test a fresh three-track list. Store is checked by writing a list to the app's private
 * files and reading it back, and by loading a missing file and a file that is not JSON. A
 * cancelled builder is checked to build nothing.
 */
package com.Alnonor.Williams.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.Alnonor.Williams.Songs.Playlist.AdvanceReason;
import com.Alnonor.Williams.Songs.Playlist.RepeatMode;
import com.Alnonor.Williams.Songs.Playlist.ShuffleMode;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Playlist's callers rest on: moving through tracks by the modes, storing, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three uris with asset, file and stream sources; the title array is shorter and descriptions
     * are null, and the tests look only at indices.
     */
    private static Playlist threeTracks(RepeatMode repeat) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("pl", "Test");
        b.setResources(new String[]{"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[]{"A", "B"}, null, new String[]{"asset", "file", "stream"});
        b.repeatMode = repeat;
        return b.build();
    }

    @Test
    public void repeatOffStopsAtEitherEnd() {
        Playlist p = threeTracks(RepeatMode.OFF);
        // A fresh list starts at index 0, so the first advance gives 1; past index 2 both reasons
        // give -1 and the index stays at 2.
        assertEquals(1, p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.advance(AdvanceReason.COMPLETED));
        assertEquals(-1, p.advance(AdvanceReason.COMPLETED));
        assertEquals(-1, p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // At index 0 with repeat off, previous also gives -1 and leaves the index at 0.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysOnlyACompletedTrack() {
        Playlist p = threeTracks(RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // ONE_TRACK repeats only when a track completes: COMPLETED stays on 1, MANUAL moves on to
        // 2.
        assertEquals(1, p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.advance(AdvanceReason.MANUAL));
        assertEquals(1, p.previous());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = threeTracks(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps: previous from 0 gives 2, and completing 2 gives 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.advance(AdvanceReason.COMPLETED));
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist p = threeTracks(RepeatMode.OFF);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // With order [2, 0, 1], index 2 sits at order position 0, so advancing gives 0 then 1,
        // then -1 at the order's end; previous from 1 gives 0.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertEquals(0, p.advance(AdvanceReason.MANUAL));
        assertEquals(1, p.advance(AdvanceReason.COMPLETED));
        assertEquals(-1, p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.previous());
        // With ALL_TRACKS, advancing from 1, the last in the order, wraps to 2, the first, and
        // previous from 2 wraps back to 1.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        assertEquals(2, p.advance(AdvanceReason.COMPLETED));
        assertEquals(1, p.previous());
    }

    @Test
    public void shuffleOrderIsRemadeWhenItNoLongerFits() {
        Playlist p = threeTracks(RepeatMode.OFF);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // An order of two entries no longer fits three tracks; advancing from -1 remakes it with
        // three and takes its first entry.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        p.setCurrentIndex(-1);
        p.advance(AdvanceReason.MANUAL);
        assertEquals(3, p.shuffleOrder.size());
        assertEquals((int) p.shuffleOrder.get(0), p.getCurrentIndex());
    }

    @Test
    public void storeRoundTrip() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        Playlist p = threeTracks(RepeatMode.ALL_TRACKS);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // shuffle makes the order that is then written and must come back unchanged.
        p.shuffle();
        p.setCurrentIndex(2);
        // Taken before writing, so the stored timestamp must be at or after it.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(c.openFileOutput("pl.json", Context.MODE_PRIVATE))) {
            new Playlist.Store(p).write(out);
        }
        Playlist.Store store = new Playlist.Store();
        store.load(c, "pl.json");
        assertEquals(Playlist.Store.State.DONE, store.state);
        assertTrue(store.timestamp >= before);
        Playlist loaded = new Playlist(store, c);
        assertEquals(p.items, loaded.items);
        assertEquals(p.shuffleOrder, loaded.shuffleOrder);
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.matches(p));
    }

    @Test
    public void missingFileIsNotFound() throws IOException {
        try {
            new Playlist.Store().load(RuntimeEnvironment.getApplication(), "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }

    @Test
    public void unreadableFileFails() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        try (OutputStream out = c.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.Store store = new Playlist.Store();
        try {
            // FileNotFoundException is itself an IOException, so it is caught first to tell a
            // missing file from an unreadable one; the store must be FAILED afterwards.
            store.load(c, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.Store.State.FAILED, store.state);
        }
    }

    @Test
    public void cancelledBuilderBuildsNothing() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("pl", "Test");
        b.addTracks(new String[]{"a.mp3"}, null, null, null);
        b.cancel();
        // After cancel, build returns null even though a track was added.
        assertNull(b.build());
    }
}
