/*
 * Holds a playlist as immutable references: an id, a name, the full track list, the base tracks
 * and three optional string maps. PlaylistLoader turns a playlist into JSON in an app-private file
 * and back, and PlaylistExpander builds one from parallel string arrays appended to base tracks.
 * Both helpers keep a volatile state that another thread may set to CANCELLED, and check it
 * between steps, so a cancelled run stops early and never reaches DONE or EXPANDED. The lists and
 * maps are never copied, so whoever built a playlist shares them with it.
 */
package com.bralevio.pasrah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named list of tracks. An expanded playlist's tracks are its base tracks followed by the items
 * that a PlaylistExpander made from the app's resource arrays.
 */
public final class Playlist {
    /**
     * Required when loading, since the loader reads it with getString; the other fields may be
     * null.
     */
    final String id;
    final String name;
    /**
     * The list a player walks: the base tracks first, then any expanded ones.
     */
    final List<AudioItem> tracks;
    /**
     * Kept apart from tracks so the unexpanded part can be saved and restored on its own.
     */
    final List<AudioItem> baseTracks;
    /**
     * metadata, options and extras are free string maps with no fixed keys; each may be null.
     */
    final Map<String, String> metadata;
    final Map<String, String> options;
    final Map<String, String> extras;

    /**
     * Stores the references as given, without copies.
     */
    private Playlist(final String id,
                     final String name,
                     final List<AudioItem> tracks,
                     final List<AudioItem> baseTracks,
                     final Map<String, String> metadata,
                     final Map<String, String> options,
                     final Map<String, String> extras) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.baseTracks = baseTracks;
        this.metadata = metadata;
        this.options = options;
        this.extras = extras;
    }

    /**
     * Builds a playlist from what a loader read. The context and the flags are taken as the
     * playlist manager passes them; the playlist is the loader's as it is.
     */
    Playlist(final PlaylistLoader loader,
             final Context context,
             final byte flags) {
        // The loader must already hold a playlist, from its saving constructor or from a load that
        // parsed; the new playlist shares that playlist's lists and maps.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.tracks, loader.playlist.baseTracks,
             loader.playlist.metadata, loader.playlist.options, loader.playlist.extras);
    }

    /**
     * Reads a playlist from, or writes it to, one of the app's private files, as JSON that holds
     * every field of the playlist.
     */
    public static final class PlaylistLoader {
        /**
         * PENDING until load or save starts, then RUNNING, ending in DONE, FAILED or CANCELLED.
         */
        enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread while the loader runs on a worker thread.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the loaded file was written, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * The playlist to save, or the one that load read.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        /**
         * For saving: save writes this playlist's fields.
         */
        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            // Read at every step of load and readTracks, so a cancel set from another thread takes
            // effect at the next check.
            return(this.state == LoaderState.CANCELLED);
        }

        /**
         * Reads the playlist file. State FAILED when the file reads but does not parse; a
         * cancelled loader stops where it is.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when reading fails.
         */
        void load(final Context context,
                  final String filename) throws IOException {
            // A loader cancelled before it starts keeps the CANCELLED state and opens no file.
            if (isCancelled()) {
                return;
            }
            this.state = LoaderState.RUNNING;
            final String text;
            // openFileInput throws FileNotFoundException when the app has no file of that name,
            // which reaches the caller with the state left RUNNING.
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the loop; a cancel stops it
                // too, leaving partial text that is never parsed, because of the check just below.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // The file is decoded as UTF-8, matching how save encodes it.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // The file's modification time, read after the stream closes, so the caller can tell
            // how old the saved playlist is.
            this.timestamp = context.getFileStreamPath(filename).lastModified();
            if (isCancelled()) {
                return;
            }
            try {
                // A missing id, a malformed file or a track entry that is not an object raises
                // JSONException; the other keys fall back to null when absent.
                final JSONObject json = new JSONObject(text);
                this.playlist = new Playlist(json.getString("id"),
                                             json.optString("name", null),
                                             readTracks(json.optJSONArray("tracks")),
                                             readTracks(json.optJSONArray("baseTracks")),
                                             readMap(json.optJSONObject("metadata")),
                                             readMap(json.optJSONObject("options")),
                                             readMap(json.optJSONObject("extras")));
            } catch (final JSONException ex) {
                // On a parse failure the playlist field keeps its earlier value, null for a loader
                // made without one.
                this.state = LoaderState.FAILED;
                return;
            }
            // A cancel during parsing leaves the state CANCELLED even though the playlist was
            // already set.
            if (!isCancelled()) {
                this.state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist to the app's private file of that name.
         */
        void save(final Context context,
                  final String filename) throws IOException {
            // Unlike load, save does not check for cancellation before it starts, and it
            // overwrites any CANCELLED state; only a cancel made while it writes keeps the state
            // from becoming DONE.
            this.state = LoaderState.RUNNING;
            final JSONObject json = new JSONObject();
            try {
                // JSONObject.put with a null value stores nothing for that key, so a null name,
                // list or map is left out and reads back as null through the opt calls in load.
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("tracks", writeTracks(this.playlist.tracks));
                json.put("baseTracks", writeTracks(this.playlist.baseTracks));
                json.put("metadata", writeMap(this.playlist.metadata));
                json.put("options", writeMap(this.playlist.options));
                json.put("extras", writeMap(this.playlist.extras));
            } catch (final JSONException ex) {
                // JSON errors surface as IOException, so callers handle a single exception type.
                throw new IOException(ex);
            }
            // MODE_PRIVATE replaces any existing file of that name rather than appending.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!isCancelled()) {
                this.state = LoaderState.DONE;
            }
        }

        private List<AudioItem> readTracks(final JSONArray array) throws JSONException {
            if (array == null) {
                // Null rather than an empty list, so a list that was absent when saved stays null
                // after loading and does not become empty.
                return(null);
            }
            final List<AudioItem> items = new ArrayList<AudioItem>();
            // A cancel returns the tracks read so far; load then does not go on to DONE.
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                final JSONObject item = array.getJSONObject(i);
                // optString with a null fallback turns a missing key into null, which is how
                // writeTracks left out a null field.
                items.add(new AudioItem(item.optString("file", null),
                                        item.optString("title", null),
                                        item.optString("description", null),
                                        item.optString("trackType", null)));
            }
            return(items);
        }

        private static JSONArray writeTracks(final List<AudioItem> items) throws JSONException {
            if (items == null) {
                return(null);
            }
            final JSONArray array = new JSONArray();
            for (final AudioItem item : items) {
                array.put(new JSONObject().put("file", item.file)
                                          .put("title", item.title)
                                          .put("description", item.description)
                                          .put("trackType", item.trackType));
            }
            return(array);
        }

        private static Map<String, String> readMap(final JSONObject object) throws JSONException {
            if (object == null) {
                return(null);
            }
            final Map<String, String> map = new HashMap<String, String>();
            // Every key becomes an entry; the HashMap does not keep the file's key order.
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                map.put(key, object.getString(key));
            }
            return(map);
        }

        private static JSONObject writeMap(final Map<String, String> map) {
            // A null map gives null, which save's put then leaves out of the file.
            return((map == null) ? null : new JSONObject(map));
        }
    }

    /**
     * Makes an expanded playlist: the base tracks followed by one AudioItem for each entry of the
     * parallel arrays given to expand.
     */
    public static final class PlaylistExpander {
        /**
         * PENDING until expand starts, then RUNNING and EXPANDED, unless cancel sets CANCELLED at
         * any point.
         */
        enum ExpanderState {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Set by the caller before build; build copies none of them.
         */
        public List<AudioItem> baseTracks;
        public Map<String, String> metadata;
        public Map<String, String> options;
        public Map<String, String> extras;

        private final String id;
        private final String name;
        /**
         * Grows with every expand call, so two calls append both sets of items.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(final String id,
                         final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one AudioItem for each entry of the four arrays; a cancelled expansion stops.
         */
        PlaylistExpander expand(final String[] files,
                                final String[] titles,
                                final String[] descriptions,
                                final String[] trackTypes) {
            // An expander cancelled before this call adds nothing and stays CANCELLED.
            if (!isCancelled()) {
                this.state = ExpanderState.RUNNING;
                // files sets the count, so titles, descriptions and trackTypes must each be at
                // least as long; with three files the loop makes three items from index 0 to 2.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                // A cancel during the loop leaves only the items added so far.
                if (!isCancelled()) {
                    this.state = ExpanderState.EXPANDED;
                }
            }
            return(this);
        }

        /**
         * Does not look at the state, so a cancelled expansion still builds with whatever items it
         * holds. With two base tracks and three items, tracks holds five entries, the two base
         * tracks first.
         */
        Playlist build() {
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            if (this.baseTracks != null) {
                tracks.addAll(this.baseTracks);
            }
            tracks.addAll(this.items);
            return(new Playlist(this.id, this.name, tracks, this.baseTracks,
                                this.metadata, this.options, this.extras));
        }

        /**
         * Meant for another thread; the volatile state makes the change visible to the running
         * loop at its next check.
         */
        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return(this.state == ExpanderState.CANCELLED);
        }
    }

}
