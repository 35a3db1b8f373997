package com.allefen.jassmanak;

import android.content.Context;
import android.content.res.Resources;

import com.allefen.jassmanak.Playlist.PlaylistLoader.LoaderState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An ordered list of {@link AudioItem}s with a current index and play modes.
 *
 * The track arrays of a screen (R.array.&lt;Screen&gt;_track_files|titles|descriptions|types) are
 * parallel. Track types: "asset" (a file in the playlist's asset folder), "url" (a remote audio
 * file), "live" (a live stream) and "section" (an M3U list, an http URL or a path in the asset
 * folder, whose entries become the real items when a manager expands the list).
 *
 * The list's name is the screen's source key ("Audio426932/playlist_..."); the part before the
 * first '/' is the asset folder that holds the screen's assets, so asset items are opened as
 * folder + "/" + url.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_URL = "url";
    private static final String TYPE_LIVE = "live";
    private static final String TYPE_SECTION = "section";

    /**
     * The expander is made from two strings only, so asset sections are read through the
     * application context last handed to a builder, a loader or needsExpansion.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String description;
    public String sourceUrl;
    public String category;
    public String ownerId;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no item is current. Every other value is kept a valid index into items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Run before comparing lists: the shared empty item stands in for "no current item" in those
     * comparisons, and its public fields may have been written to, so it is cleared.
     */
    public static void prepare() {
        final AudioItem empty = AudioItem.empty();
        empty.title = null;
        empty.description = null;
        empty.url = null;
        empty.artist = null;
        empty.album = null;
        empty.year = null;
        empty.source = AudioItem.SourceType.FILE;
    }

    /**
     * True when the arrays hold at least one section entry with a file, so not all tracks are
     * known until a manager expands the list.
     */
    public static boolean needsExpansion(Context ctx, int trackTypesResId, int trackFilesResId) {
        remember(ctx);
        final String[] types = ctx.getResources().getStringArray(trackTypesResId);
        final String[] files = ctx.getResources().getStringArray(trackFilesResId);
        // This stops at the shorter array, so unequal lengths do not throw. A section with an
        // empty file has nothing to fetch and does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_SECTION.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Any other out-of-range value is ignored, and the current index stays as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when no item is current.
        return index != -1 && index == currentIndex;
    }

    public String urlAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Index of this very item object, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This compares identity, not equality, so two items with the same url are told apart.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with this url, or -1.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even an item whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list: the same id, or with no ids the same source key.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        // Once either list has an id, the ids alone decide, and an id never matches a list without
        // one.
        if (id != null || other.id != null) {
            return id != null && id.equals(other.id);
        }
        // Two lists with neither id nor name do not match.
        return name != null && name.equals(other.name);
    }

    /**
     * This exact object.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean sameItems(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.sameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reorders the items at random; the current item stays current.
     */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        // The list holds the same objects afterwards, only reordered, so the current one is found
        // again by identity.
        Collections.shuffle(items);
        currentIndex = current != null ? indexOf(current) : -1;
    }

    /**
     * Moves to the next item; past the last one it wraps only when repeating all tracks. A
     * MANUAL move leaves the track even when repeating one track.
     */
    public void advance(AdvanceReason reason) {
        // From -1 this moves to the first item. At the last item without ALL_TRACKS, the index
        // stays where it is.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // The non-empty check keeps an empty list at -1.
            currentIndex = 0;
        }
    }

    /**
     * Moves to the item before; before the first one it wraps only when repeating all tracks.
     */
    public void previous() {
        // From 0, or from -1, without ALL_TRACKS, the index stays where it is.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // With ALL_TRACKS this goes to the last item, from 0 and from -1 alike.
            currentIndex = items.size() - 1;
        }
    }

    private static void remember(Context ctx) {
        // A null context keeps the last one remembered.
        if (ctx != null) {
            final Context app = ctx.getApplicationContext();
            // The application context is preferred for this static field. ctx is kept only when it
            // gives none.
            appContext = app != null ? app : ctx;
        }
    }

    /**
     * The asset folder of a source key "folder/name"; empty when it has none.
     */
    private static String folderOf(String sourceKey) {
        final int slash = sourceKey != null ? sourceKey.indexOf('/') : -1;
        // A slash at index 0, or no slash, gives "": "Audio426932/playlist_x" gives "Audio426932",
        // while "/x" and "x" give "".
        return slash > 0 ? sourceKey.substring(0, slash) : "";
    }

    private static boolean isHttp(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    /**
     * The item of an asset, url or live track; null for a section or an unknown type.
     */
    private static AudioItem trackItem(String type, String file, String title, String description) {
        if (TYPE_ASSET.equals(type)) {
            return new AudioItem(AudioItem.SourceType.ASSET, file, title, description);
        } else if (TYPE_URL.equals(type)) {
            return new AudioItem(AudioItem.SourceType.FILE, file, title, description);
        } else if (TYPE_LIVE.equals(type)) {
            return new AudioItem(AudioItem.SourceType.LIVE, file, title, description);
        }
        return null;
    }

    static String readAll(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are always decoded as UTF-8, whatever charset the source declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails, so callers need not close it.
            in.close();
        }
    }

    /**
     * Builds a screen's list: the fixed tracks of its arrays, or (for a list that needs expansion)
     * the empty list whose id, source key and modes the manager expands.
     */
    public static class PlaylistBuilder {
        public String appSourceId;
        public String playlistId;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            remember(context);
        }

        /**
         * Adds the asset, url and live tracks of the four parallel arrays; sections are left to
         * the managers' expansion.
         */
        public PlaylistBuilder fromResources(Context ctx, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            final Resources res = ctx.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(trackTypesResId);
            // The files, titles and descriptions arrays must be at least as long as the types
            // array, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < types.length; i++) {
                final AudioItem item = trackItem(types[i], files[i], titles[i], descriptions[i]);
                if (item != null) {
                    items.add(item);
                }
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = appSourceId;
            playlist.folder = folderOf(appSourceId);
            // A mode left unset keeps the defaults SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // The item list is copied, so later builder calls do not change this list. The item
            // objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Expands the track arrays into real items, fetching each section's M3U list (over http, or
     * from the asset folder). Runs on a manager's worker thread; {@link #cancel()} may be called
     * from any thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String sourceUrl;
        public String category;
        public String ownerId;

        private final String playlistId;
        private final String name;
        private final AtomicReference<LoaderState> state = new AtomicReference<>(LoaderState.PENDING);
        private final List<AudioItem> items = new ArrayList<>();
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel arrays, each section replaced by its entries. A
         * section that cannot be read fails the expansion; a cancel stops it.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // This runs only once: a second call, or a call after cancel(), adds nothing.
            if (!state.compareAndSet(LoaderState.PENDING, LoaderState.RUNNING)) {
                return this;
            }
            final String folder = folderOf(name);
            try {
                // A cancel is noticed between tracks. A section fetch already in progress is cut
                // off by cancel() itself.
                for (int i = 0; i < trackTypes.length && !isCancelled(); i++) {
                    if (TYPE_SECTION.equals(trackTypes[i])) {
                        addSection(folder, files[i], descriptions[i]);
                    } else {
                        final AudioItem item = trackItem(trackTypes[i], files[i], titles[i], descriptions[i]);
                        if (item != null) {
                            items.add(item);
                        }
                    }
                }
                // This moves only from RUNNING, so a cancel during the loop stays CANCELLED and
                // build() returns null.
                state.compareAndSet(LoaderState.RUNNING, LoaderState.DONE);
            } catch (IOException | RuntimeException e) {
                // A fetch cut off by cancel() may fail with either; the state then stays
                // CANCELLED.
                e.printStackTrace();
                state.compareAndSet(LoaderState.RUNNING, LoaderState.FAILED);
            }
            return this;
        }

        private void addSection(String folder, String file, String description) throws IOException {
            // An http(s) file is fetched. Anything else is an asset path in the list's folder.
            final boolean remote = isHttp(file);
            final URL base = remote ? new URL(file) : null;
            final String text;
            if (remote) {
                final HttpURLConnection conn = (HttpURLConnection) base.openConnection();
                // The connection is published so that cancel() on another thread can disconnect
                // it.
                connection = conn;
                try {
                    // A cancel that came before the connection was published could not close it.
                    if (isCancelled()) {
                        // The section adds no items, and addTracks stops at the cancel.
                        return;
                    }
                    final int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for section " + file);
                    }
                    text = readAll(conn.getInputStream());
                } finally {
                    // The field is cleared before disconnecting, so cancel() does not reach a
                    // connection that is finished.
                    connection = null;
                    conn.disconnect();
                }
            } else {
                final Context ctx = appContext;
                if (ctx == null) {
                    throw new IOException("No context to read the asset section " + file);
                }
                // A list with no folder reads the file from the asset root.
                text = readAll(ctx.getAssets().open(folder.length() > 0 ? folder + "/" + file : file));
            }
            // Extended M3U: "#EXTINF:<seconds>,<title>" before an entry gives its title; a
            // negative length marks a live stream. Relative entries lie beside the list.
            String title = null;
            boolean live = false;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // The length is the text between "#EXTINF:" (8 characters) and the comma:
                    // "#EXTINF:-1,Radio" is live with the title "Radio", while "#EXTINF:123,Song"
                    // is a file.
                    live = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim().startsWith("-");
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    final AudioItem.SourceType source;
                    final String url;
                    // Every entry of a remote list is remote. An asset list may also name http
                    // URLs.
                    if (remote || isHttp(line)) {
                        url = remote ? new URL(base, line).toString() : line;
                        source = live ? AudioItem.SourceType.LIVE : AudioItem.SourceType.FILE;
                    } else {
                        url = line;
                        // The live flag is ignored for an asset entry. The path is stored as
                        // written, to be opened relative to the list's folder.
                        source = AudioItem.SourceType.ASSET;
                    }
                    final String itemTitle = (title != null && title.length() > 0)
                            ? title : url.substring(url.lastIndexOf('/') + 1);
                    items.add(new AudioItem(source, url, itemTitle, description));
                    // A title and live flag apply to the next entry only.
                    title = null;
                    live = false;
                }
            }
        }

        /**
         * The expanded list, or null when the expansion failed, was cancelled or has not run.
         */
        public Playlist build() {
            if (state.get() != LoaderState.DONE) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.folder = folderOf(name);
            playlist.description = description;
            playlist.sourceUrl = sourceUrl;
            playlist.category = category;
            playlist.ownerId = ownerId;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Thread-safe: marks the expansion cancelled and closes a section fetch in progress.
         */
        public void cancel() {
            // This uses set, not compareAndSet, so a cancel overrides any state, DONE included,
            // and build() then returns null.
            state.set(LoaderState.CANCELLED);
            // The field is read once into a local, because the worker may clear it in the
            // meantime.
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state.get() == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state.get() == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state.get() == LoaderState.RUNNING;
        }
    }

    /**
     * Reads or writes a saved list: a JSON file in the app's files dir holding the save time
     * ("savedAt", ms), the list's fields and its items.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to cancel a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * Save time of the loaded file, in ms.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void moveTo(LoaderState next) {
            // CANCELLED is final: no later step overwrites it.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file and its save time. A file that is not a saved list fails without
         * throwing; a missing file throws FileNotFoundException.
         */
        public void load(Context ctx, String filename) throws IOException {
            remember(ctx);
            moveTo(LoaderState.RUNNING);
            final String text;
            try {
                // openFileInput throws FileNotFoundException for a missing file. The exception
                // reaches the caller after FAILED has been set.
                text = readAll(ctx.openFileInput(filename));
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // A cancel during the read discards the text, so json stays null.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject saved = new JSONObject(text);
                // Without savedAt or an items array, the file counts as not a saved list and json
                // stays null.
                timestamp = saved.getLong("savedAt");
                // The array is only checked for here. Its items are parsed in getPlaylist.
                saved.getJSONArray("items");
                json = saved;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * Builds the list read by {@link #load}.
         */
        public Playlist getPlaylist(Context ctx) throws IOException {
            // Null when no load has got as far as a valid file.
            if (json == null) {
                return null;
            }
            try {
                final Playlist result = new Playlist();
                // A missing key reads back as null. save() leaves out every key whose value is
                // null.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = folderOf(result.name);
                result.description = json.optString("description", null);
                result.sourceUrl = json.optString("sourceUrl", null);
                result.category = json.optString("category", null);
                result.ownerId = json.optString("ownerId", null);
                // An unknown mode or source name throws IllegalArgumentException, which is
                // rethrown below as IOException.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    // source and url are required for each item. The remaining fields may be
                    // absent.
                    final AudioItem item = new AudioItem(AudioItem.SourceType.valueOf(o.getString("source")),
                            o.getString("url"), o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    result.items.add(item);
                }
                // An index that does not fit the items is ignored, leaving -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad saved playlist", e);
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time.
         */
        public void save(Context ctx, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                final JSONObject saved = new JSONObject();
                // load() reads this back into timestamp.
                saved.put("savedAt", System.currentTimeMillis());
                saved.put("id", playlist.id);
                saved.put("name", playlist.name);
                saved.put("description", playlist.description);
                saved.put("sourceUrl", playlist.sourceUrl);
                saved.put("category", playlist.category);
                saved.put("ownerId", playlist.ownerId);
                saved.put("repeatMode", playlist.repeatMode.name());
                saved.put("shuffleMode", playlist.shuffleMode.name());
                saved.put("currentIndex", playlist.currentIndex);
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject o = new JSONObject();
                    o.put("source", item.source.name());
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                saved.put("items", array);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
