package com.Alnonor.Williams.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download finished for a cache file that is not the service's current one: the file's
 * map (registered, else loaded, else new) marks KEY downloaded at PATH and is saved. The request's
 * extras, autoplay ones included, are echoed with SAVED or ERROR so the service can play the file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotice(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.Alnonor.Williams.Songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.KEY");
        String path = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.PATH");
        String result = "ERROR";
        // All three extras are required; without one, ERROR is answered and no file is touched.
        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty()
                && (path != null) && !path.isEmpty()) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                    // Registered so a later request for the same file finds this map instead of
                    // loading it again.
                    AudioCacheService.registerMap(filename, map);
                }
                // Path and flag are set before the status, so a status listener already sees the
                // downloaded file.
                map.setFilePath(key, path);
                map.setFileFlag(key, true);
                map.updateStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.Alnonor.Williams.Songs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets back everything it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
