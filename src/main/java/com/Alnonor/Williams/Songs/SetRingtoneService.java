package com.Alnonor.Williams.Songs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to shared storage, registers it with the MediaStore and makes it the default
 * ringtone, notification sound or alarm. Runs as an IntentService because the copy is file I/O
 * that must stay off the main thread; the screen learns the outcome from the RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * The item is a Parcelable AudioItem. The folder is an optional asset subfolder. The type is
     * one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.Alnonor.Williams.Songs.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.Alnonor.Williams.Songs.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.Alnonor.Williams.Songs.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.Alnonor.Williams.Songs.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.Alnonor.Williams.Songs.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.Alnonor.Williams.Songs.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.Alnonor.Williams.Songs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1. directoryFor rejects it, so the ERROR broadcast carries -1.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            Uri soundUri = setSound(item, folder, type);
            Intent broadcast = new Intent(ACTION_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            // setSound either throws or returns a uri. Both store paths return non-null, so this
            // cannot be null.
            broadcast.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the SecurityException thrown when the write-settings
            // permission was withdrawn after the screen checked it.
            Log.e(TAG, "Unable to set the sound", e);
            Intent broadcast = new Intent(ACTION_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            // getMessage may be null, which valueOf turns into the text "null" rather than a
            // missing extra.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /** Copies, registers and assigns the item; returns the uri the system setting now holds. */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Both checks run before any stream is opened, so a rejected request leaves nothing to
        // close.
        if (item == null) {
            throw new IOException("No audio item");
        }
        String directoryType = directoryFor(type);
        if (directoryType == null) {
            throw new IOException("Unknown sound type " + type);
        }
        InputStream in;
        String fileName;
        if (item.isAsset()) {
            // Folder "songs" and uri "a.mp3" open the asset "songs/a.mp3". A null or empty folder
            // uses the uri as it is.
            String path = ((folder == null) || (folder.length() == 0)) ? item.Uri : folder + "/" + item.Uri;
            // Only the last path part is kept, so the copy lands directly in the sound folder.
            fileName = new File(path).getName();
            in = getAssets().open(path);
        } else if (item.Uri.startsWith("http://") || item.Uri.startsWith("https://")) {
            // A remote file track is read over the network, as the player reads it.
            fileName = Uri.parse(item.Uri).getLastPathSegment();
            in = new URL(item.Uri).openStream();
        } else {
            File source = localFile(item.Uri);
            fileName = source.getName();
            in = new FileInputStream(source);
        }
        ContentValues values = new ContentValues();
        // An empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.Title.length() > 0) ? item.Title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        // The type was already checked by directoryFor, so exactly one of the three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri soundUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                soundUri = storeThroughMediaStore(in, fileName, directoryType, values);
            } else {
                soundUri = storeInPublicDirectory(in, fileName, directoryType, values);
            }
        } finally {
            // The source stream is closed here on every path, including failures. The store
            // methods never close it.
            in.close();
        }
        // The setting changes only after the copy is complete and stored. Without write-settings
        // permission this throws SecurityException, which onHandleIntent reports as an error.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri;
    }

    /**
     * From Android 10 the media provider owns shared storage and refuses rows that name their own
     * file (_data), so it is asked for a new entry under the type's folder and the track is written
     * through the stream it opens. The entry stays pending (hidden from other apps) until the copy
     * is complete, and is removed if the copy fails.
     */
    private Uri storeThroughMediaStore(InputStream in, String fileName, String directoryType, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
        // A pending entry is hidden from other apps until IS_PENDING is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (soundUri == null) {
            throw new IOException("The media store did not accept " + fileName);
        }
        boolean done = false;
        try {
            OutputStream out = resolver.openOutputStream(soundUri);
            if (out == null) {
                throw new IOException("Cannot write " + soundUri);
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the finished file.
            resolver.update(soundUri, published, null, null);
            // Set only after publishing, so a failed copy or a failed update both remove the
            // entry.
            done = true;
        } finally {
            if (!done) {
                resolver.delete(soundUri, null, null);
            }
        }
        return soundUri;
    }

    /** Before Android 10 the app writes the public folder itself and registers the file by path. */
    private Uri storeInPublicDirectory(InputStream in, String fileName, String directoryType, ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if ((directory == null) || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("No shared storage directory for " + directoryType);
        }
        // A file with the same name is overwritten, because FileOutputStream truncates it.
        File target = new File(directory, fileName);
        boolean done = false;
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
            done = true;
        } finally {
            out.close();
            if (!done) {
                // a partial copy is never registered
                target.delete();
            }
        }
        String path = target.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Read after the stream is closed, so this is the complete copied length.
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (soundUri == null) {
            // The media provider refused the row; the file itself can still be played by the
            // ringtone player, so the setting points at it directly.
            soundUri = Uri.fromFile(target);
        }
        return soundUri;
    }

    /** Remote http(s) items are read by setSound; here a plain path or a file:// URI names the file. */
    private static File localFile(String uri) throws IOException {
        String path = uri;
        if (uri.startsWith("file:")) {
            path = Uri.parse(uri).getPath();
        } else if (uri.contains("://")) {
            throw new IOException("Not a local file: " + uri);
        }
        if ((path == null) || (path.length() == 0)) {
            throw new IOException("No file for the item");
        }
        File file = new File(path);
        // Fails for directories as well as for missing paths.
        if (!file.isFile()) {
            throw new IOException("File not found: " + path);
        }
        return file;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private static String mimeTypeOf(String fileName) {
        // "Song.MP3" gives the extension "mp3", which maps to "audio/mpeg". A name with no dot, or
        // ending in a dot, finds no type and takes the default below.
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        // The shipped tracks are MP3s, so that is the likeliest type when the extension says nothing.
        return (mimeType != null) ? mimeType : "audio/mpeg";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until end of stream. Neither stream is closed here; the callers
        // close them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
