/*
 * Tests AudioService's playback rules by sending it intents through onStartCommand and idling the
 * main looper so every posted step runs. Robolectric's ShadowMediaPlayer replaces the decoder:
 * each source reports one minute of audio, chosen sources can be made to throw, and completion is
 * fired by hand. State and error broadcasts are recorded so a test can check the last ones sent.
 */
package com.Alnonor.Williams.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service's playback rules, driven through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";
    private ServiceController<AudioService> controller;
    private AudioService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Every source decodes as one minute of audio, as a device's decoder would report it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // create runs only onCreate; the tests deliver every command themselves through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        broadcasts = Host.record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        // destroy takes the service through onDestroy after each test.
        controller.destroy();
    }

    /**
     * Builds a playlist of tracks of type file with empty descriptions, titled T0, T1 and so on in
     * order. For example, playlist("p", A, B) titles A as T0 and B as T1.
     */
    private static Playlist playlist(String id, String... files) {
        int n = files.length;
        String[] titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, titles, descriptions, types).build();
    }

    private static Intent play(int index) {
        return new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    /**
     * Idling after each intent lets whatever the service posted to the main looper run before the
     * test asserts.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the player's completion listener as though the track had reached its end, then lets
     * the posted work run.
     */
    private void completeTrack() {
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unplayableSourceReportsItsErrorAndStops() {
        // Setting A as the data source throws, so playing track 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("bad"));
        service.setPlaylist(playlist("p", A));
        send(play(0));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The last broadcast is the error and the one before it is the Stopped state, so the state
        // change must be sent before the error.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals(service.getString(R.string.unable_to_play_track, "T0"),
                error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 2).getStringExtra(AudioService.EXTRA_STATE));
    }

    @Test
    public void endOfLastTrackStopsWithRepeatOffAndWrapsWithRepeatAll() {
        Playlist playlist = playlist("p", A, B);
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 1 is the last of two, so its completion reaches the end of the list.
        send(play(1));
        assertTrue(service.isPlaying());
        completeTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(play(1));
        // With ALL_TRACKS the same completion wraps to index 0 and keeps playing, now titled T0.
        completeTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("T0", service.getTrackTitle());
    }

    @Test
    public void playOfUnknownPlaylistLoadsItThenPlays() {
        // The load intent travels with the play as an immutable PendingIntent; the service sends
        // it because it does not hold a playlist with id "stored".
        Intent load = Audio519005_PlaylistManager.createLoadIntent(service, "Audio519005_playlist.json");
        PendingIntent loadIntent = PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE);
        send(play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "stored")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, loadIntent));
        // The next started service is that load request, and no track is set until the playlist
        // arrives.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        assertFalse(service.hasTrack());

        Playlist stored = playlist("stored", A, B);
        // onPlaylistLoaded is static. Delivering the playlist makes the service adopt that same
        // object, apply the requested index 1 and start playing.
        AudioService.onPlaylistLoaded(stored);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(stored, service.getPlaylist());
        assertEquals(1, stored.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAPlaylistBeingExpandedPlaysTheExpandedTracks() {
        // The manager's current playlist already has id "stored", so the play intent names it
        // without a load intent.
        Audio519005_PlaylistManager.setCurrentPlaylist(playlist("stored", A, B));
        send(play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "stored"));
        Audio519005_PlaylistManager manager = Robolectric.buildService(Audio519005_PlaylistManager.class).create().get();
        // The EXPAND action rebuilds the manager's playlist from the app's track resource arrays.
        // The service must then play that expanded playlist, whose first title comes from those
        // resources.
        manager.onHandleIntent(new Intent(Audio519005_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(Audio519005_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio519005_track_files)
                .putExtra(Audio519005_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio519005_track_titles)
                .putExtra(Audio519005_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio519005_track_descriptions)
                .putExtra(Audio519005_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio519005_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Audio519005_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Example", service.getTrackTitle());
    }
}
