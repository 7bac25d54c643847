/*
 * Keeps the in-memory audio cache map, which pairs remote paths with local downloaded files under
 * a named cache file, and coordinates the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services through local broadcasts. Requests arrive as onStartCommand actions
 * or as CacheController calls from bound clients. download starts a FileDownloader, and the
 * downloader's broadcasts then update the map, the progress notification and the set of pending
 * paths. Shared state is the current map and its filename, the pending set, a count of active
 * downloads and a pair of change and save timestamps. When the last download ends, or the service
 * is destroyed, the map is saved if it changed since the last save.
 */
package com.Alnonor.Williams.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry from cache filename to map, created lazily as a ConcurrentHashMap.
     * startSaver registers the map here and passes the saver only the filename, so a map can be
     * found again by name through getMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the SharedPreferences file that holds the not-found flags.
     */
    private static final String PREFERENCES_ID = "AudioCacheService";
    /**
     * Each flag is stored under this prefix followed by the cache filename.
     */
    private static final String NOT_FOUND_TAG = "notfound_";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads begun through download() and not yet ended; endDownload lowers it and
     * clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Remote paths whose downloads are still in progress. Every removal site sets it back to null
     * once it is empty, and isPendingDownload accepts null.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last confirmed save; saving is needed while lastChangeMillis is greater than
     * this. Both start at zero, so a map that never changes is never saved.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Filename of the cache file the current map belongs to; it stays empty until setCurrentFile
     * runs. download tags each FileDownloader request with it, so the receivers can tell which
     * file a download belongs to.
     */
    String currentFilename = "";
    /**
     * Load that waits for a save; when the pending save ends in any way, the saver receiver starts
     * it and clears this field.
     */
    private String queuedFilename = "";
    /**
     * File being loaded right now; startLoader refuses a second load of the same name, and the
     * loader receiver clears it when the load ends.
     */
    private String loadingFilename;
    /**
     * File being saved right now; startSaver refuses a second save of the same name until the
     * saver reports an outcome.
     */
    private String pendingSaveFilename;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to each map that becomes current; it turns a map's delete result into a DELETED
     * broadcast or an ERROR broadcast with a localized message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String path, String filepath, boolean success) {
            if (success)
                broadcastDeleted(path, filepath);
            else
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filepath));
        }
    };
    /**
     * Placeholder map; onCreate replaces it if it is null or the shared EMPTY_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached to the current map, so every status change is stamped, broadcast and forwarded.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheState status) {
            // Stamping the time here makes any status change count as unsaved, so
            // saveCacheIfChanged will save it.
            lastChangeMillis = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name; a receiver can rebuild it with
            // CacheState.valueOf.
            broadcast.putExtra("com.Alnonor.Williams.Songs.extra.STATUS", status.name());
            broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILE", path);
            localBroadcastManager.sendBroadcast(broadcast);
            if (statusListener != null)
                statusListener.onStatusChanged(path, status);
        }
    };
    /**
     * Each receiver field is null while it is not registered; onCreate registers only the null
     * ones and onDestroy unregisters and clears them.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Downloads go to app-specific storage, which needs no permission; internal storage is
        // used when no external storage is mounted.
        File externalDir = getExternalFilesDir(null);
        // The directory is set statically for AudioCacheMap, so it applies to every map. For
        // example, an external files dir ".../files" gives ".../files/audio_cache".
        AudioCacheMap.setDirectory(new File((externalDir != null) ? externalDir : getFilesDir(), "audio_cache"));
        // Notification channels exist from API 26 on; on older versions NotificationCompat ignores
        // the "audio_cache" channel id used by the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Keeps the download notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // we do not want any visual indication from this channel
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP))
            cacheMap = new AudioCacheMap(mapListener);
        // Without this hook, status changes on the map would neither be broadcast nor mark the
        // cache as unsaved.
        cacheMap.statusListener = statusBroadcaster;
        // The null checks keep a receiver from being registered twice if onCreate runs on an
        // instance that already has one.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Alnonor.Williams.Songs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Alnonor.Williams.Songs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Alnonor.Williams.Songs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Alnonor.Williams.Songs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Alnonor.Williams.Songs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
         }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Alnonor.Williams.Songs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Alnonor.Williams.Songs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Alnonor.Williams.Songs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // No save can be pending before the saver receiver exists, so the marker starts out
            // empty.
            pendingSaveFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Alnonor.Williams.Songs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Alnonor.Williams.Songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Alnonor.Williams.Songs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }

    }
    /**
     * Asks AudioCacheUpdater to record key as downloaded to path inside the named cache file; this
     * is used when a download finished for a file other than the current one. It returns without
     * doing anything if any of the three strings is null or empty.
     */
    private void startUpdater(String filename, String key, String path, Intent requestIntent)
    {
        if ((filename == null) || filename.isEmpty())
            return;
        if ((key == null) || key.isEmpty())
            return;
        if ((path == null) || path.isEmpty())
            return;
        Intent updaterIntent = new Intent("com.Alnonor.Williams.Songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(),
                AudioCacheUpdater.class);
        // The request's extras are copied first, so the three putExtra calls below win over any
        // same-named keys, while the AUTOPLAY extras from the request still go along.
        if (requestIntent != null) // add information about how the request was initiated
            updaterIntent.putExtras(requestIntent.getExtras());
        updaterIntent.putExtra("com.Alnonor.Williams.Songs.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.Alnonor.Williams.Songs.extra.KEY", key);
        updaterIntent.putExtra("com.Alnonor.Williams.Songs.extra.PATH", path);
        // On API 26 and later, startForegroundService requires the started service to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, updaterIntent);
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    /**
     * A null map removes the entry; a null or empty filename is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }
    /**
     * Returns null when the name is empty, nothing was ever registered, or no map is stored under
     * that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null))
            return null;
        return cacheMaps.get(filename);
    }
    /**
     * Returns false when no flag was stored. filename must not be null, because its length is read
     * before anything else.
     */
    static boolean isNotFound(Context c, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences settings = c.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
            if (settings != null)
                notFound = settings.getBoolean(NOT_FOUND_TAG + filename, false);
        }
        return notFound;
    }
    /**
     * apply() writes the flag in the background, so a write failure is not reported here.
     */
    private static void markNotFound(Context c, String filename) {
        if ((filename == null) || (filename.length() <= 0))
            return;
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean(NOT_FOUND_TAG + filename, true);
        editor.apply();
    }
    /**
     * Starts a save only when lastChangeMillis is greater than lastSaveMillis; lastSaveMillis is
     * updated only when the saver reports SAVED.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave())
            startSaver(currentFilename, cacheMap);
    }
    /**
     * The map is registered before the saver starts, so the saver can find it by filename alone.
     * pendingSaveFilename is set before startForegroundService, so a repeat call made meanwhile
     * returns at the check above.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0) || (map == null))
            return;
        if (filename.equals(pendingSaveFilename)) // already saving
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        saverIntent.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
        pendingSaveFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    private boolean hasChangedSinceSave() {
        return (lastChangeMillis > lastSaveMillis);
    }
    /**
     * Called for a load flagged MERGE_AND_DELETE. The loaded map receives the current map's
     * entries through transferFrom and becomes current, registered under currentFilename. The
     * loaded file is then deleted in the background, flagged as not found and dropped from the
     * registry under its old name. It returns false, and the LOADED broadcast is skipped, when the
     * name is empty, equals currentFilename, or has no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(currentFilename))
            return false;
        AudioCacheMap deleteMap = getMap(filename);
        if (deleteMap == null)
            return false;
        deleteMap.deleteListener = mapListener;
        deleteMap.statusListener = statusBroadcaster;
        if ((deleteMap != cacheMap) && (cacheMap != null)) {
            deleteMap.transferFrom(cacheMap);
        }
        cacheMap = deleteMap;
        // update current map
        registerMap(currentFilename, cacheMap);
        // getFileStreamPath resolves the name inside the app's internal files directory.
        File removeFile = getFileStreamPath(filename);
        final String filepath = removeFile.getAbsolutePath();
        if (removeFile.exists()) {
            FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                }
            }); // the result is ignored
            fileDeleter.execute(filepath);
        }
        // From now on, isNotFound reports true for the merged file's name.
        markNotFound(this, filename);
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            cacheMaps.remove(filename);
        return true;
    }
    /**
     * Built once and reused, so download() and PROGRESS updates modify the same builder and any
     * text they set stays until it is overwritten. setOngoing keeps the notification from being
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // make non-dismissable
                    .setShowWhen(false);
        return notificationBuilder;

    }
    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
     * example, "a/b/song.mp3" gives "song.mp3", "x\\y.ogg" gives "y.ogg", and null gives "".
     */
    static String getFileName(String fullname) {
        if (fullname == null)
            return "";
        int pos = fullname.lastIndexOf('/');
        if (pos < 0)
            pos = fullname.lastIndexOf('\\');
        if (pos >= 0)
            return fullname.substring(pos+1);
        return fullname;
    }
    /**
     * Handles FileDownloader events. An event counts when its AUDIO_CACHE_FILENAME matches
     * currentFilename (download() puts it there) or when the current map reports that path as
     * downloading. The other events are ignored, except DOWNLOADED, which is still handed to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String currentFile = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (currentFile != null) && currentFile.equals(currentFilename);
            if ("com.Alnonor.Williams.Songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FROM_URI");
                if ((path == null) || (path.length() <= 0) || (!isCurrentFile && !cacheMap.isDownloading(path)))
                    return;
                String filepath = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.TO_PATH");
                cacheMap.updateStatus(path, CacheItem.CacheState.DOWNLOADING);
                // Adding the path here also tracks downloads that download() did not start, so
                // their later DOWNLOADED, CANCELLED or ERROR event can call endDownload.
                addPendingDownload(path);
                broadcastDownloading(path, filepath);
            }
            // DOWNLOADED marks the file as present and the item as DOWNLOADED, fires the autoplay
            // intent if one was requested, and ends the download. A download that belongs to
            // another cache file is passed to the updater instead.
            if ("com.Alnonor.Williams.Songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FROM_URI");
                if ((path != null) && (path.length() > 0)) {
                    if (isCurrentFile || cacheMap.isDownloading(path)) {
                        String filepath = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.TO_PATH");
                        cacheMap.setFileFlag(path, true);
                        cacheMap.updateStatus(path, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY", false)) {
                            // autoplay the file
                            PendingIntent playIntent = intent.getParcelableExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled cannot be sent; the
                                    // exception is dropped and no playback happens.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is read before the path is removed below, because
                        // isPendingDownload would return false afterwards.
                        boolean wasPending = isCurrentFile || isPendingDownload(path);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(path, filepath);
                        if (wasPending) {
                            endDownload();
                        }
                    }
                    // The map of a non-current file is not loaded here, so startUpdater records
                    // the result in that file. A null currentFile makes startUpdater return
                    // without doing anything.
                    if (!isCurrentFile) { // only directly connect this for non-current files
                        String filepath = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.TO_PATH");
                        startUpdater(currentFile, path, filepath, intent);
                    }
                }
            }
            if ("com.Alnonor.Williams.Songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FROM_URI");
                if ((path == null) || (path.length() <= 0) || (!isCurrentFile && !cacheMap.isDownloading(path)))
                    return;
                // Both values fall back to 0 when missing. For example, 1,000,000 of 4,000,000
                // bytes draws the bar at 25%.
                long bytes = intent.getLongExtra("com.Alnonor.Williams.Songs.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.Alnonor.Williams.Songs.extra.TOTAL_BYTES", 0);
                String filepath = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.TO_PATH");
                String filename = "";
                if (filepath != null)
                    filename = getFileName(filepath);
                Notification downloadNotification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)bytes, false)
                        .build();
                // It uses the same id as startForeground in download(), so this updates the
                // foreground notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, downloadNotification);
            }
            if ("com.Alnonor.Williams.Songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FROM_URI");
                if ((path == null) || (path.length() <= 0) || (!isCurrentFile && !cacheMap.isDownloading(path)))
                    return;
                // A cancelled download ends just like a finished one, so the active count and the
                // foreground state stay balanced.
                cacheMap.updateStatus(path, CacheItem.CacheState.CANCELLED);
                boolean wasPending = isCurrentFile || isPendingDownload(path);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
            }
            if ("com.Alnonor.Williams.Songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FROM_URI");
                if ((path == null) || (path.length() <= 0) || (!isCurrentFile && !cacheMap.isDownloading(path)))
                    return;
                // The error message, if any, goes out in the FILE extra of an AudioCache ERROR
                // broadcast; without one, broadcastError sends an empty FILE.
                cacheMap.updateStatus(path, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILE", message);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                else
                    broadcastError();
                // The pending path is cleared the same way as for DOWNLOADED, before endDownload
                // can save and leave the foreground.
                boolean wasPending = isCurrentFile || isPendingDownload(path);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
            }
        }
    }
    /**
     * Acts only on events for pendingSaveFilename. Each of the three outcomes clears the marker
     * and then starts any queued load, so a load waiting for a save runs whether the save
     * succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alnonor.Williams.Songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    // Recording the save time makes hasChangedSinceSave false until the next
                    // change is stamped.
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.Alnonor.Williams.Songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }

                }
                return;
            }
            if ("com.Alnonor.Williams.Songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }

                }
                return;
            }
        }
    }
    /**
     * Handles AudioCacheLoader events. A plain load is applied only if its file is still current;
     * a merge load goes through mergeAndDelete. Cancel and plain errors end the tracked load, and
     * a merge load that is not found flags its file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (!mergeAndDelete(filename))
                            return;
                    } else {
                        if (!filename.equals(currentFilename))
                            return;
                        // setCurrentFile picks up the map registered under this name and moves the
                        // current entries into it. If no map is registered, its startLoader call
                        // returns at once, because loadingFilename still equals this name until it
                        // is cleared below.
                        setCurrentFile(filename,true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                    }
                    // Stamped as a change, so the merged or loaded map is saved the next time a
                    // save is triggered.
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // A merge load leaves loadingFilename as it is, so a plain load that is still
                    // running stays tracked.
                    if (!mergeAndDelete)
                        loadingFilename = "";
                }
                return;
            }
            if ("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.MERGE_AND_DELETE", false);
                // Flagging a missing merge file makes isNotFound report true for that name.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast; plain loads report an
                // error only if they are the tracked load.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater outcomes for downloads that belong to a non-current cache file;
     * the KEY extra holds the remote path. SAVED always broadcasts DOWNLOADED and fires any
     * autoplay intent, and every outcome ends the download if the path is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alnonor.Williams.Songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.KEY");
                if ((path != null) && (path.length() > 0)) {
                    String filepath = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // autoplay the file
                        PendingIntent playIntent = intent.getParcelableExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(path, filepath);
                        endDownload();
                    }
                    else
                        broadcastDownloaded(path, filepath);
                }
                return;
            }
            if ("com.Alnonor.Williams.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.KEY");
                if ((path != null) && (path.length() > 0) && isPendingDownload(path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
                return;
            }
            if ("com.Alnonor.Williams.Songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.KEY");
                if ((path != null) && (path.length() > 0) && isPendingDownload(path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
                return;
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this service.
        return new LocalBinder<>(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Alnonor.Williams.Songs.AudioCache.action.START")) {
        }
        else if (action.equals("com.Alnonor.Williams.Songs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0)))
                filename = currentFilename;
            // A save always runs unless ONLY_IF_CHANGED is set; for example, with the flag set,
            // lastChangeMillis 100 and lastSaveMillis 200, nothing is saved.
            if (!intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveFile(filename);
        }
        else if (action.equals("com.Alnonor.Williams.Songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0)))
                filename = currentFilename;
            startLoader(filename);
        }
        else if (action.equals("com.Alnonor.Williams.Songs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.Alnonor.Williams.Songs.AudioCache.action.DOWNLOAD")) {
            String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY_INTENT");
            download(path, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.Alnonor.Williams.Songs.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FROM_URI");
            deleteCachedFile(path);
        }
        return Service.START_NOT_STICKY;
    }
    /**
     * The current map is saved under the given name, whichever file that name refers to.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * Makes filename the current cache file. If a map is registered under that name, it becomes
     * current, and when addExisting is true it first receives the old map's entries. If none is
     * registered, a fresh empty map becomes current at once and a load is started to fill it.
     * currentFilename is updated last in both cases.
     */
    final void setCurrentFile(String filename, boolean addExisting) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusBroadcaster;
            registerMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusBroadcaster;
            if (addExisting && (cacheMap != null) && (map != cacheMap)) {
                map.transferFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }
    /**
     * The set ignores a path that is already there, so adding the same path twice keeps one entry.
     */
    private void addPendingDownload(String path) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(path);
    }
    final boolean isPendingDownload(String path) {
        return ((pendingDownloads != null) && (path != null) && pendingDownloads.contains(path));
    }
    /**
     * A path that is already pending is reported as started without counting it again. Otherwise
     * activeDownloads is incremented and the service goes foreground before any check; a call that
     * starts no download lowers the count again before it returns.
     */
    @Override
    public final boolean download(String path, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPendingDownload(path))
            return true;
        // show the notification before anything is downloaded
        Notification downloadNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, downloadNotification);
        if ((cacheMap != null) && (path != null) && (path.length() > 0)) {
            // When the file is listed but missing from disk, the code falls through and downloads
            // it again.
            if (!overwrite && cacheMap.isCached(path)) { // this does not cover autoplaying the file as is done for a new download
                String filepath = cacheMap.getFilePath(path);
                if (new File(filepath).exists()) {
                    cacheMap.updateStatus(path, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(path, filepath);
                    // The cached case still ends the download, which undoes the increment made
                    // above and may leave the foreground.
                    endDownload();
                    return true;
                }
            }
            // With caching disabled, the code skips to endDownload and returns false.
            if (CacheSettings.isEnabled()) {
                cacheMap.updateStatus(path, CacheItem.CacheState.QUEUED);
                // mkdirs makes the cache directory if it is missing, so the downloader has
                // somewhere to write.
                new File(cacheMap.getDirectory()).mkdirs();
                String filepath = cacheMap.createFilePath(path);
                cacheMap.setFilePath(path, filepath);
                // pass filename so can let us know when downloading completed
                Intent fileDownload = new Intent(this, FileDownloader.class);
                fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", path);
                fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.TO_PATH", cacheMap.getFilePath(path));
                fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.ACCEPT_HEADER", "audio/*");
                fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY", autoplay);
                // The receivers compare this against currentFilename later, so a file switch
                // during the download sends the result to the updater.
                fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.AUTOPLAY_INTENT", playIntent);
                // OVERWRITE is sent as false because the existence check above has already decided
                // whether to download.
                fileDownload.putExtra("com.Alnonor.Williams.Songs.extra.OVERWRITE", false); // we already, possibly, checked above
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Content of type text/html is listed as unacceptable, so an HTML page is not
                // accepted as audio.
                unacceptableMimeTypes.add("text/html");
                fileDownload.putStringArrayListExtra("com.Alnonor.Williams.Songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(fileDownload);
                // Marking the path pending lets a repeated request return early, and lets the
                // finishing event call endDownload.
                addPendingDownload(path);
                return true;
            }
        }
        endDownload();
        return false;
    }
    /** Ends one download, finished or not: the last one saves any change and leaves the foreground. */
    private void endDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            // The count is clamped for extra endDownload calls, for example for downloads picked
            // up on DOWNLOADING: a count of 0 becomes -1 and is reset to 0.
            activeDownloads = 0;
            saveCacheIfChanged();
            // stopForeground(true) also removes the download notification.
            stopForeground(true);
        }
    }
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Generic error: FILE is sent empty and no message is attached.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Error about one path, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String path, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILE", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastDownloading(String path, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", path);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String path, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", path);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Does nothing for an empty name or for the file already being loaded. Starting a file that
     * was queued also removes it from the queue.
     */
    final void startLoader(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename)))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String path, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", path);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk.
     */
    private void broadcastAlreadyCached(String path, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alnonor.Williams.Songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FROM_URI", path);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    @Override
    public final void setFileFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFileFlag(key, flag);
    }
    /**
     * Plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(String path)
    {
        return download(path, false, false, null);
    }
    @Override
    public final boolean deleteCachedFile(final String path)
    {
        if ((cacheMap == null) || (path == null) || (path.length() <= 0) || !CacheSettings.isEnabled() || !cacheMap.isCached(path))
            return false;
        final String filepath = cacheMap.getFilePath(path);
        if ((filepath != null) && (filepath.length() > 0)) {
            if (new File(filepath).exists()) {
                FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // On success the item stays in the map with status READY but no file, and
                        // DELETED is broadcast.
                        if (success) {
                            cacheMap.setFileFlag(path, false);
                            cacheMap.updateStatus(path, CacheItem.CacheState.READY);
                            broadcastDeleted(path, filepath);
                        } else
                            broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filepath));
                    }
                });
                fileDeleter.execute(filepath);
                return true;
            }
            cacheMap.setFileFlag(path, false);
            cacheMap.updateStatus(path, CacheItem.CacheState.READY);
        }
        return true;
    }
    @Override
    public final boolean isCached(String path)
    {
        // The read-only delegates give false, an empty item or "" when there is no current map;
        // the setters then do nothing.
        if (cacheMap != null)
            return cacheMap.isCached(path);
        return false;
    }
    @Override
    public final boolean isDownloading(String path)
    {
        if (cacheMap != null)
            return cacheMap.isDownloading(path);
        return false;
    }
    @Override
    public final CacheItem getItem(String path)
    {
        if (cacheMap != null)
            return cacheMap.getItem(path);
        return CacheItem.empty();
    }
    @Override
    public final String getFilePath(String path)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(path);
        return "";
    }
    @Override
    public final void updateProgress(String path, int progress)
    {
        if (cacheMap != null)
            cacheMap.updateProgress(path, progress);
    }
    @Override
    public final void updateStatus(String path, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.updateStatus(path, status);
    }
    /**
     * The position is kept in the map, so it is saved with the cache file.
     */
    public final void setPlaybackPosition(String path, int ms)
    {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(path, ms);
            // Stamped here so the new position counts as an unsaved change for
            // hasChangedSinceSave.
            lastChangeMillis = System.currentTimeMillis();
        }
    }
}
