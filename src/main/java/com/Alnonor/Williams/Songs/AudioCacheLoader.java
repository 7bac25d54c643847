package com.Alnonor.Williams.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file off the main thread. A loaded map is registered under its file name before
 * LOADED is sent, because AudioCacheService's receiver looks it up there; FILENAME and
 * MERGE_AND_DELETE are echoed so the receiver knows which request ended.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.Alnonor.Williams.Songs.extra.FILENAME");
        // A null or empty name never reaches load and is answered with ERROR.
        String result = "ERROR";
        if ((filename != null) && !filename.isEmpty()) {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // The result is the action's last segment, so receivers tell LOADED, FILE_NOT_FOUND and
        // ERROR apart by action alone.
        Intent broadcast = new Intent("com.Alnonor.Williams.Songs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // filename may be null here; it is echoed as it came.
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.FILENAME", filename);
        broadcast.putExtra("com.Alnonor.Williams.Songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Alnonor.Williams.Songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
