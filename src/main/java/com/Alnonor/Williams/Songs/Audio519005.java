/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView and sends play,
 * pause, stop, next and previous requests to a bound AudioService by starting it with action
 * intents. AudioServiceReceiver reflects the service's state back through local broadcasts. The
 * playlist is either built from resource arrays in onCreate or comes from a playlist manager
 * service that loads, expands and saves a JSON file and reports back through
 * PlaylistManagerReceiver. A second bound service, AudioCacheService, holds download state, and
 * once it connects CacheSyncTask checks its entries against the files on storage. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so the service fields
 * are only live between those two calls.
 */
package com.Alnonor.Williams.Songs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio519005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // context menu groups
    private static final int GROUP_RINGTONE = 1, GROUP_NOTIFICATION = 2, GROUP_ALARM = 3, GROUP_SHARE = 4;
    /**
     * Beside these named groups, onItemContextMenu and onContextItemSelected use the literal
     * groups 11 to 19 for cache actions. In every context menu item the group selects the action
     * and the item id is the list row it was created for.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Ids of the two managed dialogs. DIALOG_GETTING_TRACK_INFO is a spinner shown while a
     * metadata lookup runs, and DIALOG_TRACK_INFO replaces it once the lookup ends.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean firstLaunch = true;
    /**
     * Static, so shouldShowAds computes its answer once per process and every instance of this
     * activity reuses it.
     */
    private static AndromoActivity.CachedFlag adsEnabledFlag = new AndromoActivity.CachedFlag();
    /**
     * Index of this class in the activity classes array, found in onCreate. It stays -1 until
     * found and selects the activity label used as the fallback share text.
     */
    int activityIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private int backgroundColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Menu group (1 to 3) and list row of a sound assignment that is waiting for a permission. -1
     * in both means nothing is pending. They carry the request across the system write-settings
     * screen and the storage permission prompt.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the player type read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913,
            accentColor = -536870913;
    /**
     * serviceBound is true while the audio service is connected. serviceBinding is true from the
     * bindService request until onStop, so onStart does not bind a second time while a connection
     * is still on its way.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true
            , shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private String statusText;
    /**
     * Decides which way the next blink tick turns the current time view, and is flipped on each
     * tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the service are ready, read from the launching
     * intent's AutoPlayTrack extra. -1 means none, and it is set back to -1 after use so a
     * reconnect does not replay it.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioService. On connect it keeps the service instance from the binder,
     * redraws the controls and reconciles the two playlists before any requested auto play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds a reference to the service. This is the only place audioService
            // gets a non-null value, and onDestroy clears it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track from this playlist shows a blinking current time, the same as when a
            // Paused state broadcast arrives.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no tracks, it is handed this activity's playlist with
                    // auto play turned off, so nothing starts playing here.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // If the service already holds a matching playlist, the activity adopts
                        // the service's object and points the adapter at it. Both then share one
                        // current index and playback state. A different playlist in the service is
                        // left alone.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the launching intent takes precedence over
                    // autoPlayPending, which plays from row 0. Each flag is cleared once used.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // global options, so set the shuffle and repeat icons
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes "audio_cache.dat" the service's current
     * cache file, hands this activity's own cache file over for merging if one exists, and starts
     * a fresh CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            // onStart also sets this flag from the bindService return value. Setting it here
            // restores it after an onServiceDisconnected.
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // A map already loaded under another named file is registered and saved under that
                // name before the service switches files, so its entries are kept. A map with no
                // filename switches directly, passing true as the second argument.
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    // setCurrentFile() will load the existing cache
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }
            // The activity's own cache file goes to AudioCacheLoader with MERGE_AND_DELETE only
            // when the service does not report it missing and it is not the file now in use.
            String filename = "Audio519005_cache.dat";
            if ((filename.length() > 0) && !AudioCacheService.isNotFound(cacheService, filename)
                    && !filename.equals(cacheService.currentFilename)) {
                // we're not using this cache, so merge it and delete it
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
                intent.putExtra("com.Alnonor.Williams.Songs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // the cache entries are checked against the files once the service is there
            if (cacheSyncTask != null) {
                // A sync task left from an earlier connection is cancelled, so only one task walks
                // the playlist. The new task reads the playlist and both services through its
                // activity field.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio519005.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Unlike the audio connection, this connection also drops playlistLoadTask when it is
            // lost.
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Polls the service once a second to move the seek bar and the current time. It re-posts
     * itself only while isPlaying() is true, so it stops after a pause or stop, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    private TextView titleView;
    /**
     * The trackInfo fields hold the track info dialog's text and scroll offset.
     * onSaveInstanceState writes them and onCreate restores them, so the dialog can be refilled
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast
            , trackInfoDescription;
    /**
     * Track whose info is being looked up while the spinner dialog shows; non-null means a lookup
     * is pending. It is saved as a Parcelable so onPrepareDialog can restart the lookup after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, kept so that cancelling the spinner, and onDestroy, can cancel
     * it.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose lookup failed in a way that asking again would not change.
     * isNewHtml compares against it to skip that stream.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is stored by the playlist manager rather than built only from
     * resources. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshAnimating means a spinner was asked for before the refresh menu item existed, and
     * onCreateOptionsMenu starts it later. refreshNeeded keeps the refresh item in the options
     * menu.
     */
    private boolean refreshAnimating, refreshNeeded;
    boolean trackInfoShowing;
    /**
     * The activity's playlist. It can be replaced by the service's instance on connect, or by the
     * manager's when a load or expand finishes.
     */
    private Playlist playlist;
    private CacheController playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Toggles the current time view between visible and invisible on each tick, which makes the
     * paused blink. startBlink and stopTitleBlink drive it through the timer's handler, tick and
     * isRunning fields.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
    }

    /**
     * Builds the context menu for one list row. Track info is added only for a real item. The
     * ringtone entry also needs a phone radio, as reported by hasTelephony. The sound and share
     * entries each follow their enabled flag.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.Title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 act through the cache service, so they are offered only while it is
            // bound. Pause, stop and restart of the track the audio service holds follow its
            // state; the others follow the item's cache state.
            if ((item != null) && item.isCacheable() && !item.source.isLive() && cacheServiceBound
                    && (audioCacheService != null)) {
                // current means the service holds this same playlist and this row is its current
                // index. Example: if the service is playing row 2, long-pressing row 2 offers
                // Pause (16), Stop (17) and Restart (18). A cached row 3 offers Play, Restart and
                // Delete, and an uncached row 3 offers Download and play, and Download.
                boolean current = (audioService != null) && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (audioCacheService.isDownloading(item.Uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(audioService.isPlaying() ? 16 : 15, position, 0, audioService.isPlaying()
                            ? R.string.audio_context_menu_pause : R.string.audio_context_menu_resume);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                } else if (audioCacheService.isCached(item.Uri)) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The same array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio519005_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Computed on the first call and then reused through the static flag. The first operand of
        // the or is false, so the stored value is true exactly when AdNetwork.get returns a
        // network.
        AndromoActivity.CachedFlag flag = Audio519005.adsEnabledFlag;
        if (!flag.computed) {
            flag.value = !"none".equals("none") || AdNetwork.get(this) != null;
            flag.computed = true;
        }
        return flag.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses to open the system write-settings
        // screen. If access was granted, the pending assignment resumes with its saved group and
        // row; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds share text for one track. A title plus any of artist, album and year gives "Title
     * (artist, album, year)" with empty parts left out: title "Song", artist "Ann", year "1999"
     * and no album give "Song (Ann, 1999)". If the item shows its URI, a space and the URI are
     * appended. With no title the URI is used alone, and a null item gives "". The result always
     * passes through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            if ((item.Title != null) && (item.Title.length() > 0)) {
                String title = item.Title;
                String artist = item.Artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String album = item.Album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String year = item.Year;
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // first add the mandatory title
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.showsUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.Uri;
                }
            } else if ((item.Uri != null) && (item.Uri.length() > 0)) {
                result = item.Uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing a maximum age in
     * milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.action.LOAD"
                , null, this, Audio519005_PlaylistManager.class);
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.FILENAME", "Audio519005_playlist.json");
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * -1 for either color keeps the current value. For the primary color, applyToolbarColors then
     * reads it from the toolbar theme instead.
     */
    @Override
    protected final void applyThemeColors(int proposedBackground, int proposedPrimary) {
        if (proposedBackground != -1) {
            backgroundColor = proposedBackground;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyToolbarColors(proposedPrimary);
    }

    /**
     * Fills in the track info fields from the item and the stream metadata, then shows the track info dialog.
     *
     * @param item - track whose info is shown
     * @param metadata - metadata information
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        // Lookup callbacks call this, so the pending state is cleared first, which stops a later
        // recreation from restarting the lookup. The dialog work is posted to the handler created
        // with the activity, so it runs on that thread whatever thread the callback used.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";
                    // With no metadata, or the empty marker, only the item's title is shown and
                    // there is no stream description. Otherwise the stream name sits two line
                    // breaks under the title, and the description lists online status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.Title;
                        description = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getName().length() > 0) {
                            trackInfoTitle = item.Title + newline + newline + metadata.getName();
                        } else {
                            trackInfoTitle = item.Title;
                        }
                        description = getString(metadata.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        description += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked for a stream, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.Description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.Uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands the playlist to the service and starts it at the
     * playlist's current row, or row 0 with no playlist. Pause and stop only send actions to the
     * service. Prev and next go through the service only while it plays this playlist; otherwise
     * they move this playlist's current row and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Alnonor.Williams.Songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Alnonor.Williams.Songs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other stored mode
                // becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        // NOT REPEATING -> REPEATING CURRENT ITEM
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // REPEATING CURRENT ITEM -> REPEATING ALL ITEMS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // REPEATING ALL ITEMS -> NOT REPEATING
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out the action chosen from the menu built by onItemContextMenu. The group picks the
     * action and the item id is the row. Each handled group returns true even when nothing could
     * be done, while an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            // Only the spinner is shown here. Its onPrepareDialog starts the lookup for
            // pendingItem.
            if (playlist != null) {
                AudioItem selected = playlist.itemAt(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case GROUP_RINGTONE:
                // Ringtone, notification and alarm share one path. With system write-settings
                // access, setSoundWithPermission goes on to the storage permission check. Without
                // it, requestWriteSettings asks first and onActivityResult resumes.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GROUP_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(GROUP_RINGTONE, itemId);
                    }
                }
                return true;
            case GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GROUP_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(GROUP_NOTIFICATION, itemId);
                    }
                }
                return true;
            case GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GROUP_ALARM, itemId);
                    } else {
                        requestWriteSettings(GROUP_ALARM, itemId);
                    }
                }
                return true;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.itemAt(itemId);
                        if (selected != null) {
                            String label = buildTrackLabel(selected);
                            // An empty label falls back to the listening_to text with this
                            // activity's label.
                            String message = label.length() == 0
                                    ? getString(R.string.listening_to, ResourceLabels.getActivityLabel(this, activityIndex))
                                    : label;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if ((selected != null) && selected.isCacheable() && !selected.source.isLive()) {
                        // Group 11 builds a PendingIntent that the cache service fires when the
                        // download ends. The play intent carries the row, playlist id, manager
                        // prefix and title, plus a second PendingIntent that loads this playlist's
                        // file. Each PendingIntent gets its own code from RequestCodes.next(), so
                        // it is not matched to an earlier one with the same action.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = selected.Title;
                        Intent playIntent = new Intent("com.Alnonor.Williams.Songs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Alnonor.Williams.Songs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Alnonor.Williams.Songs.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.Alnonor.Williams.Songs.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.Alnonor.Williams.Songs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio519005_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.Alnonor.Williams.Songs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio519005_PlaylistManager.createLoadIntent(this,
                                "Audio519005_playlist.json");
                        playIntent.putExtra("com.Alnonor.Williams.Songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is asked of it directly.
                        // Otherwise a DOWNLOAD action starts the service with the same autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.Uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.Alnonor.Williams.Songs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", selected.Uri);
                            downloadIntent.putExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 12:
                // download the track
                if (playlist != null) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if ((selected != null) && selected.isCacheable() && !selected.source.isLive()) {
                        // Group 12 downloads without playing: directly when the service is bound,
                        // or through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.Uri);
                            return true;
                        }
                        Intent intent = new Intent("com.Alnonor.Williams.Songs.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", selected.Uri);
                        intent.putExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case 13:
                // cancel a queued or running download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if (selected != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = selected.Uri;
                        // Only a QUEUED or DOWNLOADING entry is cancelled. The cancel goes to
                        // FileDownloader with the URI, the time of the request and the cache file
                        // name.
                        if ((service.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.CacheState state = service.cacheMap.getState(uri);
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent intent = new Intent("com.Alnonor.Williams.Songs.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", uri);
                                intent.putExtra("com.Alnonor.Williams.Songs.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.Alnonor.Williams.Songs.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 14:
            // Play (14) and resume (15) both go through playTrack, which makes the row current and
            // sends a play action for it.
            case 15:
                playTrack(itemId);
                return true;
            case 16:
                // Pause and stop act only on the row the service is on within this same playlist,
                // and auto play is turned off first.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // restart the track from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem selected = playlist.itemAt(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.Uri);
                            return true;
                        }
                        Intent intent = new Intent("com.Alnonor.Williams.Songs.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", selected.Uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in this order: toolbar, the control bar inflated from its ViewStub, click
     * listeners, the list, activityIndex, restored dialog and menu state, and finally the
     * playlist. The restored values must come before the playlist step, because a showing or
     * pending track info dialog changes the maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio519005_activity_title);
        }
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Example: with package name "p" and an array entry "Audio519005", the name
        // "p.Audio519005" matches this class and that entry's index is kept.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String classNamePrefix = this.getPackageName() + ".";
            int count = classNames.length;
            for (int index = 0; index < count; ++index) {
                if (currentClassName.equals(classNamePrefix + classNames[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }
        boolean recreateTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // recreate the track info if it was being loaded
                recreateTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the manager is not already loading, a stored playlist is loaded with the refresh item
        // kept. With no stored file, the playlist is built from four parallel resource arrays and
        // shown at once. While a load is running, only the menu flags are set and the spinner
        // restarts if the manager is expanding. The result arrives by broadcast.
        if (!Audio519005_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isStored(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours in milliseconds
                // With the track info dialog showing, or about to be rebuilt, a maximum age of 0
                // is passed instead of one day.
                if (trackInfoShowing || recreateTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio519005/playlist_958418_413647_519005";
                builder.kind = Playlist.PlaylistBuilder.Kind.RESOURCES;
                Resources res = getResources();
                // parallel arrays describing the tracks
                String[] fileNames = res.getStringArray(R.array.Audio519005_track_files);
                String[] titles = res.getStringArray(R.array.Audio519005_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio519005_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio519005_track_types);
                builder.setResources(fileNames, titles, descriptions, trackTypes);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.managerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isStored(this);
                playlistExpandable = refreshNeeded;
            }
            if (Audio519005_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this screen is shown, the volume keys adjust the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes the toolbar theme supply the primary color.
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once. Android then calls onPrepareDialog every time it is shown,
     * and that is where the content is filled in and the lookup starts. Cancelling the spinner
     * stops a running lookup and forgets its item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views. Both OK and cancel clear trackInfoShowing, so a later recreation
                // does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * When shareActionVisible is set, the share item is shown as an always-visible action. The
     * refresh item is kept only when refreshNeeded. refreshItem then holds it so the spinner can
     * be put into it, and a spinner asked for earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                // the animation was requested before the menu item existed
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running metadata lookup and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle on and off apply the mode but leave consumed false, so the
     * superclass also sees them. The method returns true unless the superclass declines an item
     * this code did not consume.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        Intent intent;
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                message = "";
                // Share text prefers the service's track: its title unless that is the no-track
                // placeholder, plus the URI when the item shows it. Without a service track,
                // buildTrackLabel labels the playlist's current row. An empty message falls back
                // to the activity label.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.Uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = buildTrackLabel(playlist.currentItem());
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceLabels.getActivityLabel(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                consumed = true;
                break;
            default:
                break;
        }
        if (!consumed) {
            // let the parent class version have a crack at the menu option
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the shuffle mode on the activity's playlist, the service's playlist and in preferences,
     * then updates the icon. A null or empty message shows no toast, which is how the options menu
     * calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Global setting, shared both here and in the service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null) {
                    // The service's playlist copies the activity's shuffle order when it has no
                    // items or the same number of items, so both play in one order. With 10 items
                    // each the order is shared; with 10 against 12, the service shuffles on its
                    // own.
                    if (playlist.shuffleOrder != null) {
                        if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                                || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            // reuse the activity's shuffle order so both stay in step
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffled = true;
                        }
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sequential resets the image and draws it in the accent color. Shuffle keeps the current
     * image and switches to the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service gets the mode through setRepeatMode
     * and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK uses the repeat-one icon. OFF is drawn
     * in the accent color and the other two in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each time the activity leaves the foreground, the list's scroll position and current track
     * are saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, artist, album, year,
     * stream and description each show their heading, divider and text only when the value is
     * non-empty, and the scroll offset is restored. For the spinner, it starts the lookup for
     * pendingItem, or closes the spinner when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView textView;
                View heading;
                View line;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = "";
                    // An empty title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted, so the scroll runs after the view has taken the new text.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A live stream has its remote metadata queried unless its URI failed before.
                // Assets have their tags read from an asset file descriptor. Any other item is
                // read from its URI by LocalMetadataTask.
                if (item.source.isLive()) {
                    if (isNewHtml(item.Uri)) {
                        RemoteMetadataTask.Callback callback = new RemoteMetadataTask.Callback() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                // The item is the one this lookup was started for, so a late reply
                                // is matched to its own item.
                                showTrackInfoDialog(item, metadata);
                            }

                            @Override
                            public void onError(String html, int statusCode) {
                                // A reply not in 7.html form (-1) or no connection (-3) will not get
                                // better on asking again, so the stream's URI is remembered and
                                // isNewHtml skips it; an HTTP error status (-2) is asked again.
                                switch (statusCode) {
                                    case RemoteMetadataTask.MALFORMED:
                                    case RemoteMetadataTask.NO_CONNECTION:
                                        lastBadHtml = item.Uri;
                                }
                                // The dialog still opens, from the item alone.
                                showTrackInfoDialog(item, StreamMetadata.empty());
                            }
                        };
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.Uri});
                    } else {
                        // A stream whose lookup failed before opens the dialog at once, from the
                        // item alone.
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        /**
                         * Fills the track info fields from the lookup result and opens the track
                         * info dialog. A null result still opens the dialog, with empty artist,
                         * album and year.
                         */
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            metadataTask = null;
                            trackInfoTitle = item.Title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.Description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            // The lookup is finished, so a rotation from here on shows the dialog
                            // instead of starting the lookup again.
                            pendingItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String uri = item.Uri;
                            // A lookup restarted after a rotation runs before the playlist is
                            // loaded again, so the folder then comes from the manager's playlist.
                            Playlist current = (playlist != null) ? playlist : Audio519005_PlaylistManager.getCurrentPlaylist();
                            String folder = (current != null) ? current.folder : null;
                            // Example: folder "music" and URI "song.mp3" open the asset
                            // "music/song.mp3". With no folder, the URI itself is the asset path.
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted, since a dialog cannot be removed while it is
                                        // being prepared; the toast stands in for the dialog.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio519005.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.Uri});
                    }
                }
            } else {
                // With no pending item, as after a cancel, the spinner removes itself. This is
                // posted because the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Before the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem grouping;
        SubMenu subMenu;
        grouping = menu.findItem(R.id.shuffle_mode);
        if (grouping != null) {
            subMenu = grouping.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        grouping = menu.findItem(R.id.repeat_mode);
        if (grouping != null) {
            subMenu = grouping.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group that setSoundWithPermission passed, so a grant assigns
     * the pending track as that sound type. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // whether or not the permission was granted, clear the pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stored playlist refreshes the ads and follows the manager's last status. An
     * expanded playlist is expanded again, and a saved one is reloaded with the one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio519005_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours in milliseconds
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The dialog's scroll offset is taken from the live
     * view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services and registers three local receivers. Each
     * receiver is created only when its field is null, and onStop unregisters and clears it, so
     * each start and stop pair registers it once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Alnonor.Williams.Songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Alnonor.Williams.Songs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and
            // audioServiceConnection completes the setup once connected.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; the flag is set by the request, so onStop also
        // releases a binding whose connection has not come yet.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.Alnonor.Williams.Songs.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Alnonor.Williams.Songs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Alnonor.Williams.Songs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Alnonor.Williams.Songs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Draws the controls from whatever service state is known now. onServiceConnected draws
        // them again once the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves a stored playlist unless the manager is already saving, cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio519005_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // An active binding, or one whose connection has not come yet, is unbound; calling
        // unbindService without a binding would throw.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping titleView makes the next refreshPlaybackUi write the service's title again,
        // since it does so whenever titleView is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Second step of a sound assignment, after write-settings access. Without the storage write
     * permission it either shows an explanation and then asks, or asks at once. The menu group is
     * the request code, so onRequestPermissionsResult can resume. With permission it assigns now
     * and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio519005.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // don't allow the pending operation to proceed
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            case GROUP_RINGTONE:
                assignAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION:
                assignAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM:
                assignAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a new playlist to the service while keeping its current track. If the service's
     * playlist is the activity's object, or equal in every compared field, only the playback state
     * is copied. Otherwise, if the service's playlist does not match the new one, nothing is
     * handed over. If it does match, the new playlist's current index is set to the service's
     * track first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.managerClassName, current.managerClassName)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.kind, current.kind)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current
                    // track. Otherwise the track is searched for in the new playlist, first by
                    // equals and then by URI ignoring case. Example: the service is on "A.mp3" and
                    // the new list has "a.mp3" at index 2, so index 2 is used.
                    if ((playlistIndex == -1)
                            || !AudioItem.sameTrack(servicePlaylist.itemAt(playlistIndex), audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        playlistIndex = -1;
                        if (currentTrack != null) {
                            // try to get the same item by equality
                            if (newPlaylist.items != null) {
                                int n = newPlaylist.items.size();
                                for (int i = 0; i < n; i++) {
                                    if (currentTrack.equals(newPlaylist.items.get(i))) {
                                        playlistIndex = i;
                                        break;
                                    }
                                }
                            }
                            // if we haven't got a match yet, try to get it by uri
                            if (playlistIndex == -1) {
                                String uri = currentTrack.Uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int n = newPlaylist.items.size();
                                    for (int i = 0; i < n; ++i) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).Uri)) {
                                            playlistIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If the track was not found (-1), the new playlist keeps whatever current
                    // index it already had.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's play, pause or stop state is copied onto the new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, which then simply takes the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE. It
     * decides whether ringtones are offered and allowed.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One click listener handles both OK and Cancel, telling them apart by the button argument.
     * Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener
            , DialogInterface.OnCancelListener dialogCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener);
        builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
        builder.setOnCancelListener(dialogCancelListener).create().show();
    }

    /**
     * False for a null URI or for the last stream whose lookup failed for good, so that lookup is
     * skipped.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE. These are separate
     * from the activity preferences that saveListPosition uses.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.Alnonor.Williams.Songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored. valueOf throws for a
     * stored name with no enum constant. The playlist and service fallbacks are reached only when
     * the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE"
                    , Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Mirrors getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme for -1. accentColor starts
     * equal to primary and is replaced by the theme's color, with primary as the second argument,
     * when the theme has an id. Play, pause, prev, next and the texts use primary; shuffle and
     * repeat use accent.
     */
    private void applyToolbarColors(int proposedPrimary) {
        if (proposedPrimary == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                // represents the foreground color of the toolbar
                primaryColor = ThemeUtils.themeColor(ThemeUtils.getTheme(this, id));
            }
        } else {
            primaryColor = proposedPrimary;
        }
        accentColor = primaryColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.themeColor(ThemeUtils.getTheme(this, id), primaryColor);
        }
        // for ImageView/ImageButtons we use a filter to change the color, overriding the XML
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows pause only when asked to and the service is playing this playlist; otherwise shows
     * play. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean usePauseButton) {
        boolean showPauseButton = usePauseButton && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Names a RingtoneManager type for messages. Any other type throws IllegalArgumentException,
     * and this class passes only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Stores the pending request, then offers the system screen for this package's write-settings
     * access. It opens for result with code 50, which onActivityResult handles. Declining or
     * cancelling drops the pending request.
     */
    private void requestWriteSettings(int menuGroup, int index) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Alnonor.Williams.Songs"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // don't allow the pending operation to proceed
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Final step of a sound assignment. It needs mounted external storage, a valid row, a non-live
     * item and, for ringtones, a phone radio; each failed check shows a toast. SetRingtoneService
     * then gets the item, the playlist's folder and the sound type.
     */
    private void assignAsSound(int index, int ringtoneType) {
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream
                                , getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Alnonor.Williams.Songs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Alnonor.Williams.Songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Alnonor.Williams.Songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
                                , Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
                    , getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the row current, hands the playlist to the service with auto play off and sends a play
     * action for that row. The item is looked up in the adapter's playlist, so nothing is sent
     * when the adapter or its playlist is missing, or when the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.itemAt(index) : null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null
                    , this, audioService.getClass());
            intent.putExtra("com.Alnonor.Williams.Songs.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so refreshPlaybackUi writes the title of the new track.
            titleView = null;
            // If not connected yet, the play intent is also used to bind, and onServiceConnected
            // redraws the controls. Otherwise they are redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, the seek bar
     * takes the duration as its maximum and the position as its progress, both times are
     * formatted, and the once-a-second updater starts if playing. Otherwise everything is reset
     * and the title shows the no-track text.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when titleView is not cached, the text is unset
                    // or it is the no-track placeholder. A status or error text set by a broadcast
                    // therefore stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while the service plays this playlist, but the current
                // time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * no-track placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row under listIndex (0 when there is none), which
     * refreshPlaylistView reads back. With a playlist, it also stores the playback state name and
     * the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * isRunning stops a second call from posting a second tick. stopTitleBlink removes the tick
     * and clears the flag.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.isRunning) {
                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
                blinkTimer.isRunning = true;
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist matches
     * this one. Most controls check it to decide whether to act through the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs the user's grant, which
     * Settings.System.canWrite reports. Earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A cache entry's file counts only when the cache service is bound, the name is non-empty and
     * a file exists at the service's path for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Creates the adapter on first use, or gives it the new playlist, then scrolls to the saved
     * listIndex. With a playlist and service present it runs a requested auto play of
     * autoPlayTrack. This happens when the service reports isStarted(), or is paused on another
     * playlist. autoPlayTrack is cleared even when nothing plays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this
                    , this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to the JSON
     * file afterwards. First, the manager's current playlist is set to one built with only id,
     * source, modes and manager class. The spinner stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.action.EXPAND", null
                , getApplicationContext(), Audio519005_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio519005/playlist_958418_413647_519005";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.managerClassName = getClass().getName();
        Audio519005_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519005_track_files);
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519005_track_titles);
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519005_track_descriptions);
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519005_track_types);
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.FILENAME", "Audio519005_playlist.json");
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    /**
     * With the refresh item present, a ProgressBar replaces its icon. Otherwise refreshAnimating
     * records the request and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
            startWhenReady = false;
        } else {
            // the menu item doesn't exist yet, so start the animation once it does
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The manager saves its current playlist, so this activity's playlist is set there before SAVE
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.action.SAVE"
                , null, this, Audio519005_PlaylistManager.class);
        intent.putExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.FILENAME"
                , "Audio519005_playlist.json");
        Audio519005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks the playlist's cache entries in the background against storage and, when the audio
     * service is bound, against what the service is playing. It reads the activity's fields
     * through activity, which must be set before execute(). It returns whether any entry changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio519005 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean couldUpdate = false;
            if ((current != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Storage counts as available when mounted either read-write or read-only, as the
                // checks here only test whether files exist.
                boolean isExternalStorageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(state)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service holds this
                    // playlist. Otherwise AudioItem.none() stands in for it.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    for (int index = 0; ((index < count) && !isCancelled()); ++index) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item != null) {
                            String uri = item.Uri;
                            // Two items are the same track when both URIs normalize to the same
                            // text, ignoring case.
                            boolean isSameTrack = (currentItem != null) && (item.Uri != null) && (currentItem.Uri != null)
                                    && AudioItem.normalizeUri(item.Uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.Uri));
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A removeOnSync entry loses its file flag when storage or its
                                // file is missing. A DOWNLOADED entry gets the flag when its file
                                // is present and falls back to NONE when not.
                                if (cacheItem.removeOnSync) {
                                    if (!(isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setFileFlag(uri, false);
                                        couldUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    couldUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto caching on, a QUEUED entry for a cacheable, non-live
                                // item is downloaded now. A PLAYING or STREAMING entry for a track
                                // the service is not on is set to STOPPED.
                                if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.Uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isSameTrack)) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    couldUpdate = true;
                                }
                            }
                            // The service's own track gets its live status: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    couldUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    couldUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. continue skips entries
                    // that need no change, so they leave couldUpdate unchanged.
                    int count = activity.playlist.size();
                    for (int index = 0; ((index < count) && !isCancelled()); ++index) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item != null) {
                            String uri = item.Uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.removeOnSync) {
                                    if (isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                couldUpdate = true;
                            }
                        }
                    }
                }
            }
            return couldUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or a run that changed nothing, leaves the list untouched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean couldUpdate = (Boolean) result;
            if (!isCancelled() && couldUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's result broadcasts, registered in onStart. Both actions are
     * accepted with no further handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alnonor.Williams.Songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Alnonor.Williams.Songs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's state, position, now-playing text and error broadcasts, but only
     * while the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.Alnonor.Williams.Songs.broadcast.STATE_CHANGED".equals(action)) {
                    // update the state of the Play and Pause buttons
                    String stateName = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.STATE");
                    // The STATE extra must hold a PlaybackState name, since valueOf throws for a
                    // missing or unknown one.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Preparing shows the new title, the pause button and zero progress. Stopped
                    // resets progress, shows play and blanks the title unless it is the
                    // placeholder. Playing redraws everything. Paused shows play and blinks the
                    // time. The list is redrawn after each.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Alnonor.Williams.Songs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra gives position 0.
                        int position = intent.getIntExtra("com.Alnonor.Williams.Songs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Alnonor.Williams.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder. While the service is stopped,
                    // the title is kept blank instead of showing new text.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        // keep the title cleared while the player is stopped
                        if ((audioService != null)
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.Alnonor.Williams.Songs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Alnonor.Williams.Songs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The error message replaces the title, and refreshPlaybackUi keeps it
                        // while titleView is cached, since it is not the placeholder.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's one, takes the stored modes, is synced with the service, then shown with updated
     * icons. PLAYLIST_NOT_LOADED leads to expanding from resources, and an expanding error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced. It is true when the
                // service has no playlist or holds a matching one, and the service is then given
                // the new object.
                boolean isCurrentPlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio519005_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is saved back at once and the controls redrawn. The
                    // expanded branch does neither, because EXPAND was sent with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no cached playlist, so build it
                expandPlaylist();
            } else if ("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio519005_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Alnonor.Williams.Songs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name with no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the current time, looking up the seek bar again if onStop dropped
     * it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stops the blink and leaves the time visible. It does nothing until currentTimeView has been
     * looked up.
     */
    private void stopTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tick);
            blinkTimer.isRunning = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
