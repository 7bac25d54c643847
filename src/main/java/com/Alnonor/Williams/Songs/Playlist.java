package com.Alnonor.Williams.Songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks the screen lists and the service plays, with the current track and the shuffle and
 * repeat modes. The screen and the service each hold one; they are kept in step by the screen.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** COMPLETED means the track ended by itself: only then does ONE_TRACK play it again. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC, STORED }

    /**
     * Random is thread-safe, so one instance serves every playlist.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    /** Folder of the bundled assets; "" is the assets root. */
    public String folder = "";
    public String managerClassName;
    public String titleTemplate;
    public String shortTitle;
    public String descriptionSuffix;
    public long lastModifiedTime;
    public PlaylistSource source;
    public PlaylistBuilder.Kind kind;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices; null until shuffle() makes one. */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * setCurrentIndex keeps this at -1 or inside items; changing items can leave it out of range,
     * which itemAt answers with null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist a store has loaded. The store holds everything the file had, so the
     * context is not needed here; a store that loaded nothing gives an empty playlist.
     */
    public Playlist(Store store, Context context) {
        // With no store, or one that loaded nothing, the defaults stay: no items and no current
        // track.
        Playlist loaded = store != null ? store.playlist : null;
        if (loaded != null) {
            copyFields(loaded, this);
            // The lists are copied and the AudioItems shared, so reordering this playlist leaves
            // the store's untouched.
            items = new ArrayList<>(loaded.items);
            shuffleOrder = loaded.shuffleOrder != null ? new ArrayList<>(loaded.shuffleOrder) : null;
            // Checked again against the copied items, so a bad stored index becomes -1.
            setCurrentIndex(loaded.currentIndex);
        }
    }

    /**
     * Leaves out items, shuffleOrder, currentIndex and playbackState; the caller handles the
     * lists, and playbackState keeps its default.
     */
    private static void copyFields(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.folder = from.folder;
        to.managerClassName = from.managerClassName;
        to.titleTemplate = from.titleTemplate;
        to.shortTitle = from.shortTitle;
        to.descriptionSuffix = from.descriptionSuffix;
        to.lastModifiedTime = from.lastModifiedTime;
        to.source = from.source;
        to.kind = from.kind;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
    }

    public int size() {
        // items is public and may be set to null, which counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list means "no current track" (-1). */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public String getUri(int i) {
        AudioItem item = itemAt(i);
        // "" rather than null for an index outside the list.
        return item != null ? item.Uri : "";
    }

    /**
     * True for the same playlist with the same tracks in the same order, even when one is a fresh
     * copy (loaded or expanded again) with its own current track and modes.
     */
    public boolean matches(Playlist other) {
        if (other == null || !ObjectUtils.equal(id, other.id) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.sameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public void shuffle() {
        // Covers every index, so the current track lands at a random position in the new order.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order (the shuffle order under SHUFFLE). A track that ended
     * under ONE_TRACK is played again; a manual move under ONE_TRACK goes on like OFF. Past the
     * last track ALL_TRACKS wraps to the first, otherwise -1 is returned and the index stays.
     * With no current track the first track in play order becomes current.
     */
    public int advance(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
            return -1;
        }
        // ONE_TRACK with no current track falls through to a normal move.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // For example, sequential with 3 tracks and current 2 gives 3. Under OFF that returns -1
        // and keeps 2; under ALL_TRACKS it wraps to 0. With no current track, position -1 gives 0.
        int next = positionOf(currentIndex, order) + 1;
        if (next >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        // Maps the play position back to an item index: order [2,0,1] with current 0 moves from
        // position 1 to position 2, which is item 1.
        currentIndex = indexAt(next, order);
        return currentIndex;
    }

    /**
     * The mirror of a manual advance: before the first track ALL_TRACKS wraps to the last,
     * otherwise -1 is returned and the index stays on the first. With no current track the first
     * track in play order becomes current.
     */
    public int previous() {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
            return -1;
        }
        List<Integer> order = playOrder();
        // -1 when there is no current track, in either mode.
        int pos = positionOf(currentIndex, order);
        int prev;
        if (pos < 0) {
            prev = 0;
        } else if (pos == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            prev = n - 1;
        } else {
            prev = pos - 1;
        }
        currentIndex = indexAt(prev, order);
        return currentIndex;
    }

    /** The shuffle order under SHUFFLE (made again when it no longer fits the items), else null. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Only the size is checked: the same number of different items keeps the old order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static int positionOf(int index, List<Integer> order) {
        // A null order means play order is item order.
        return order == null ? index : order.indexOf(index);
    }

    private static int indexAt(int position, List<Integer> order) {
        return order == null ? position : order.get(position);
    }

    /**
     * Called before the screen hands a playlist to the service. There is nothing global to check:
     * each playlist keeps its own index and shuffle order valid where they change (setCurrentIndex,
     * advance, previous and the loading constructor), so this stays empty.
     */
    public static void checkConsistency() {
    }

    /** A stored playlist needs the app's private files directory, which every installed app has. */
    public static boolean isStored(Context context) {
        return context != null && context.getFilesDir() != null;
    }

    /**
     * Makes a playlist from the track arrays. The manager runs build() on its worker thread while
     * cancel() may come from the main thread, hence the volatile state and the compare-and-set
     * that keeps a cancel from being overwritten.
     */
    public static class PlaylistBuilder {

        public enum Kind { RESOURCES, STORED }

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * The updater needs a volatile field named "state"; renaming or un-volatiling it makes
         * newUpdater fail when the class loads.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistBuilder, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistBuilder.class, State.class, "state");

        public volatile State state = State.PENDING;
        public String id;
        public String name;
        public String managerClassName;
        public String titleTemplate;
        public String shortTitle;
        public String descriptionSuffix;
        public long lastModifiedTime;
        public Kind kind;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        /** The caller sets the fields and passes the track arrays, so the context is not kept. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Replaces the tracks with the ones the four parallel arrays describe. */
        public PlaylistBuilder setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Earlier tracks are dropped; addTracks appends instead.
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /** One track per file; a title, description or type missing from its array counts as "". */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // files sets the number of tracks; the other arrays may be shorter or null.
                    tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            AudioItem.sourceOf(entry(types, i))));
                }
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return (array != null && i < array.length && array[i] != null) ? array[i] : "";
        }

        /** Returns null when the builder was cancelled before or while building. */
        public Playlist build() {
            State before = state;
            // A cancel before the build, or a state change between reading state and the swap,
            // gives null.
            if (before == State.CANCELLED || !STATE.compareAndSet(this, before, State.RUNNING)) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.kind = kind;
            p.source = source;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.managerClassName = managerClassName;
            p.lastModifiedTime = lastModifiedTime;
            p.titleTemplate = titleTemplate;
            p.shortTitle = shortTitle;
            p.descriptionSuffix = descriptionSuffix;
            // A copy, so later addTracks calls leave the built playlist alone.
            p.items = new ArrayList<>(tracks);
            // Becomes -1 when there are no tracks.
            p.setCurrentIndex(0);
            // A cancel that came while building makes this swap fail, and the built playlist is
            // thrown away.
            return STATE.compareAndSet(this, State.RUNNING, State.DONE) ? p : null;
        }

        public void cancel() {
            // A plain write that overrides any state, so it beats RUNNING and the final swap in
            // build fails.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's private files and loads it back. The manager
     * may set CANCELLED from the main thread while a load runs on its worker thread.
     */
    public static class Store {

        public enum State { IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED }

        private static final AtomicReferenceFieldUpdater<Store, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Store.class, State.class, "state");

        public volatile State state = State.IDLE;
        /** System.currentTimeMillis() when the playlist was written; the manager judges age by it. */
        public long timestamp;

        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist p) {
            playlist = p;
        }

        /**
         * Reads filename from the private files. FileNotFoundException (no file) reaches the
         * caller as it is; a file that is not a JSON playlist sets FAILED and throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            State before = state;
            // A cancel that came before the load started is kept: nothing is read.
            if (before == State.CANCELLED || !STATE.compareAndSet(this, before, State.LOADING)) {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Returns with the state still CANCELLED and the previous playlist kept.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Every IOException, a missing file included, sets FAILED, but only from LOADING,
                // so a cancel that came first stays CANCELLED.
                STATE.compareAndSet(this, State.LOADING, State.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = fromJson(json);
                // A cancel after parsing makes this swap fail, so the playlist and timestamp stay
                // as they were.
                if (STATE.compareAndSet(this, State.LOADING, State.DONE)) {
                    playlist = p;
                    // 0 for a file written without a stamp.
                    timestamp = json.optLong("timestamp", 0L);
                }
            } catch (JSONException e) {
                STATE.compareAndSet(this, State.LOADING, State.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** Writes the playlist as UTF-8 JSON stamped with the current time; the caller closes out. */
        public void write(DataOutputStream out) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            // Kept in timestamp and also written to the file, so the two values agree.
            timestamp = System.currentTimeMillis();
            try {
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", orNull(p.id));
            json.put("name", orNull(p.name));
            json.put("folder", orNull(p.folder));
            json.put("source", p.source != null ? p.source.name() : JSONObject.NULL);
            json.put("kind", p.kind != null ? p.kind.name() : JSONObject.NULL);
            json.put("managerClassName", orNull(p.managerClassName));
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : JSONObject.NULL);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : JSONObject.NULL);
            // Written as it stands; loading clamps it against the items.
            json.put("currentIndex", p.currentIndex);
            json.put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : JSONObject.NULL);
            json.put("titleTemplate", orNull(p.titleTemplate));
            json.put("shortTitle", orNull(p.shortTitle));
            json.put("descriptionSuffix", orNull(p.descriptionSuffix));
            json.put("lastModifiedTime", p.lastModifiedTime);
            json.put("timestamp", timestamp);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject o = new JSONObject();
                o.put("Title", item.Title);
                o.put("Artist", item.Artist);
                o.put("Album", item.Album);
                o.put("Year", item.Year);
                o.put("Uri", item.Uri);
                o.put("Description", item.Description);
                o.put("source", item.source.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Lenient on purpose: a file written by hand (for example to give a run its own tracks)
         * may leave out anything but its items, and missing values take the defaults.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            // Unlike the other strings, a missing folder reads as "", the assets root, not null.
            p.folder = json.optString("folder", "");
            p.source = enumValue(PlaylistSource.class, string(json, "source"), null);
            p.kind = enumValue(PlaylistBuilder.Kind.class, string(json, "kind"), null);
            p.managerClassName = string(json, "managerClassName");
            p.shuffleMode = enumValue(ShuffleMode.class, string(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = enumValue(RepeatMode.class, string(json, "repeatMode"), RepeatMode.OFF);
            p.titleTemplate = string(json, "titleTemplate");
            p.shortTitle = string(json, "shortTitle");
            p.descriptionSuffix = string(json, "descriptionSuffix");
            p.lastModifiedTime = json.optLong("lastModifiedTime", 0L);
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    // An entry that is not an object throws, which load turns into an IOException.
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("Uri", ""), o.optString("Title", ""),
                            o.optString("Description", ""), AudioItem.sourceOf(o.optString("source", "")));
                    item.Artist = o.optString("Artist", "");
                    item.Album = o.optString("Album", "");
                    item.Year = o.optString("Year", "");
                    p.items.add(item);
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                ArrayList<Integer> list = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    list.add(order.getInt(i));
                }
                // An order that is not a permutation of the items is dropped; advance makes a new one.
                p.shuffleOrder = isPermutation(list, p.size()) ? list : null;
            }
            // For example, a missing index with 3 items gives 0, and a stored 5 with 3 items gives
            // -1.
            p.setCurrentIndex(json.optInt("currentIndex", p.size() > 0 ? 0 : -1));
            return p;
        }

        private static boolean isPermutation(List<Integer> order, int n) {
            if (order.size() != n) {
                return false;
            }
            boolean[] seen = new boolean[n];
            for (int i : order) {
                // An out-of-range or repeated index fails: [0,0,2] for n=3 is rejected.
                if (i < 0 || i >= n || seen[i]) {
                    return false;
                }
                seen[i] = true;
            }
            return true;
        }

        private static Object orNull(String s) {
            return s != null ? s : JSONObject.NULL;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null, so both read as null rather
            // than as text.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
            if (name == null) {
                return fallback;
            }
            try {
                // Case and surrounding spaces are ignored (" shuffle " reads as SHUFFLE); an
                // unknown name gives the fallback.
                return Enum.valueOf(type, name.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
