/*
 * The intent is handled in the order onStartCommand, then onHandleIntent on the IntentService's
 * worker thread. onStartCommand posts the foreground notice first, and onHandleIntent saves the
 * registered map and sends a local broadcast whose action ends in SAVED or ERROR. The map is read
 * from AudioCacheService's registry, so it must be registered before the saver is started.
 */
package com.Alnonor.Williams.Songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the map AudioCacheService registered under FILENAME to that private file, off the main
 * thread, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service starts the saver and the updater with startForegroundService, which from
     * Android O on must be answered by startForeground.
     */
    static void startForegroundNotice(Service service) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notice is posted on every start, before super queues the intent, so it does not wait
        // for earlier saves in the queue to finish.
        startForegroundNotice(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
        // A FILENAME with no registered map leaves the result at ERROR, and no file is written.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.Alnonor.Williams.Songs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed even when it is null, so the receiver can tell which save ended.
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
