/*
 * Holds a screen's tracks plus its navigation state. Builder and PlaylistBuilder make new
 * playlists from resource arrays, and the PlaylistFile constructor restores one that toJson saved,
 * using the same JSON keys. Navigation works on play positions: positionOf turns currentIndex into
 * its place in the order, previous and advance step that place with wrap-around, and indexAt turns
 * it back. currentIndex and playbackState are never saved, so a restored playlist starts with no
 * current track and Stopped.
 */
package com.dalvito.migosnewsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its play order (sequential or shuffled), its repeat mode, the
 * current track and the state the player is in for it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: MANUAL for the next button, TRACK_COMPLETED when the player
     * reached the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String icon;
    public String ownerClassName;
    /**
     * The assets sub-folder of the asset tracks; "" when they sit at the assets root.
     */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * Null unless a builder sets it or the saved JSON names one. PlaylistBuilder always sets
     * RESOURCES.
     */
    public Builder.SourceKind sourceKind;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in SHUFFLE mode: every index of items once.
     */
    public ArrayList<Integer> shuffledItems = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. The value is neither saved nor range-checked when set.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that file has read; nothing else is taken from context.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            // json is filled only by PlaylistFile.read, so the file must be read first. A
            // PlaylistFile made for writing has no json.
            JSONObject json = file.json;
            this.id = string(json, "id");
            this.name = string(json, "name");
            this.title = string(json, "title");
            this.subtitle = string(json, "subtitle");
            this.description = string(json, "description");
            this.icon = string(json, "icon");
            this.ownerClassName = string(json, "ownerClassName");
            // Read with getString rather than string(), so the key must be present or the whole
            // read fails. toJson always writes it.
            this.folder = json.getString("folder");
            // An unknown enum name makes valueOf throw IllegalArgumentException, which the catch
            // below does not turn into an IOException.
            this.source = PlaylistSource.valueOf(json.getString("source"));
            // A JSON null maps back to a null field, matching what toJson writes for an unset
            // kind.
            this.sourceKind = json.isNull("sourceKind") ? null : Builder.SourceKind.valueOf(json.getString("sourceKind"));
            this.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(string(item, "title"), string(item, "url"),
                        string(item, "description"), AudioItem.Source.valueOf(item.getString("source")));
                // artist, album and year are not constructor arguments, so they are copied onto
                // the item afterwards.
                audioItem.artist = string(item, "artist");
                audioItem.album = string(item, "album");
                audioItem.year = string(item, "year");
                this.items.add(audioItem);
            }
            // Taken as saved, with no check against items. previous and advance in SHUFFLE need it
            // to hold each index exactly once.
            array = json.getJSONArray("shuffledItems");
            for (int i = 0; i < array.length(); i++) {
                this.shuffledItems.add(array.getInt(i));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle one exception type for both unreadable and malformed
            // files.
            throw new IOException(e);
        }
    }

    /**
     * True when the screen's saved playlist file, "<screen class simple name>_playlist.json",
     * exists in the app's private files.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // Uses the runtime class of context, so it finds the screen's file only when context is of
        // the screen's class. Any code reading or writing that file must build the same name.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    /**
     * The url of the item at index, or null when index is out of range.
     */
    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * The current track's index; -1 when there is none.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * No range check: -1 clears the current track, and an out-of-range value makes getCurrentItem
     * return null.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /**
     * True when index is the current track and the player is preparing, playing or pausing it.
     */
    public boolean isPlaybackIndex(int index) {
        // Any other state, such as Stopped, gives false even for the current index.
        return index == this.currentIndex && (this.playbackState == AudioService.PlaybackState.Playing
                || this.playbackState == AudioService.PlaybackState.Paused
                || this.playbackState == AudioService.PlaybackState.Preparing);
    }

    /**
     * Makes the track before the current one in the play order current, wrapping from the first
     * to the last, and returns its index; -1 for an empty playlist.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // With no current track, positionOf gives -1, so position is -2 and the last track in the
        // play order is chosen. For example, SEQUENTIAL with three tracks and current 0 gives
        // position -1, which wraps to index 2. Unlike advance, this wraps whatever repeatMode
        // says.
        int position = positionOf(this.currentIndex) - 1;
        this.currentIndex = indexAt(position >= 0 ? position : size() - 1);
        return this.currentIndex;
    }

    /**
     * Makes the next track in the play order current and returns its index. At a track's end
     * (TRACK_COMPLETED) ONE_TRACK keeps the same track; past the last track the order wraps round
     * for MANUAL and for ALL_TRACKS, while TRACK_COMPLETED with OFF returns -1 and leaves the
     * current track as it is, as does an empty playlist.
     */
    public int advance(AdvanceReason reason) {
        // Applies only when there is a valid current track. With none, ONE_TRACK falls through and
        // picks the first track like any other mode.
        if (reason == AdvanceReason.TRACK_COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        // With no current track, positionOf gives -1, so this starts at position 0. For example,
        // in SHUFFLE with shuffledItems [2, 0, 1], current 0 sits at position 1, so position 2
        // gives index 1. From current 1, position 3 equals size, so MANUAL wraps to index 2 while
        // TRACK_COMPLETED with OFF returns -1.
        int position = positionOf(this.currentIndex) + 1;
        if (position < size()) {
            this.currentIndex = indexAt(position);
        } else if (size() > 0 && (reason == AdvanceReason.MANUAL || this.repeatMode == RepeatMode.ALL_TRACKS)) {
            this.currentIndex = indexAt(0);
        } else {
            // currentIndex is left unchanged, so the last track stays current after the playlist
            // runs out.
            return -1;
        }
        return this.currentIndex;
    }

    /**
     * Makes a new random play order of all items in shuffledItems.
     */
    public void shuffle() {
        // Built from 0 to size()-1, so it must be redone whenever items changes; both builders
        // call it after adding their items. currentIndex is untouched, so the current track keeps
        // its index but gets a new place in the order.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffledItems = order;
    }

    /**
     * True when other is the same screen's playlist: the same id and owner.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Items are not compared, so two versions of one screen's playlist with different tracks
        // count as the same. Two null ids match.
        return other != null && ObjectUtils.areEqual(this.id, other.id)
                && ObjectUtils.areEqual(this.ownerClassName, other.ownerClassName);
    }

    /**
     * The position of index in the play order; -1 when it is not there.
     */
    private int positionOf(int index) {
        // In SEQUENTIAL the index is returned as is, even when it is -1 or out of range.
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffledItems.indexOf(index) : index;
    }

    /**
     * position must be in 0..size()-1. In SHUFFLE, get throws outside that range; in SEQUENTIAL
     * the number is returned as is.
     */
    private int indexAt(int position) {
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffledItems.get(position) : position;
    }

    /**
     * Adds one item per file, its kind from the type word of the same position.
     */
    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        // files sets the count. Every other array must be at least as long, or the loop throws
        // ArrayIndexOutOfBoundsException; extra entries are ignored.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.fromType(types[i])));
        }
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // isNull is true for a missing key as well as for an explicit JSON null, so an absent
        // optional field reads as null instead of failing.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Object orNull(Object value) {
        // JSONObject.put with a null value removes the key, so nulls are stored as an explicit
        // JSON null, which string() reads back as null.
        return value != null ? value : JSONObject.NULL;
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        // Read back by PlaylistFile.read, not by the Playlist constructor.
        json.put("timestamp", timestamp);
        json.put("id", orNull(this.id));
        json.put("name", orNull(this.name));
        json.put("title", orNull(this.title));
        json.put("subtitle", orNull(this.subtitle));
        json.put("description", orNull(this.description));
        json.put("icon", orNull(this.icon));
        json.put("ownerClassName", orNull(this.ownerClassName));
        json.put("folder", this.folder);
        json.put("source", this.source.name());
        json.put("sourceKind", this.sourceKind != null ? this.sourceKind.name() : JSONObject.NULL);
        json.put("shuffleMode", this.shuffleMode.name());
        json.put("repeatMode", this.repeatMode.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : this.items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", orNull(item.title));
            itemJson.put("url", orNull(item.url));
            itemJson.put("artist", orNull(item.artist));
            itemJson.put("album", orNull(item.album));
            itemJson.put("year", orNull(item.year));
            itemJson.put("description", orNull(item.description));
            // Stored by enum name and restored with valueOf, so renaming a Source constant breaks
            // files already saved.
            itemJson.put("source", item.source.name());
            array.put(itemJson);
        }
        json.put("items", array);
        // The order is saved as is, so a restored SHUFFLE playlist plays in the same order.
        json.put("shuffledItems", new JSONArray(this.shuffledItems));
        return json;
    }

    /**
     * Builds a screen's playlist from its four resource arrays.
     */
    public static class Builder {

        public enum SourceKind {
            RESOURCES
        }

        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public SourceKind sourceKind;
        /**
         * Private and copied out by build, so later setTracks calls do not change a playlist
         * already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Replaces the tracks with one per file: files[i] with titles[i], descriptions[i] and the
         * kind named by types[i].
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears first, so each call replaces the tracks rather than adding to them, unlike
            // PlaylistBuilder.addTracks.
            this.items.clear();
            addItems(this.items, files, titles, descriptions, types);
        }

        /**
         * A playlist with the builder's fields and tracks, its assets at the assets root, and a
         * shuffled order ready.
         */
        public Playlist build() {
            // name, title, subtitle, description and icon are not builder fields, so they stay
            // null.
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.source = this.source;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerClassName = this.ownerClassName;
            playlist.sourceKind = this.sourceKind;
            playlist.items.addAll(this.items);
            // Done even for SEQUENTIAL, so switching to SHUFFLE later finds an order that already
            // covers every item.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Builds an expanded playlist from resource arrays on the playlist manager's worker thread;
     * cancel() may come from another thread.
     */
    public static class PlaylistBuilder {

        public enum BuilderState {
            NEW, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Volatile because cancel() may run on another thread.
         */
        public volatile BuilderState state = BuilderState.NEW;
        public final String id;
        public final String name;
        public String title;
        public String subtitle;
        public String description;
        public String icon;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file, as Builder.setTracks does; nothing once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // After cancel(), every call adds nothing but still returns the builder, so chained
            // calls go on without effect.
            if (!isCancelled()) {
                this.state = BuilderState.RUNNING;
                addItems(this.items, files, titles, descriptions, types);
            }
            return this;
        }

        /**
         * The playlist of the tracks added so far, from resources, with a shuffled order ready;
         * null once cancelled.
         */
        public Playlist build() {
            // Callers must handle null, which means the work was cancelled.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.title = this.title;
            playlist.subtitle = this.subtitle;
            playlist.description = this.description;
            playlist.icon = this.icon;
            playlist.sourceKind = Builder.SourceKind.RESOURCES;
            playlist.items.addAll(this.items);
            playlist.shuffle();
            // Set after the playlist is complete. A cancel() after this point changes the state
            // but not the playlist already returned.
            this.state = BuilderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            this.state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == BuilderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in an app-private file: its fields, its items and the time it was
     * saved. The playlist manager reads and writes it on its worker thread and may cancel it from
     * the main thread.
     */
    public static class PlaylistFile {

        public enum FileState {
            NEW, RUNNING, CANCELLED, FINISHED, FAILED
        }

        /**
         * Volatile since the main thread may set CANCELLED while the worker reads.
         */
        public volatile FileState state = FileState.NEW;
        /**
         * When the playlist was saved, in ms since the epoch.
         */
        public long timestamp;
        /**
         * Only the writing constructor sets playlist and only read sets json, so one instance
         * serves either writing or reading.
         */
        private Playlist playlist;
        private JSONObject json;

        /**
         * A file to read.
         */
        public PlaylistFile() {
        }

        /**
         * A file to write playlist to, saved now.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // Taken when the object is made, not when write runs.
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        /**
         * Writes the playlist and the timestamp as JSON (UTF-8) to out.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // Needs the Playlist constructor, since playlist is null otherwise. Only the raw
                // JSON bytes go out, with no length prefix, so a reader takes the whole stream as
                // one document.
                out.write(this.playlist.toJson(this.timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the app-private file fileName and its timestamp, for the Playlist constructor.
         * Throws FileNotFoundException when the file is absent, IOException when it can't be read
         * or is not such JSON; the state ends FINISHED unless cancelled meanwhile.
         */
        public void read(Context context, String fileName) throws IOException {
            // A state that is already CANCELLED is kept, and the read still goes ahead.
            if (!isCancelled()) {
                this.state = FileState.RUNNING;
            }
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                this.json = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp fails the read just like malformed JSON.
                this.timestamp = this.json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
            // Only a state still RUNNING becomes FINISHED, so a cancel during the read leaves
            // CANCELLED. An exception skips this step, and read itself never sets FAILED.
            if (this.state == FileState.RUNNING) {
                this.state = FileState.FINISHED;
            }
        }
    }
}
