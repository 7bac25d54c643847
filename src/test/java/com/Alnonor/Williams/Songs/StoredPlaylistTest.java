/*
 * Tests, under Robolectric, how the Audio519005 screen and the Audio519005_PlaylistManager service
 * read, expand, save and reload the playlist file in the app's private storage. The helpers write
 * that file through Playlist.Store, rewrite its timestamp, and send the manager action intents.
 * The manager's broadcasts are recorded through Host.record so that seen() can compare their order
 * with the expected list. Each test makes its own Host, which serves fake audio over HTTP and is
 * closed after the test. listen() must come before the steps whose broadcasts are checked, because
 * only later broadcasts are recorded.
 */
package com.Alnonor.Williams.Songs;

import static com.Alnonor.Williams.Songs.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Load, expand, save and refresh of the stored playlist, through the screen and the manager's intents. */
@RunWith(RobolectricTestRunner.class)
public class StoredPlaylistTest {
    /**
     * The file name the manager reads and writes; tests pass it as EXTRA_FILENAME and the screen
     * uses the same file.
     */
    private static final String FILE = "Audio519005_playlist.json";
    private static final String ID = "Audio519005/playlist_958418_413647_519005";
    /**
     * Actions are built as P + "action." + name and broadcasts as P + "broadcast." + name.
     */
    private static final String P = Audio519005_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); loadJudgesTheFileByItsAge shows a file older
     * than this loads as STALE.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until listen(), so only tests that call listen() may call seen().
     */
    private List<Intent> received;
    /**
     * Every test assigns this first, because close() uses it after each test.
     */
    private Host host;

    @After
    public void close() {
        host.close();
    }

    private PlaylistStatus status() {
        return Audio519005_PlaylistManager.getStatus(app);
    }

    /** Records the manager's broadcasts from now on, for seen(). */
    private void listen() {
        received = Host.record(P + "broadcast.ERROR", P + "broadcast.PLAYLIST_LOADED",
                P + "broadcast.PLAYLIST_NOT_LOADED", P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED");
    }

    /**
     * The recorded broadcasts as "LOADED|NOT_LOADED|EXPANDED|SAVED|ERROR status", read when asked:
     * the manager sends each in an intent of its own and changes none after.
     */
    private List<String> seen() {
        List<String> seen = new ArrayList<>();
        for (Intent i : received) {
            // The greedy ".*[.]" strips up to the last dot, then an optional "PLAYLIST_" is
            // removed: "…broadcast.PLAYLIST_LOADED" becomes "LOADED" and "…broadcast.ERROR"
            // becomes "ERROR"; a missing status extra is concatenated as "null".
            seen.add(i.getAction().replaceAll(".*[.](PLAYLIST_)?", "") + " "
                    + i.getStringExtra(Audio519005_PlaylistManager.EXTRA_STATUS));
        }
        return seen;
    }

    /** Writes the file with these tracks, titled "Mine 0", "Mine 1" ..., stamped now. */
    private Playlist write(String... uris) throws IOException {
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Mine " + i;
        }
        // The same titles array fills the builder's second and third arguments, and the fourth is
        // null.
        return write(new Playlist.PlaylistBuilder(ID, null).addTracks(uris, titles, titles, null).build());
    }

    private Playlist write(Playlist p) throws IOException {
        // MODE_PRIVATE replaces any earlier file, so a second write() overwrites the first.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.Store(p).write(out);
        }
        return p;
    }

    private JSONObject read() throws Exception {
        try (InputStream in = app.openFileInput(FILE)) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private String storedTitle() throws Exception {
        // Reads the stored JSON's first item and its "Title" key, which is spelled with a capital
        // T.
        return read().getJSONArray("items").getJSONObject(0).getString("Title");
    }

    /** Rewrites the file's "timestamp" field, which Store.write set to now. */
    private void stamp(long timestamp) throws Exception {
        // Only the timestamp is replaced; every other stored field is written back unchanged.
        JSONObject json = read().put("timestamp", timestamp);
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private void start(String action, String filename) {
        Intent i = new Intent(P + "action." + action, null, app, Audio519005_PlaylistManager.class);
        // With a null name the extra is left out, which requestWithoutFileNameEndsInError relies
        // on to get an error.
        if (filename != null) {
            i.putExtra(Audio519005_PlaylistManager.EXTRA_FILENAME, filename);
        }
        app.startService(i);
    }

    private static String rowTitle(Audio519005 a, int row) {
        RecyclerView r = a.findViewById(R.id.recycler);
        return ((TextView) r.getChildAt(row).findViewById(R.id.item_title)).getText().toString();
    }

    private String url(String name) throws IOException {
        // Each URL serves 64 zero bytes typed audio/mpeg, which is enough for a track to be stored
        // and played.
        return host.serve("/" + name, "audio/mpeg", new byte[64]);
    }

    @Test
    public void firstLaunchExpandsTheTrackArraysAndSavesThem() throws Exception {
        host = new Host();
        listen();
        Audio519005 a = host.launch().get();
        // With no file the load reports NOT_FOUND, so the screen expands its built-in tracks
        // (three rows, the first titled "Test Tone") and saves them.
        assertEquals(asList("NOT_LOADED NOT_FOUND", "EXPANDED null", "SAVED null"), seen());
        assertEquals(SAVED, status());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Test Tone", rowTitle(a, 0));
        assertEquals("Test Tone", storedTitle());
    }

    @Test
    public void nextLaunchWithinADayLoadsTheFile() throws Exception {
        host = new Host();
        Playlist p = write(url("a"), url("b"));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleOrder = new ArrayList<>(asList(1, 0));
        p.setCurrentIndex(1);
        // Writing a second time stores the modes, shuffle order and current index that were set on
        // p after the first write; the fresh stamp keeps the file under a day old.
        write(p);
        // the screen keeps the modes in its preferences and puts them on the playlist it loads
        app.getSharedPreferences("com.Alnonor.Williams.Songs.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        listen();
        Audio519005 a = host.launch().get();
        // A fresh file is loaded and then saved without being expanded.
        assertEquals(asList("LOADED null", "SAVED null"), seen());
        RecyclerView r = a.findViewById(R.id.recycler);
        Playlist shown = ((PlaylistAdapter) r.getAdapter()).playlist;
        assertEquals(p.items, shown.items);
        // Row 1 is activated because the stored current index is 1.
        assertTrue(r.getChildAt(1).isActivated());
        assertEquals(p.shuffleOrder, shown.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertSame(shown, host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        host = new Host();
        write(url("a"));
        stamp(System.currentTimeMillis() - 2 * DAY);
        listen();
        Audio519005 a = host.launch().get();
        // The file is stamped two days old, so it is expanded again and the stored "Mine 0"
        // becomes "Test Tone".
        assertEquals(asList("NOT_LOADED STALE", "EXPANDED null", "SAVED null"), seen());
        assertEquals("Test Tone", rowTitle(a, 0));
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() throws Exception {
        host = new Host();
        Audio519005 a = host.launch().get();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        // Listening starts after the launch, so only the refresh's broadcasts are compared.
        listen();
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(asList("EXPANDED null", "SAVED null"), seen());
    }

    @Test
    public void leavingSavesAndComingBackReloads() throws Exception {
        host = new Host();
        ActivityController<Audio519005> c = host.launch();
        // The file is deleted first, so the title found after the stop proves that leaving saved
        // it again.
        app.deleteFile(FILE);
        c.pause().stop();
        host.run();
        assertEquals(SAVED, status());
        assertEquals("Test Tone", storedTitle());
        // The new file is stamped now, so coming back loads it as fresh and shows "Mine 0".
        write(url("a"));
        c.restart().resume();
        host.run();
        assertEquals("Mine 0", rowTitle(c.get(), 0));
    }

    @Test
    public void requestWithoutFileNameEndsInError() {
        host = new Host();
        listen();
        start("LOAD", null);
        host.run();
        assertEquals(ERROR_LOADING, status());
        start("SAVE", null);
        host.run();
        assertEquals(ERROR_SAVING, status());
        // Both failures arrive under the ERROR action, with the failed step in the status extra.
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), seen());
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        host = new Host();
        // The manager is given a current playlist so that the later EXPAND has something to work
        // on.
        Audio519005_PlaylistManager.setCurrentPlaylist(write(url("a")));
        listen();
        start("CANCEL", null);
        start("LOAD", FILE);
        host.run();
        assertEquals(CANCELLED_LOADING, status());
        start("EXPAND", FILE);
        host.run();
        assertEquals(CANCELLED_EXPANDING, status());
        // The single CANCEL, sent ahead of both requests, ends both the load and the expand that
        // follows it.
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), seen());
    }

    @Test
    public void fileTracksAreListedAndPlayed() throws Exception {
        host = new Host();
        String b = url("b.mp3");
        write(url("a.mp3"), b);
        Audio519005 a = host.launch().get();
        assertEquals("Mine 1", rowTitle(a, 1));
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        AudioService s = host.service(AudioService.class);
        assertEquals(b, s.getCurrentItem().Uri);
        assertEquals(AudioService.PlaybackState.Playing, s.getPlaybackState());
    }

    @Test
    public void loadJudgesTheFileByItsAge() throws Exception {
        host = new Host();
        write(url("a"));
        long now = System.currentTimeMillis();
        // At one second under a day old the file is FRESH; stamped a minute in the future, or one
        // second over a day old, it is STALE.
        long[] stamps = {now - DAY + 1000, now + 60000, now - DAY - 1000};
        PlaylistStatus[] expected = {FRESH, STALE, STALE};
        for (int i = 0; i < stamps.length; i++) {
            stamp(stamps[i]);
            start("LOAD", FILE);
            host.run();
            assertEquals("stamp " + i, expected[i], status());
        }
    }

    @Test
    public void missingFileIsNotFoundAndUnreadableIsAnError() throws Exception {
        host = new Host();
        listen();
        start("LOAD", FILE);
        host.run();
        assertEquals(NOT_FOUND, status());
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        start("LOAD", FILE);
        host.run();
        assertEquals(ERROR_LOADING, status());
        // A missing file and an unreadable one both arrive under the NOT_LOADED action, unlike the
        // ERROR action used for a missing file name.
        assertEquals(asList("NOT_LOADED NOT_FOUND", "NOT_LOADED ERROR_LOADING"), seen());
    }
}
