/*
 * Holds an ordered list of AudioItems with a current index and moves through it in list order or
 * in a shuffled order made on demand; the repeat mode decides what happens at the ends.
 * PlaylistBuilder makes the list from parallel resource arrays and expands M3U entries.
 * PlaylistLoader stores a playlist, with its current index, as JSON in an app-private file and
 * restores it. The shared Random is created on first use, and the application context comes from a
 * builder made with one; bundled M3U lists can only be opened after such a builder exists.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a current index and the repeat and shuffle modes that decide which track
 * comes next.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by ensureInitialized().
     */
    private static Random random;
    /**
     * Set by PlaylistBuilder(Context); opens bundled M3U lists for builders made without one.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public PlaylistSource source;
    /**
     * Assets sub-folder of the bundled tracks: the part of the id before '/'.
     */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track; every item lookup treats it as out of range.
     */
    private int currentIndex = -1;
    /**
     * Shuffled play order: position -> item index.
     */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the types array names a "playlist" entry, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only entries that have a matching file are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    private static String folderOf(String id) {
        // "rock/list" gives "rock", while "list", "/list" and null give null, because a slash at
        // index 0 does not count.
        int slash = id != null ? id.indexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : null;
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

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Excludes -1, so when there is no current track not even index -1 matches.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // The URI serves as the item's key, and an index out of range gives null.
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack, so the first equal track wins when the list holds
            // duplicates.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Plain URI equality; a null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Same object, or equal ids that are not null, so two playlists without an id match only
        // when they are the same object.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean sharesShuffleOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two playlists that were never shuffled
        // share an order.
        return other != null && (other == this || Arrays.equals(order, other.order));
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Creates the Random if nothing has yet.
        ensureInitialized();
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each step swaps position i with a random position at or before it, which
        // gives every order the same chance.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track to the front so that shuffling does not jump away from it: [2,
        // 0, 1] with current 1 becomes [1, 0, 2]. With no current track (-1) nothing moves.
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Rebuilt when missing or when the item count has changed, which also moves the current
        // track to the front again.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();
        // Outside shuffle mode a position is the index itself.
        if (playOrder == null) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        // An index not found in the order, such as -1, maps to -1, so advancing from it starts at
        // position 0.
        return -1;
    }

    private int indexAt(int position) {
        int[] playOrder = playOrder();
        return playOrder == null ? position : playOrder[position];
    }

    /**
     * Moves to the next track in play order. Returns false when playback should stop: a track
     * ended at the end of the list with repeat OFF (or the list is empty).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that has ended repeats itself under ONE_TRACK, but a manual skip still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Sequential with 3 tracks and current 2: position 3 is past the end, so a track ending
        // with repeat OFF stops, while a manual skip or ALL_TRACKS wraps to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        // From the first position, or with no current track, this wraps to the last, so 3
        // sequential tracks with current 0 go to 2.
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String ownerClassName;
        public String description;
        public String artwork;
        public String author;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so that another thread can poll the state and cancel while
         * addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // Only stores the application context; id and title stay null unless they are set
            // later.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The four arrays are parallel: entry i of each describes the same track.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track per entry; a "playlist" entry adds the tracks its M3U list names. Stops
         * early when cancelled; a list that can't be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // files sets the count, so titles, descriptions and types need at least as many
            // entries; a list that fails also skips the remaining entries.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                if ("playlist".equals(types[i])) {
                    try {
                        addListedTracks(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // The type name is upper-cased into a TrackType constant; a name with no such
                    // constant throws IllegalArgumentException.
                    items.add(new AudioItem(titles[i], descriptions[i], files[i],
                            AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US))));
                }
            }
            // Also reached after a cancel, so done is true even for a build that was cut short.
            running = false;
            done = true;
            return this;
        }

        /**
         * Reads an M3U list at a URL or bundled in the playlist's assets folder. "#EXTINF:secs,title"
         * names the next entry (secs -1: a live stream); entries with "://" are web tracks, others
         * bundled assets.
         */
        private void addListedTracks(String location, String description) throws IOException {
            String folder = folderOf(id);
            // Web locations are opened directly and others from the assets, under the id's folder
            // when the id has one: id "rock/list" with "a.m3u" opens "rock/a.m3u". Bundled lists
            // need appContext, set by an earlier PlaylistBuilder(Context).
            InputStream in = location.contains("://") ? new URL(location).openStream()
                    : appContext.getAssets().open(folder != null ? folder + "/" + location : location);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String listedTitle = null;
                boolean live = false;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        listedTitle = comma < 0 ? null : line.substring(comma + 1);
                        live = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = !line.contains("://") ? AudioItem.TrackType.ASSET
                                : live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL;
                        items.add(new AudioItem(listedTitle != null ? listedTitle : line.substring(line.lastIndexOf('/') + 1),
                                description, line, type));
                        // The title and live flag apply to one entry only, so the next entry
                        // without its own #EXTINF gets neither.
                        listedTitle = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            // Copies the items, so later addTracks calls do not change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.source = source;
            playlist.folder = folderOf(id);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public boolean isPending() {
            // True only before addTracks has started and before any cancel.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist with its save time as JSON to an app-private file, and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderStatus { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a status set on one thread is seen by another thread polling it.
         */
        public volatile LoaderStatus state = LoaderStatus.PENDING;
        /**
         * When the loaded playlist was saved, in ms.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderStatus.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderStatus.LOADING || state == LoaderStatus.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderStatus.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderStatus.FAILED;
        }

        private boolean moveTo(LoaderStatus next) {
            // moveTo never leaves CANCELLED, so a cancelled loader skips load and save and keeps
            // that status.
            if (state == LoaderStatus.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Throws FileNotFoundException when there is no such file; unreadable JSON fails.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderStatus.LOADING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            // Lines are joined without their breaks, which the JSON text does not need, since the
            // saved strings hold their line breaks as escapes.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONObject saved = json.getJSONObject("playlist");
                Playlist loaded = new Playlist(new ArrayList<AudioItem>());
                loaded.id = string(saved, "id");
                loaded.title = string(saved, "title");
                loaded.description = string(saved, "description");
                loaded.artwork = string(saved, "artwork");
                loaded.author = string(saved, "author");
                // A missing or null source stays null; an unknown enum name throws
                // IllegalArgumentException, which is caught below as a failed load.
                loaded.source = saved.isNull("source") ? null : PlaylistSource.valueOf(saved.getString("source"));
                loaded.folder = string(saved, "folder");
                loaded.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                // repeatMode, shuffleMode, currentIndex and items are required: if any is missing,
                // the JSONException below marks the load FAILED.
                loaded.currentIndex = saved.getInt("currentIndex");
                JSONArray tracks = saved.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
                            string(track, "uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // Both are set only after every field has parsed, so a failed load keeps the
                // previous playlist and timestamp.
                playlist = loaded;
                moveTo(LoaderStatus.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(LoaderStatus.FAILED);
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is also true for an absent key, and save's put with a null value leaves the
            // key out, so null fields come back as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderStatus.SAVING)) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist from the constructor or from an earlier load.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                JSONObject saved = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", tracks);
                // The save time is stored with the playlist, and load reads it back into
                // timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", saved);
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                moveTo(LoaderStatus.DONE);
            } catch (JSONException e) {
                // JSON errors reach the caller as an IOException, the same as write errors.
                throw new IOException(e);
            }
        }
    }
}
