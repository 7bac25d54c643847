/*
 * Tests the cache entries of the track context menu on the launched screen. Setup serves two
 * 150000-byte audio files through Host, stores a playlist naming them in Audio519005_playlist.json
 * and launches the screen. Each test picks a menu entry by its group id and row with select, then
 * calls host.run before checking the cache service's item state, the stored file and the data
 * source the player was given. The menu's cache entries are the groups above 10.
 */
package com.Alnonor.Williams.Songs;

import static com.Alnonor.Williams.Songs.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

/** The cache jobs of the track context menu, on a remote file track served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    /**
     * The cached file is compared with this array byte for byte.
     */
    private static final byte[] SONG = new byte[150000];
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<Audio519005> controller;
    private Audio519005 screen;
    private String uri, other;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerMap("audio_cache.dat", null); // maps are static: none from other tests
        host = new Host();
        uri = host.serve("/song.mp3", "audio/mpeg", SONG);
        other = host.serve("/other.mp3", "audio/mpeg", SONG);
        Playlist p = new Playlist.PlaylistBuilder("Audio519005/playlist_958418_413647_519005", null).addTracks(
                new String[]{uri, other}, new String[]{"Song", "Other"}, null, new String[]{"file", "file"}).build();
        // The playlist is stored before the launch, so the launched screen can show its two
        // tracks.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio519005_playlist.json", 0))) {
            new Playlist.Store(p).write(out);
        }
        controller = host.launch();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The item's id is the row and its group picks the job; the screen must report the selection
     * as handled.
     */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** The context menu the screen offers for the first row. */
    private ContextMenuBuilder menu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onItemContextMenu(menu, 0);
        return menu;
    }

    /**
     * Lists the groups above 10 in the first row's menu, in menu order; for a track not yet cached
     * this is [11, 12].
     */
    private List<Integer> offered() {
        ContextMenuBuilder menu = menu();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() > 10)
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * Returns the data source the audio service's player was last given.
     */
    private Object playing() {
        return shadowOf(audio().player).getDataSource();
    }

    /**
     * Runs group 12 on row 0, lets the started work run through host.run, and returns the cached
     * file's path once the item is DOWNLOADED.
     */
    private String downloaded() {
        select(12, 0);
        host.run();
        assertEquals(DOWNLOADED, cache().getItem(uri).state);
        return cache().getFilePath(uri);
    }

    @Test
    public void downloadStoresTheFileAndPlaysItInsteadOfTheNetwork() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        IntentFilter events = new IntentFilter("com.Alnonor.Williams.Songs.FileDownloader.broadcast.PROGRESS");
        events.addAction("com.Alnonor.Williams.Songs.FileDownloader.broadcast.DOWNLOADING");
        events.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivered after the cache service's receiver: the notification the manager holds at a
        // PROGRESS is the one it posted, as the started download's one is dropped before.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("DOWNLOADING"))
                    manager.cancel(R.id.audio_download_notification);
                else
                    shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, events);
        String path = downloaded();
        // The download notification is gone once the download has finished.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertEquals("audio/*", host.lastAccept);
        // The file lies directly in the cache map's directory.
        assertEquals(new File(cache().cacheMap.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The last progress reported equals the full 150000 bytes.
        assertEquals(SONG.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Group 14 plays the track, and the player must be given the cached path instead of the
        // network URI.
        select(14, 0);
        host.run();
        assertTrue(audio().isPlaying());
        assertEquals(DataSource.toDataSource(path), playing());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        // Group 11 downloads the track and plays it in one step, so the player must get the cached
        // file.
        select(11, 0);
        host.run();
        assertTrue(audio().isPlaying() && (audio().getPlaylist().getCurrentIndex() == 0));
        assertEquals(DataSource.toDataSource(cache().getFilePath(uri)), playing());
    }

    @Test
    public void cancelBeforeTheDownloadRunsLeavesNoFile() {
        select(12, 0);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader's worker would fetch at once: it waits until the cancel is in.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().contains("FileDownloader"))
                shadowOf(looper).pause();
        // The start request is delivered by hand, while the paused worker cannot fetch until the
        // cancel (group 13) has been handled.
        downloader.onStartCommand(request, 0, 1);
        select(13, 0);
        host.run();
        assertEquals(CANCELLED, cache().getItem(uri).state);
        assertFalse(new File(cache().getFilePath(uri)).exists());
        assertEquals(0, new File(cache().cacheMap.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() {
        String path = downloaded();
        // Group 19 deletes the file and returns the item to READY, no longer cached.
        select(19, 0);
        host.run();
        assertFalse(new File(path).exists());
        assertEquals(READY, cache().getItem(uri).state);
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void restartSeeksTheCurrentTrackAndClearsSavedPositions() {
        // Clicking row 0 starts the first track; the seek and the two saved positions give the
        // restart something to clear.
        screen.onItemClick(0);
        host.run();
        audio().seekTo(5000);
        cache().setPlaybackPosition(uri, 5000);
        cache().setPlaybackPosition(other, 7000);
        assertTrue(audio().isPlaying());
        ContextMenuBuilder menu = menu();
        // The menu's own group-18 item is chosen first, then select picks row 1 of group 18.
        // Afterwards the player's position and both saved positions must be 0.
        assertTrue(screen.onContextItemSelected(menu.getItem(menu.findGroupIndex(18))));
        select(18, 1);
        Host.idle();
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache().getItem(uri).playbackPosition);
        assertEquals(0, cache().getItem(other).playbackPosition);
    }

    @Test
    public void menuOffersTheEntriesOfTheCacheState() {
        // The offered groups follow the cache state: 11 and 12 before a download, only 13 while it
        // is queued, 14, 18 and 19 once the file is cached, and 16, 17 and 18 while the cached
        // file plays.
        assertEquals(Arrays.asList(11, 12), offered());
        select(12, 0);
        assertEquals(Arrays.asList(13), offered());
        host.run();
        assertEquals(Arrays.asList(14, 18, 19), offered());
        select(14, 0);
        host.run();
        assertEquals(Arrays.asList(16, 17, 18), offered());
    }

    @Test
    public void cacheIsLoadedByFileNameAfterARestart() {
        downloaded();
        controller.pause().stop().destroy();
        cache().onDestroy();
        host.run().close();
        AudioCacheService.registerMap("audio_cache.dat", null); // a new process holds no maps
        host = new Host();
        screen = host.launch().get();
        // The new cache service must read the entry back from audio_cache.dat, so the menu offers
        // the cached entries again.
        assertEquals(DOWNLOADED, cache().getItem(uri).state);
        assertEquals(Arrays.asList(14, 18, 19), offered());
    }
}
