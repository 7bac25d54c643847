/*
 * Drives the launched screen through its own views and menu items, then checks the outcome both on
 * the screen and in the one AudioService instance that Host hands every started intent to. Each
 * acting helper ends with host.run, so intents the screen starts reach the service and the main
 * looper idles until nothing more is started. Timed behaviour is checked by advancing the paused
 * main looper with idleFor. Host's media info gives every source a 30000 ms duration, and the time
 * and seek bar checks rest on it.
 */
package com.Alnonor.Williams.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback as the screen shows it, through Audio519005's own handlers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    private Host host;
    private Audio519005 screen;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        screen = host.launch().get();
        // This is the instance Host created while registering binds, so launch's bind and the
        // intents run by host.run all reach it.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private View row(int i) {
        return ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void tapRow(int i) {
        row(i).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String title(int i) {
        return screen.getResources().getStringArray(R.array.Audio519005_track_titles)[i];
    }

    private String pref(String key) {
        // Reads the screen's private preferences file under that fixed name; a key never written
        // gives null.
        return screen.getSharedPreferences("com.Alnonor.Williams.Songs.AudioActivity", 0).getString(key, null);
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs every message due by then, such as
        // the screen's time updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapOnRowPlaysItsTrack() {
        tapRow(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(title(1), service.getTrackTitle());
        assertEquals(title(1), text(R.id.track_title));
        // 30000 ms shows as 0:30, and the seek bar's max is the duration in milliseconds.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(Host.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        idleFor(3500);
        // 3500 ms played shows as 0:03: part seconds are dropped, not rounded.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void playPauseBlinksResumeAndMenuStop() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(title(0), text(R.id.track_title));
        idleFor(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        // While paused, the current time blinks every 500 ms: hidden at 500, shown at 1000, hidden
        // again at 1500.
        idleFor(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        idleFor(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));

        // play resumes where the track was paused, and the time stops blinking
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The 2000 ms played before the pause shows again as 0:02, so play resumed rather than
        // restarted.
        assertEquals("0:02", text(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.pause));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stopping clears the title to an empty string, not to the no-track text shown at launch.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnlyForThisPlaylist() {
        tapRow(0);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(title(1), text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        // prev from the second row returns the service itself to the first track, not only the
        // screen.
        assertEquals(title(0), service.getTrackTitle());
        assertTrue(row(0).isActivated());

        // another screen's playlist in the service: only the marked row moves
        Playlist other = new Playlist.PlaylistBuilder("other", null).addTracks(new String[] {"http://127.0.0.1/o.mp3"},
                new String[] {"O"}, new String[] {""}, new String[] {"file"}).build();
        // setPlaylist swaps the service's list directly, as another screen would; next then moves
        // only this screen's marked row and leaves the service's list and track as they were.
        service.setPlaylist(other);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertSame(other, service.getPlaylist());
        assertEquals(title(0), service.getTrackTitle());

        // before its playlist manager answers, a screen has no playlist
        Audio519005 early = Robolectric.buildActivity(Audio519005.class).setup().get();
        early.findViewById(R.id.prev).performClick();
        assertEquals(early.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true is what a drag delivers; 12000 ms seeks the
        // service there and shows 0:12.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.run();
        assertEquals(12000, service.getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonTogglesWithToastAndTint() {
        ImageView icon = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = icon.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, icon.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on builds a shuffle order at once, one entry per track of the
        // three-track list, and the mode is saved in preferences by its enum name.
        assertEquals(3, service.getPlaylist().shuffleOrder.size());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, icon.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void repeatButtonCyclesOffCurrentAll() {
        ImageView icon = screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = icon.getColorFilter();
        // Each press moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; the arrays hold
        // the toast, icon and mode expected after press i.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // The icon has its off tint again only after the third press, when repeat is OFF.
            assertEquals(i == 2, off.equals(icon.getColorFilter()));
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
        }
    }

    @Test
    public void optionsMenuSetsModesShowsThemCheckedAndFindsNoCurrentTrack() {
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        Menu options = shadowOf(screen).getOptionsMenu();
        // The menu is not reopened, so onPrepareOptionsMenu is called by hand to refresh its
        // checked items.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());

        menu(R.id.goto_current_track);
        // Nothing has been played in this test, so there is no current track to go to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsItsErrorAsTheTitle() {
        String uri = screen.getResources().getStringArray(R.array.Audio519005_track_files)[1];
        // Makes the shadow player fail with IOException on this row's file; the screen then shows
        // the failure in place of the title and keeps play visible.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException());
        tapRow(1);
        assertEquals(screen.getString(R.string.unable_to_play_track, title(1)), text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }
}
