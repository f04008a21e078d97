/*
 * Holds the tracks of one playlist, the index of the current track, and the shuffle, repeat and
 * expand modes. A playlist comes from Builder or Expander, which turn four parallel resource
 * arrays into AudioItems through newItem, or from Storage, which reads back the JSON, with the
 * same keys, that Storage.write puts out. advance and previous move currentIndex through play
 * order. In SHUFFLE mode play order is the shuffleOrder list of item indexes, and otherwise it is
 * the item order. All playlists shuffle from one shared Random, which reset replaces.
 */
package com.TelneTia;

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

/**
 * A list of tracks with the current one, the shuffle order and the play modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    /**
     * Shared by every playlist, so reset changes the sequence for all later shuffles.
     */
    private static Random random = new Random();

    String id = "";
    String name = "";
    String description = "";
    String author = "";
    String imageUrl = "";
    String copyright = "";
    String owner = "";
    /**
     * The folder of the assets that asset tracks are read from.
     */
    String folder = "";
    Builder.Source source = Builder.Source.RESOURCES;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order: position p in play order plays items.get(shuffleOrder.get(p));
     * it matches the items only once shuffle has run over the current items.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex accepts any value, and getCurrentItem and
     * isActive give null and false for an index outside the items.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that storage has read from its file.
     */
    Playlist(Storage storage, Context context) throws IOException {
        // Every key is required: a missing key throws JSONException, and an enum name that matches
        // no constant throws IllegalArgumentException; both become one IOException, so callers
        // handle a single failure type.
        try {
            JSONObject json = storage.json;
            id = json.getString("id");
            name = json.getString("name");
            description = json.getString("description");
            author = json.getString("author");
            imageUrl = json.getString("imageUrl");
            copyright = json.getString("copyright");
            owner = json.getString("owner");
            folder = json.getString("folder");
            source = Builder.Source.valueOf(json.getString("source"));
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // currentIndex and shuffleOrder are taken as saved, without checks against the item
            // count; shuffled later rebuilds a SHUFFLE order whose size does not match the items.
            currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.getInt(i));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.getString("title");
                item.artist = track.getString("artist");
                item.album = track.getString("album");
                item.year = track.getString("year");
                item.url = track.getString("url");
                item.description = track.getString("description");
                item.duration = track.getLong("duration");
                item.source = AudioItem.Source.valueOf(track.getString("source"));
                items.add(item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    /**
     * This app's playlist is kept in a saved file, which the playlist manager loads, or expands
     * and saves when it is missing, stale or unreadable.
     */
    static boolean hasSaved(Context context) {
        return true;
    }

    /**
     * Starts shuffling from a new random sequence.
     */
    static void reset() {
        random = new Random();
    }

    /**
     * Assets of a playlist live in the folder named by the first part of its id.
     */
    static String folderOf(String id) {
        // For example "news/today" gives "news", and "a/b/c" gives "a" (cut at the first slash);
        // an id without a slash, or null, gives an empty folder.
        int slash = id == null ? -1 : id.indexOf('/');
        return slash == -1 ? "" : id.substring(0, slash);
    }

    static AudioItem newItem(String file, String title, String description, String type) {
        AudioItem item = new AudioItem();
        item.url = file;
        item.title = title;
        item.description = description;
        item.source = AudioItem.Source.fromType(type);
        return item;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    String getUrlAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    boolean isActive(int index) {
        // An index past the items is never active, so no row is marked for it.
        return index == currentIndex && isValidIndex(index);
    }

    boolean matches(Playlist other) {
        // Playlists match on id and owner alone, whatever their tracks and modes.
        return other != null && Compare.equal(id, other.id) && Compare.equal(owner, other.owner);
    }

    /**
     * Builds the order 0..n-1 and permutes it, so each item appears exactly once; with three items
     * the order could become [2, 0, 1].
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * A SHUFFLE playlist whose shuffle order does not cover its own items, such as an expanded one,
     * gets a new order first.
     */
    private boolean shuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() != items.size()) shuffle();
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Moves to the next track in play order. A finished track plays again with ONE_TRACK; at the
     * end ALL_TRACKS and a manual step wrap to the start, while a finished track with OFF stops.
     * Returns false when there is no track to play.
     */
    boolean advance(AdvanceReason reason) {
        // Example in SHUFFLE with shuffleOrder [2, 0, 1] and currentIndex 0: item 0 sits at
        // position 1, so the next position is 2 and item 1 plays next. From item 1 the next
        // position would be 3, past the end, so a manual step wraps to position 0 and item 2,
        // while a finished track stops unless repeat is ALL_TRACKS.
        if (items.isEmpty()) return false;
        // ONE_TRACK repeats only after a track ends and only when there is a valid current track;
        // a manual step still moves on.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex))
            return true;
        // With no current track (-1) the sequential position is -1 + 1 = 0, and in SHUFFLE indexOf
        // finds nothing and also gives -1, so either way play starts at the first track in play
        // order.
        int position = (shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.TRACK_FINISHED && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        // The position in play order is mapped back to an item index before it is stored.
        currentIndex = shuffled() ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    void previous() {
        if (items.isEmpty()) return;
        // From the first track, or with no current track, the position falls below zero and wraps
        // to the last track in play order; repeat mode does not stop this.
        int position = (shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) - 1;
        if (position < 0) position = items.size() - 1;
        currentIndex = shuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the app's resource arrays.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        String id = "";
        String owner = "";
        Source source = Source.RESOURCES;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * files starts empty, so build makes an empty playlist when setTracks was never called;
         * the other three arrays are read at the same indexes as files and must be at least as
         * long.
         */
        private String[] files = new String[0], titles, descriptions, types;

        public Builder(Context context) {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.owner = owner;
            // The asset folder is derived from the id, so the id must be set before build.
            playlist.folder = folderOf(id);
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++)
                playlist.items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            // Only SHUFFLE playlists get a shuffle order here; a SEQUENTIAL one keeps an empty
            // order.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads a playlist from, and writes one to, the app's files as JSON with the time it was
     * saved.
     */
    public static class Storage {

        public enum State { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a state change such as CANCELLED made on another thread is seen by load
         * while it reads.
         */
        volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, taken from the savedAt key on load or from the clock on
         * write.
         */
        long savedAt;
        JSONObject json;
        /**
         * Set only through Storage(Playlist); write reads it, while load fills json instead.
         */
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing, and an IOException with the state
         * FAILED when it can't be read.
         */
        void load(Context context, String filename) throws IOException {
            state = State.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                // Reading stops at end of file, or once the state turns CANCELLED, which is
                // checked after each read of up to 4096 bytes.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            // A cancelled load returns without an exception, leaving json unset and the state
            // CANCELLED, so callers must check isCancelled before using json.
            if (isCancelled()) return;
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without savedAt fails here too and is treated as unreadable.
                savedAt = json.getLong("savedAt");
                state = State.DONE;
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        void write(DataOutputStream stream) throws IOException {
            // The stamp is taken before the JSON is built and written with it, so savedAt on this
            // object matches the file.
            savedAt = System.currentTimeMillis();
            try {
                JSONObject out = new JSONObject();
                out.put("savedAt", savedAt);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("copyright", playlist.copyright);
                out.put("owner", playlist.owner);
                out.put("folder", playlist.folder);
                out.put("source", playlist.source.name());
                out.put("expandMode", playlist.expandMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                // The keys must match the ones the Playlist(Storage, Context) constructor reads,
                // because it requires every one of them.
                out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                        .put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("url", item.url).put("description", item.description)
                        .put("duration", item.duration).put("source", item.source.name()));
                }
                out.put("items", tracks);
                // The whole playlist goes out as one UTF-8 JSON text; the stream is left open for
                // the caller.
                stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's items from the four resource arrays, checking for cancel between items.
     */
    public static class Expander {

        public enum State { PENDING, EXPANDING, DONE, CANCELLED }

        /**
         * volatile, so a cancel called from another thread is seen between the items of expand.
         */
        volatile State state = State.PENDING;
        String description = "";
        String author = "";
        String imageUrl = "";
        String copyright = "";
        /**
         * Built in place and handed out by getPlaylist only once the state is DONE.
         */
        private final Playlist playlist = new Playlist();

        Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folderOf(id);
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An Expander cancelled before expand starts keeps its CANCELLED state.
            if (!isCancelled()) state = State.EXPANDING;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            for (int i = 0; i < files.length; i++) {
                // A cancel part way through keeps the items added so far and the CANCELLED state,
                // so getPlaylist returns null.
                if (isCancelled()) return this;
                playlist.items.add(newItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.DONE;
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion did not finish.
         */
        Playlist getPlaylist() {
            return state == State.DONE ? playlist : null;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
