package com.Alnonor.Williams.Songs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to read its state and start
 * it with the PLAY/PAUSE/STOP/PREVIOUS/NEXT intents; every change is told back through local
 * broadcasts, so a screen that was away catches up from the getters and then follows the
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Started, Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Alnonor.Williams.Songs.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    // The file name the screen registers its audio cache map under.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, so the playlist manager's static callbacks can reach it; set in
     * onCreate and cleared in onDestroy, both on the main thread where the callbacks are run.
     */
    private static AudioService instance;

    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    // Kept for when no playlist is held; a held playlist carries its own mode.
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    MediaPlayer player;
    private PlaybackState state = PlaybackState.Started;
    private AudioItem currentItem;
    /**
     * -1 means no track; play compares it to tell a repeated tap from a new track.
     */
    private int currentIndex = -1;
    // getDuration/getCurrentPosition are only valid once the player has prepared.
    private boolean prepared;
    // A PLAY that named a playlist not held yet waits here until the manager hands it over.
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before release, so a hand-over still queued on the main thread finds no service
        // rather than a released player.
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int current = (playlist != null) ? playlist.getCurrentIndex() : -1;
            // The screen sends the playlist's current index, which is -1 before any track was
            // chosen; the first track is meant then.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, current), 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A new id, or any id while no playlist is held, loads first; no id plays from the
            // held playlist, or does nothing if none is held.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while preparing is ignored, and onPrepared will still start the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A negative index from advance or previous leaves playback as it is.
                int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
                if (index >= 0) {
                    play(index);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index >= 0) {
                    play(index);
                }
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index of the held playlist. The same track while paused resumes, and
     * while preparing or playing is left alone, so a second tap does not restart it.
     */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // The playlist's current index follows the tap even when the track is not restarted.
        playlist.setCurrentIndex(index);
        if ((index == currentIndex) && AudioItem.sameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
                return;
            }
        }
        currentIndex = index;
        currentItem = item;
        // Cleared before reset, so getPosition, getDuration and seekTo leave the player alone
        // until onPrepared.
        prepared = false;
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.Title));
        try {
            // reset brings the player back to idle from any state, which setDataSource requires.
            player.reset();
            setDataSource(item);
            // Preparing is announced before prepareAsync, whose onPrepared moves on to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // IllegalArgument/IllegalState/Security exceptions of setDataSource are as fatal for
            // this track as an unreadable source.
            fail(item);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        String uri = item.Uri;
        if (item.isAsset()) {
            // Assets are looked up under the playlist's folder: folder "music" and Uri "a.mp3"
            // open "music/a.mp3".
            String folder = playlist.folder;
            String path = ((folder == null) || folder.isEmpty()) ? uri : folder + "/" + uri;
            // MediaPlayer keeps its own copy of the descriptor, so ours can be closed at once.
            try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            // A stream never plays from the cache; other tracks play the local copy when one
            // exists, else the URI.
            String cached = item.source.isLive() ? null : cachedPath(uri);
            player.setDataSource((cached != null) ? cached : uri);
        }
    }

    /** The downloaded copy of a remote file, or null when the audio cache has none on disk. */
    private static String cachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if ((map != null) && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            // The map may still call a track cached after its file is gone, so the file itself is
            // checked too.
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        // reset() is valid in every player state, unlike stop().
        player.reset();
        prepared = false;
        currentItem = null;
        currentIndex = -1;
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports the track; the screen shows the message in place of the title. */
    private void fail(AudioItem item) {
        stop();
        // The track's title fills the message's placeholder.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item.Title)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every call is broadcast, even when the state does not change.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void send(Intent intent) {
        // The screen's receivers filter on the DEFAULT category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.advance applies the repeat and shuffle modes; -1 means the list has ended.
        int index = (playlist != null) ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index >= 0) {
            // Forgetting the finished track makes repeat-one prepare it again instead of
            // treating it as the track already playing.
            currentIndex = -1;
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With no current track there is nothing to name, so it only stops.
        if (currentItem != null) {
            fail(currentItem);
        } else {
            stop();
        }
        // Handled: without this MediaPlayer would also call onCompletion.
        return true;
    }

    /**
     * Remembers the play and asks the playlist manager to load the playlist; onPlaylistLoaded or
     * onPlaylistExpanded completes it.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        if (loadIntent != null) {
            try {
                // A cancelled intent drops the waiting play; with no load intent the play still
                // waits for a hand-over of that id.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    public static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    /**
     * The manager calls from its worker thread, so the hand-over is posted to the main thread,
     * where the service runs; with no service running it does nothing.
     */
    private static void handOver(final Playlist p) {
        if (p == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending(p);
                }
            }
        });
    }

    private void playPending(Playlist p) {
        // Only the awaited id with the awaited index in range is taken; any other hand-over leaves
        // the held playlist as it is.
        if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(p.id) || !p.isValidIndex(pendingIndex)) {
            return;
        }
        pendingPlaylistId = null;
        playlist = p;
        play(pendingIndex);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // With autoPlay, startIndex plays as soon as a playlist is set; without it, the screen has
        // to send PLAY.
        if (autoPlay && (p != null)) {
            play(startIndex);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return (currentItem != null) ? currentItem.Title : getString(R.string.no_track);
    }

    /** -1 when no track is chosen; 0 while the track is still preparing. */
    public int getPosition() {
        if (currentItem == null) {
            return -1;
        }
        // While preparing, the player has no valid position to read.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 until the player has prepared.
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // A seek before preparation is dropped, not queued, and nothing is broadcast.
        if (prepared) {
            player.seekTo(ms);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while idle: the service runs but has played nothing yet. */
    public boolean isStarted() {
        return state == PlaybackState.Started;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.source.isLive()
                && ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing));
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // A playlist set later keeps its own mode; this value only answers getRepeatMode while no
        // playlist is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held there is no shuffle, so SEQUENTIAL is reported.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
