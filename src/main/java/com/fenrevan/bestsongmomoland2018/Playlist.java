/*
 * Holds a playlist's items and its current index, and steps through them by an order of play. In
 * SEQUENTIAL mode that order is the indices 0 to n-1; in SHUFFLE mode it is a stored permutation,
 * rebuilt whenever its size differs from the item count and led by the current track. previous and
 * advance walk this order and apply the repeat mode. Three nested classes make or keep Playlist
 * instances: PlaylistBuilder and PlaylistExpander add items from parallel string arrays, one per
 * file, and PlaylistLoader writes the fields and items as JSON to a private app file and reads
 * them back. The loader and the expander check a volatile state so that another thread can cancel
 * them midway.
 */
package com.fenrevan.bestsongmomoland2018;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a playlist screen, with the current track and the shuffle and repeat modes that
 * decide which track comes next.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistOrigin { AUTOMATIC, FILE }

    /**
     * It is shared by all playlists and created lazily by prepare, which shuffle calls before
     * using it.
     */
    private static Random random;

    public String playlistId;
    public String folder;
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String source;
    public String category;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    // The order of play in SHUFFLE mode, as item indices
    private final List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * -1 means there is no current track; setCurrentIndex stores -1 for any index outside the
     * items.
     */
    private int currentIndex = -1;

    /** Whether the resource playlist exists: both arrays are found and hold entries. */
    public static boolean exists(Context context, int typesRes, int filesRes) {
        // stringArray gives an empty array for a missing resource, so a missing array also makes
        // this false.
        return stringArray(context, typesRes).length > 0 && stringArray(context, filesRes).length > 0;
    }

    /** Gets the random source for shuffling ready. */
    public static synchronized void prepare() {
        // Because the method is synchronized, two threads cannot both see null and create separate
        // sources.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem get(int index) {
        // An index outside 0 to size-1 gives null rather than an exception, so getCurrent is null
        // when currentIndex is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentItem(int index) {
        // -1 never counts as current, even though currentIndex holds -1 when there is none.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    /**
     * Moves to the track before the current one in the order of play. At the first track it wraps
     * to the last with ALL_TRACKS and stays on the first otherwise.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so position becomes -2 and falls into
        // the wrap rule below. Example: with order [2, 0, 1] and current 2, position is -1, so
        // ALL_TRACKS moves to index 1 and the other modes stay on index 2.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track that comes next. A finished track plays again with ONE_TRACK. After the
     * last track, playing stops with OFF (false, the current track stays) and wraps otherwise.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended repeats under ONE_TRACK; a MANUAL skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position 0 picks the first track of the
        // order. Example: 3 sequential tracks with current 2 give position 3, past the end, so OFF
        // returns false and the other modes wrap to index 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Makes a new random order of play that starts with the current track. */
    public void shuffle() {
        prepare();
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); ++i) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
        // Moving the current index to the front keeps playback going from the track playing now,
        // so advance goes next to the second entry of the order.
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored order is kept while its size matches the items; a changed item count
            // forces a fresh shuffle.
            if (shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // SEQUENTIAL builds a fresh list of 0 to n-1 on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        return order;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean matches(Playlist other) {
        // A null id matches nothing, not even another playlist with a null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same instance. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); ++i) {
            // Items with a null url are skipped, so a null url always gives -1.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The whole stream as UTF-8 text. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The bytes are decoded only after the whole stream is read, so a multi-byte character
        // split across two buffers still decodes correctly.
        return bytes.toString("UTF-8");
    }

    private static String[] stringArray(Context context, int resId) {
        try {
            return context.getResources().getStringArray(resId);
        } catch (Resources.NotFoundException e) {
            // A missing resource counts as an empty array instead of failing.
            return new String[0];
        }
    }

    private static String entry(String[] values, int index) {
        // Titles, descriptions or types shorter than the files array give "" for the missing
        // entries; the files array alone sets the item count.
        return index < values.length ? values[index] : "";
    }

    /** The item of the i-th file, its source taken from its type. */
    private void addItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                AudioItem.Source.fromType(entry(types, i))));
    }

    /**
     * Builds the playlist of a screen. Its storage key names the asset folder of its tracks
     * ("folder/key").
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            // Any resource that is missing becomes an empty array, and with no files the built
            // playlist has no items.
            files = stringArray(context, filesRes);
            titles = stringArray(context, titlesRes);
            descriptions = stringArray(context, descriptionsRes);
            types = stringArray(context, typesRes);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            // lastIndexOf must be above 0: for "music/rock" the folder is "music", while a key
            // with no slash or only a leading one leaves folder null.
            if (storageKey != null && storageKey.lastIndexOf('/') > 0) {
                playlist.folder = storageKey.substring(0, storageKey.lastIndexOf('/'));
            }
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; ++i) {
                playlist.addItem(files, titles, descriptions, types, i);
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile, so a state such as CANCELLED written from another thread is seen by a load or
         * save that is running its loop.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Gives the playlist passed to the constructor or from the last load that read every item,
         * and null before either.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file; a file it cannot read marks the loader
         * failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            String text;
            // Any IOException while opening or reading, a missing file's FileNotFoundException
            // included, sets FAILED and is rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.playlistId = text(json, "playlistId");
                loaded.folder = text(json, "folder");
                loaded.title = text(json, "title");
                loaded.subtitle = text(json, "subtitle");
                loaded.description = text(json, "description");
                loaded.author = text(json, "author");
                loaded.source = text(json, "source");
                loaded.category = text(json, "category");
                loaded.origin = PlaylistOrigin.FILE;
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // turns it into FAILED without throwing, just like malformed JSON.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); ++i) {
                    // A cancel midway returns with the state still CANCELLED and leaves the
                    // previous playlist and timestamp in place.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(entry, "title"), text(entry, "description"),
                            text(entry, "url"), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = text(entry, "artist");
                    item.album = text(entry, "album");
                    item.year = text(entry, "year");
                    loaded.items.add(item);
                }
                // setCurrentIndex turns an index beyond the loaded items into -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                // A cancel that arrives at this point still keeps the loaded playlist; only the
                // state stays CANCELLED.
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoaderState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            String text;
            try {
                JSONObject json = new JSONObject();
                // The save time becomes the file's timestamp, and load reads it back into this
                // field.
                json.put("timestamp", System.currentTimeMillis());
                // JSONObject.put leaves out a key whose value is null, and text() reads a missing
                // key back as null.
                json.put("playlistId", playlist.playlistId);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("source", playlist.source);
                json.put("category", playlist.category);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A cancel while the JSON is built returns before anything is written, so the
                    // existing file stays as it was.
                    if (isCancelled()) {
                        return;
                    }
                    array.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("url", item.url)
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("source", item.source.name()));
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // The file is opened only after the whole text is built, and MODE_PRIVATE replaces any
            // earlier contents.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel that arrives after writing leaves the state CANCELLED even though the file
            // was saved.
            if (!isCancelled()) {
                state = LoaderState.SAVED;
            }
        }

        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null, so either one reads as null
            // rather than as the text "null".
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Makes the items of a playlist from the resource arrays. Created pending; expand runs it and
     * a cancel stops it.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile, so a cancel from another thread stops the expand loop between items.
         */
        private volatile State state = State.PENDING;
        private final Playlist playlist = new Playlist();
        public String title;
        public String subtitle;
        public String description;
        public String author;
        public String source;
        public String category;

        public PlaylistExpander(String playlistId, String folder) {
            playlist.playlistId = playlistId;
            playlist.folder = folder;
        }

        /** Created and not yet expanding. */
        public boolean isStarted() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // Only the first call expands. Later calls, or a call after a cancel, return this
            // unchanged, so items are never added twice.
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            // Cancel is checked before each item, so a cancelled expansion keeps the items added
            // so far, but build then returns null.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                playlist.addItem(files, titles, descriptions, types, i);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The descriptive fields are copied when build runs, so values set after expand still
            // apply; a build before expand gives a playlist with no items.
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.author = author;
            playlist.source = source;
            playlist.category = category;
            return playlist;
        }
    }
}
