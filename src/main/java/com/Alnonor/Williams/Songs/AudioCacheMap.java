package com.Alnonor.Williams.Songs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the tracks' source URIs. The service, its download
 * receivers and the screen's sync task use a map from different threads, so every access is
 * synchronized and listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String path, String filepath, boolean success);
    }

    /** Shared stand-in for "no map"; it never takes entries, so nothing leaks between users. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    private static final int MAGIC = 0x41434D31; // "ACM1"
    /**
     * Empty until the service calls setDirectory; every map reads the same value.
     */
    private static volatile String directory = "";
    private final Map<String, CacheItem> items = new HashMap<>();
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Maps hold no context, so the service sets the download directory for all of them when it is
     * created.
     */
    public static void setDirectory(File dir) {
        directory = (dir == null) ? "" : dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Callers hold the lock. A null or empty URI has no entry, and EMPTY_MAP never creates one, so
     * lookups on it always give null.
     */
    private CacheItem item(String uri, boolean create) {
        if ((uri == null) || uri.isEmpty())
            return null;
        CacheItem item = items.get(uri);
        if ((item == null) && create && (this != EMPTY_MAP)) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copies are taken under this map's own lock, so transferFrom never holds two map locks at
     * once and cannot deadlock with a transfer the other way.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values())
            copies.add(item.copy());
        return copies;
    }

    /**
     * Takes the entries of other, which are the more recent ones, except that an entry with a
     * local copy is not replaced by one without. When both name different copies of a track, the
     * one left behind is deleted and reported to the deleteListener.
     */
    public void transferFrom(AudioCacheMap other) {
        if ((other == null) || (other == this) || (this == EMPTY_MAP))
            return;
        final Map<String, String> orphans = new HashMap<>();
        List<CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (CacheItem theirs : incoming) {
                // An entry's filename is its URI key, so this finds our entry for the same track.
                CacheItem mine = items.get(theirs.filename);
                if ((mine != null) && mine.hasFile && !theirs.hasFile)
                    continue;
                // Our copy is being replaced by theirs with a different path or none, so our file
                // would be left with no entry.
                if ((mine != null) && mine.hasFile && !mine.filepath.isEmpty() && !mine.filepath.equals(theirs.filepath))
                    orphans.put(theirs.filename, mine.filepath);
                // The snapshot copy is stored itself; other keeps its own item, so the two maps
                // share nothing.
                items.put(theirs.filename, theirs);
            }
        }
        // Deletion and the listener run after the lock is released.
        for (final Map.Entry<String, String> orphan : orphans.entrySet()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // Read once, since deleteListener is volatile and may change before the delete
                    // ends.
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(orphan.getKey(), orphan.getValue(), success);
                }
            }).execute(orphan.getValue());
        }
    }

    public synchronized boolean isDownloading(String uri) {
        CacheItem.CacheState state = getState(uri);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    public void updateStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri, true);
            // Only real transitions reach the listener; an equal state, a null state or an empty
            // URI changes nothing.
            if ((item == null) || (state == null) || (item.state == state))
                return;
            item.state = state;
        }
        // Called outside the lock so a listener may call back into this map.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public synchronized void setFileFlag(String uri, boolean flag) {
        // Setting the flag creates an entry; clearing it never does.
        CacheItem item = item(uri, flag);
        if (item != null)
            item.hasFile = flag;
    }

    /**
     * Cached means a local copy is kept; the sync sets the state to NONE when that copy has gone
     * missing, which ends it too.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = item(uri, false);
        return (item != null) && item.hasFile && (item.state != CacheItem.CacheState.NONE);
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = item(uri, false);
        return (item == null) ? "" : item.filepath;
    }

    public synchronized void setFilePath(String uri, String filepath) {
        CacheItem item = item(uri, true);
        if (item != null)
            item.filepath = (filepath == null) ? "" : filepath;
    }

    /**
     * A path in the cache directory named after the URI's last segment, with "-1", "-2".. before
     * the extension when a file or another entry already has that name.
     */
    public synchronized String createFilePath(String uri) {
        String name = (uri == null) ? null : Uri.parse(uri).getLastPathSegment();
        // Only letters, digits, dot, underscore and hyphen survive: a last segment "my song.mp3"
        // becomes "my_song.mp3".
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty or hidden name gets a prefix: "" becomes "audio", ".mp3" becomes "audio.mp3".
        if (name.isEmpty() || name.startsWith("."))
            name = "audio" + name;
        // After the prefix step the name never starts with a dot, so dot > 0 just means it has an
        // extension: "track.mp3" taken gives "track-1.mp3", then "track-2.mp3".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A path counts as taken if a file is there or an entry already holds it, even before that
        // entry's file is written.
        for (int n = 1; file.exists() || isUsed(file.getAbsolutePath()); ++n)
            file = new File(getDirectory(), base + "-" + n + extension);
        return file.getAbsolutePath();
    }

    /**
     * Caller holds the lock.
     */
    private boolean isUsed(String filepath) {
        for (CacheItem item : items.values())
            if (filepath.equals(item.filepath))
                return true;
        return false;
    }

    /**
     * A copy, so a reader on another thread sees one consistent entry; an unknown URI gives an
     * empty item in state NONE.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = item(uri, false);
        return (item == null) ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = item(uri, false);
        return (item == null) ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void updateProgress(String uri, int progress) {
        CacheItem item = item(uri, true);
        if (item != null)
            item.progress = progress;
    }

    /**
     * Clearing the position of a track without an entry creates none.
     */
    public synchronized void setPlaybackPosition(String uri, int ms) {
        CacheItem item = item(uri, ms != 0);
        if (item != null)
            item.playbackPosition = ms;
    }

    /**
     * Writes to a temporary private file renamed over filename, so a failed save leaves the last
     * good file.
     */
    public void save(Context context, String filename) throws IOException {
        // The snapshot is taken under the lock, so the slow write runs without holding it.
        List<CacheItem> copies = snapshot();
        String temp = filename + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
            // The field order must match load exactly; progress is not stored and loads as its
            // default.
            out.writeInt(MAGIC);
            out.writeInt(copies.size());
            for (CacheItem item : copies) {
                // writeUTF fails for a string over 65535 encoded bytes, and the save then ends in
                // IOException.
                out.writeUTF(item.filename);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.hasFile);
                out.writeBoolean(item.removeOnSync);
                out.writeUTF(item.filepath);
                out.writeInt(item.playbackPosition);
            }
        }
        // On a failed rename the temporary file stays and the old file is left untouched.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to replace " + filename);
    }

    /**
     * Throws FileNotFoundException when there is no such file and IOException when it is not a
     * cache file. A download does not outlive the process that ran it, so entries saved as queued
     * or downloading come back cancelled.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file raises FileNotFoundException, which passes through so the loader can
        // report it apart from other errors.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A file shorter than the header ends in EOFException, an IOException.
            if (in.readInt() != MAGIC)
                throw new IOException("Not an audio cache file: " + filename);
            AudioCacheMap map = new AudioCacheMap(null);
            // A zero or negative count gives an empty map.
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem(in.readUTF());
                // valueOf throws IllegalArgumentException on an unknown name, turned into
                // IOException below.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                if ((item.state == CacheItem.CacheState.QUEUED) || (item.state == CacheItem.CacheState.DOWNLOADING))
                    item.state = CacheItem.CacheState.CANCELLED;
                item.hasFile = in.readBoolean();
                item.removeOnSync = in.readBoolean();
                item.filepath = in.readUTF();
                item.playbackPosition = in.readInt();
                map.items.put(item.filename, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state in " + filename, e);
        }
    }
}
