/*
 * Tests the track info dialog that the screen opens for a row chosen from the context menu. launch
 * writes a stored playlist of a served stream, an asset with an empty title and an asset that does
 * not exist, then starts the screen, which loads that file. While the lookup runs a ProgressDialog
 * shows. It is followed by an AlertDialog with the track's sections, or by a toast when the lookup
 * fails. Rotation and cancellation are checked against that flow.
 */
package com.Alnonor.Williams.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The context menu's "Track info" on a stored playlist of a stream, an untitled asset and a missing asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private Host host;

    @Before
    public void open() {
        host = new Host();
    }

    @After
    public void close() {
        host.close();
    }

    private ActivityController<Audio519005> launch(String reply) throws Exception {
        // serve publishes the reply at /7.html, and swapping the path gives a stream URL whose
        // server root holds that page.
        String stream = host.serve("/7.html", "text/html", reply.getBytes()).replace("/7.html", "/stream");
        Context context = RuntimeEnvironment.getApplication();
        // The second array is shown as the title and the third as the description; the fourth
        // marks the first track as a stream and the other two as assets.
        Playlist p = new Playlist.PlaylistBuilder("Audio519005/playlist_958418_413647_519005", null).addTracks(
                new String[]{stream, "tone.wav", "missing.wav"}, new String[]{"Radio", "", "Gone"},
                new String[]{"Live", "Tone", ""}, new String[]{"stream", "asset", "asset"}).build();
        // The file is stamped now, so the screen loads it as fresh rather than expanding its own
        // tracks.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio519005_playlist.json", 0))) {
            new Playlist.Store(p).write(out);
        }
        return host.launch();
    }

    private static void select(ActivityController<Audio519005> c, int row) {
        // The item id is the row whose track the screen looks up.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        c.get().onContextItemSelected(item);
    }

    /** The track info dialog, asserted showing. */
    private static AlertDialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must no longer be the progress dialog, so this also checks that the
        // lookup has finished.
        assertFalse(d instanceof ProgressDialog);
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // Hidden views give null, so assertNull means the section is not shown.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws Exception {
        ActivityController<Audio519005> c = launch("<html><body>3,1,10,100,5,128,Song Title</body></html>");
        select(c, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.idle();
        assertFalse(progress.isShowing());
        AlertDialog d = shown();
        String nl = System.lineSeparator();
        // The stored title, a blank line, then the stream's song title.
        assertEquals("Radio" + nl + nl + "Song Title", text(d, R.id.title_text));
        // Each line comes from one field of the reply "3,1,10,100,5,128,Song Title": listeners 3
        // with 5 unique, a peak of 10, a maximum of 100 and 128 kbps.
        assertEquals(String.join(nl, "Stream is online", "Listeners: 3 (5 unique)", "Peak listeners: 10",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(d, R.id.shoutcast_text));
        assertEquals("Live", text(d, R.id.description_text));
        assertNull(text(d, R.id.artist_text));
    }

    @Test
    public void badReplyOpensPlainDialogAndIsNotAskedForAgainAfterRotation() throws Exception {
        ActivityController<Audio519005> c = launch("<html><body>offline</body></html>");
        select(c, 0);
        Host.idle();
        // "offline" does not parse, so the dialog opens without the Shoutcast section.
        assertEquals("Radio", text(shown(), R.id.title_text));
        assertNull(text(shown(), R.id.shoutcast_text));
        // Recreating the activity must bring the same dialog back, text included.
        c.recreate();
        host.run();
        AlertDialog d = shown();
        assertEquals("Radio", text(d, R.id.title_text));
        assertEquals("Live", text(d, R.id.description_text));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cleared so that the check below sees only what the second selection does.
        host.lastAccept = null;
        select(c, 0);
        Host.idle();
        assertNull(host.lastAccept);
        assertEquals("Radio", text(shown(), R.id.title_text));
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptySections() throws Exception {
        ActivityController<Audio519005> c = launch("");
        // Tagged before the selection; the empty year should hide both the year heading and its
        // text.
        host.tagAsset("tone.wav", "Ann Artist", "First Album", "");
        select(c, 1);
        Host.idle();
        AlertDialog d = shown();
        // The stored title is empty, so the screen shows its no-title string.
        assertEquals(c.get().getString(R.string.track_has_no_title), text(d, R.id.title_text));
        assertEquals("Ann Artist", text(d, R.id.artist_text));
        assertEquals("First Album", text(d, R.id.album_text));
        assertEquals(View.GONE, d.findViewById(R.id.year_heading).getVisibility());
        assertNull(text(d, R.id.year_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("Tone", text(d, R.id.description_text));
    }

    @Test
    public void failedLookupClosesProgressAndToasts() throws Exception {
        ActivityController<Audio519005> c = launch("");
        // missing.wav cannot be read, so the lookup fails.
        select(c, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.idle();
        assertFalse(progress.isShowing());
        // No dialog follows the progress dialog; the failure is reported only by the toast.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(c.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationDuringLookupBringsTheDialogBack() throws Exception {
        ActivityController<Audio519005> c = launch("");
        host.tagAsset("tone.wav", "Ann Artist", "First Album", "2001");
        select(c, 1);
        // Recreated while the lookup for row 1 is under way; the new activity must still show its
        // result.
        c.recreate();
        host.run();
        AlertDialog d = shown();
        assertEquals("Ann Artist", text(d, R.id.artist_text));
        assertEquals("2001", text(d, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        ActivityController<Audio519005> c = launch("<html><body>3,1,10,100,5,128,Song Title</body></html>");
        // Host runs lookups inside showDialog, ahead of any cancel; here they wait until released.
        List<Runnable> waiting = new ArrayList<>();
        // Held tasks run only when the test releases them, so the cancel comes before the lookup
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        select(c, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.idle();
        // Running the held lookup after the cancel must leave lastAccept unset and open no dialog
        // after the progress one.
        waiting.forEach(Runnable::run);
        Host.idle();
        assertNull(host.lastAccept);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
