/*
 * Shows the playlist's track titles in a list and, when one is tapped, fetches that track's info
 * and shows it in an alert dialog. onCreate fills the list from whatever playlist
 * Audio600024_PlaylistManager already holds, then starts a load of the saved playlist.
 * playlistReceiver either refreshes the list or, when nothing was saved, starts expanding a
 * playlist from bundled resource arrays. A tap shows progress dialog 3 and runs a StreamInfoTask,
 * whose listener routes to a failure toast, a tag read through StreamMetadataReader, or a display
 * without tags. Every display path writes the activity's info fields, composes infoText, then
 * rebuilds and shows dialog 2, which reads its title and message only when it is created.
 */
package com.bralevio.pasrah;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's launcher: lists the playlist's tracks by title, and shows a track's info when it is
 * tapped.
 */
public class Audio600024
    extends ListActivity {
    /**
     * The app's private file that the playlist is saved to and loaded from.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";

    /**
     * Id given to the playlist that expandBundledPlaylist builds from the bundled arrays.
     */
    private static final String PLAYLIST_ID = "bundled";

    /**
     * The last error that a track info request reported.
     */
    String streamError;

    /**
     * Written only by ShowInfoWithTags and ShowInfoWithoutTags; infoTitle becomes dialog 2's
     * title, and the other info fields feed composeInfoText.
     */
    String infoTitle;
    String infoStreamTitle;
    String infoStreamArtist;
    String infoStreamAlbum;
    String infoComment;
    String infoDescription;
    /**
     * Set to true by both display paths and never cleared.
     */
    boolean infoDialogShown;

    /**
     * Dialog 2's text, composed from the info fields.
     */
    private String infoText = "";

    /**
     * The track info request under way, or null.
     */
    private StreamInfoTask infoTask;

    /**
     * Row i of the list shows tracks.get(i).title, so a tapped position indexes straight into this
     * list; showTracks never leaves it null.
     */
    private List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Holds only the titles; the AudioItems stay in tracks, in the same order.
     */
    private ArrayAdapter<String> adapter;

    /**
     * LOADED and EXPANDED both just re-read the manager's current playlist; only NOT_LOADED starts
     * the expansion.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            // The action is built from the same prefix and suffix as the filter in onCreate, so
            // the comparison matches what was registered.
            if ((Audio600024_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                showTracks(Audio600024_PlaylistManager.getPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter has to exist before showTracks runs below, since showTracks clears and
        // refills it.
        this.adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(this.adapter);
        // Shows whatever the manager already holds at once; a null playlist gives an empty list
        // until a broadcast arrives.
        showTracks(Audio600024_PlaylistManager.getPlaylist());
        final String prefix = Audio600024_PlaylistManager.getPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is in place before the load is started, so the load's result broadcast
        // cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(Audio600024_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        if (this.infoTask != null) {
            // Cancels the info request still under way, so that it is not left running for this
            // activity.
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        super.onDestroy();
    }

    /**
     * There is no saved playlist: an empty one is expanded from the bundled arrays and saved.
     */
    private void expandBundledPlaylist() {
        // The manager's playlist is replaced with an empty one before the expansion service is
        // started.
        Audio600024_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID,
                                                                              getString(R.string.app_name)).build());
        final Intent intent = new Intent(Audio600024_PlaylistManager.getPrefix() + "action.EXPAND",
                                         null,
                                         this,
                                         Audio600024_PlaylistManager.class);
        // Each extra passes a resource id rather than the array itself; the four arrays are files,
        // titles, descriptions and track types.
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // Saving under PLAYLIST_FILENAME, the same name the load in onCreate reads, lets a later
        // launch find the expanded playlist.
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(final Playlist playlist) {
        // Example: a null playlist, or one whose tracks is null, gives an empty list and so an
        // empty screen.
        this.tracks = (playlist != null && playlist.tracks != null) ? playlist.tracks : new ArrayList<AudioItem>();
        // Clearing first keeps repeated LOADED or EXPANDED broadcasts from adding the titles
        // twice.
        this.adapter.clear();
        for (final AudioItem item : this.tracks) {
            this.adapter.add(item.title);
        }
    }

    /**
     * A tapped track: its info is asked for in the background, behind a progress dialog.
     */
    @Override
    protected void onListItemClick(final ListView list,
                                   final View view,
                                   final int position,
                                   final long id) {
        final AudioItem item = this.tracks.get(position);
        // Dialog 3 is the indeterminate progress dialog, which stays up until one of the display
        // or failure runnables removes it.
        showDialog(3);
        // The listener captures the tapped item, so the result is matched to this track whatever
        // the list holds later.
        this.infoTask = new StreamInfoTask(item.file, new StreamInfoListener(this, item));
        this.infoTask.execute();
    }

    /**
     * Null metadata: the request failed. An audio track's tags are read in the background; any
     * other track's info is shown without them.
     */
    private void handleTrackMetadata(final AudioItem item,
                                     final TrackMetadata metadata) {
        if (metadata == null) {
            // runOnUiThread runs the runnable at once on the main thread, or posts it there from
            // any other thread, so dialogs are only touched on the main thread.
            runOnUiThread(new ShowInfoFailed(this));
        } else if (metadata.isAudio()) {
            // The reader's result comes back through AsyncTask.onPostExecute, which already runs
            // on the main thread, so no runOnUiThread is needed on this path.
            new StreamMetadataReader(new ShowInfoWithTags(this, item)).execute(item.file);
        } else {
            runOnUiThread(new ShowInfoWithoutTags(this, item));
        }
    }

    /**
     * Composes dialog 2's text from the non-empty info fields, one a line.
     */
    private void composeInfoText() {
        final StringBuilder text = new StringBuilder();
        // Fixed order: title, artist, album, comment, description.
        for (final String line : new String[] {this.infoStreamTitle, this.infoStreamArtist, this.infoStreamAlbum,
                                               this.infoComment, this.infoDescription}) {
            if (line != null && line.length() > 0) {
                // A newline goes only between lines. Example: title "A", artist null, album "",
                // comment "", description "D" gives "A\nD".
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        }
        this.infoText = text.toString();
    }

    /**
     * The info request has ended.
     */
    private void endInfoRequest() {
        this.infoTask = null;
    }

    /**
     * Removes the old info dialog, so that the next showDialog(2) builds it anew.
     */
    private void removeInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // A managed dialog is built once per id and then reused, so this text is read only on the
        // first showDialog(2) after removeDialog(2).
        if (id == 2) {
            return(new AlertDialog.Builder(this)
                   .setTitle(this.infoTitle)
                   .setMessage(this.infoText)
                   .setPositiveButton(android.R.string.ok, null)
                   .create());
        } else if (id == 3) {
            // No message is set, so the dialog shows only the spinner.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return(dialog);
        }
        return(super.onCreateDialog(id));
    }

    /**
     * Receives stream info results for one AudioItem on behalf of the outer activity.
     */
    private static final class StreamInfoListener
        implements StreamInfoTask.Listener {
        /**
         * Held strongly, so the activity stays reachable while the request that owns this listener
         * is alive.
         */
        final Audio600024 outer;

        final AudioItem item;

        StreamInfoListener(final Audio600024 outer,
                           final AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackMetadata(final TrackMetadata metadata) {
            // Passes the item together with its metadata on to the outer activity.
            this.outer.handleTrackMetadata(this.item, metadata);
        }
        /**
         * Other codes leave any earlier streamError in place.
         */
        @Override
        public final void onError(final String s,
                                  final int error) {
            // Only status and connection errors keep the message.
            if (error == StreamInfoTask.ERROR_STATUS
                || error == StreamInfoTask.ERROR_CONNECTION) {
                // Keeps only the text of the latest such error.
                this.outer.streamError = s;
            }
        }

    }

    /**
     * Fills the outer activity's info fields from the stream metadata of one item, then shows
     * dialog 2.
     */
    private static final class ShowInfoWithTags
        implements StreamMetadataListener {
        final Audio600024 outer;
        final AudioItem item;

        ShowInfoWithTags(final Audio600024 outer,
                         final AudioItem i) {
            this.outer = outer;
            this.item = i;
        }

        /**
         * Shows the metadata dialog; the stream fields are left empty
         * when no metadata was found.
         *
         * @param metadata [in] parsed metadata, or null.
         */
        @Override
        public final void onStreamMetadata(final StreamMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.outer.removeDialog(3);
            // Clears infoTask now that the request has produced its result.
            this.outer.endInfoRequest();
            this.outer.infoTitle = item.title;
            if (metadata != null) {
                this.outer.infoStreamTitle = metadata.title;
                this.outer.infoStreamArtist = metadata.artist;
                this.outer.infoStreamAlbum = metadata.album;
            } else {
                // Empty strings rather than null, so readers of these fields never get null on
                // this path.
                this.outer.infoStreamTitle = "";
                this.outer.infoStreamArtist = "";
                this.outer.infoStreamAlbum = "";
            }
            // The comment is always empty on this path.
            this.outer.infoComment = "";
            // The description comes from the playlist item, not from the stream.
            this.outer.infoDescription = this.item.description;
            this.outer.composeInfoText();
            // The flag and every info field are set before showDialog(2), so they already hold
            // this item's values when that call runs.
            this.outer.infoDialogShown = true;
            // Rebuilding is needed because the cached dialog would still show the previous track's
            // text.
            this.outer.removeInfoDialog();
            this.outer.showDialog(2);
        }

    }

    /**
     * Shows the info dialog for one item with all stream fields empty. Unlike ShowInfoWithTags,
     * removeInfoDialog runs here before the fields are assigned.
     */
    private static final class ShowInfoWithoutTags
        implements Runnable {
        final Audio600024 outer;
        final AudioItem item;

        ShowInfoWithoutTags(final Audio600024 outer,
                            final AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.endInfoRequest();
            // This is safe before the assignments because dialog 2 reads the fields only when
            // showDialog(2) rebuilds it below.
            this.outer.removeInfoDialog();
            this.outer.infoTitle = this.item.title;
            this.outer.infoStreamTitle = "";
            this.outer.infoStreamArtist = "";
            this.outer.infoStreamAlbum = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            this.outer.composeInfoText();
            this.outer.infoDialogShown = true;
            this.outer.showDialog(2);
        }

    }

    /**
     * Removes dialog 3 and reports with a long toast that track info could not be obtained.
     */
    private static final class ShowInfoFailed
        implements Runnable {
        final Audio600024 outer;

        ShowInfoFailed(final Audio600024 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; the info fields and any earlier dialog 2 are left
            // unchanged.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer,
                           R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads a stream's tags with the platform's MediaMetadataRetriever in the background, and
     * hands them, or null when there are none, to its listener on the main thread.
     */
    private static final class StreamMetadataReader
        extends AsyncTask<String, Void, StreamMetadata> {
        private final StreamMetadataListener listener;

        StreamMetadataReader(final StreamMetadataListener listener) {
            this.listener = listener;
        }

        @Override
        protected StreamMetadata doInBackground(final String... urls) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The empty header map is passed with the URL, so the stream is requested without
                // extra headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                // Only when all three tags are missing is null returned; otherwise single fields
                // may still be null, and composeInfoText skips them.
                if (title == null && artist == null && album == null) {
                    return(null);
                }
                return(new StreamMetadata(title, artist, album));
            } catch (final RuntimeException ex) {
                // The stream could not be read: it has no tags to show.
                return(null);
            } finally {
                try {
                    // Release sits in finally, so the retriever is freed on the success, null and
                    // exception paths alike.
                    retriever.release();
                } catch (final IOException ex) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(final StreamMetadata metadata) {
            this.listener.onStreamMetadata(metadata);
        }
    }

}
