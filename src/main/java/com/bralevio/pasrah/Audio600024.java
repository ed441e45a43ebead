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

    private static final String PLAYLIST_ID = "bundled";

    /**
     * The last error that a track info request reported.
     */
    String streamError;

    String infoTitle;
    String infoStreamTitle;
    String infoStreamArtist;
    String infoStreamAlbum;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;

    /**
     * Dialog 2's text, composed from the info fields.
     */
    private String infoText = "";

    /**
     * The track info request under way, or null.
     */
    private StreamInfoTask infoTask;

    private List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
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
        this.adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(this.adapter);
        showTracks(Audio600024_PlaylistManager.getPlaylist());
        final String prefix = Audio600024_PlaylistManager.getPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(Audio600024_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        super.onDestroy();
    }

    /**
     * There is no saved playlist: an empty one is expanded from the bundled arrays and saved.
     */
    private void expandBundledPlaylist() {
        Audio600024_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID,
                                                                              getString(R.string.app_name)).build());
        final Intent intent = new Intent(Audio600024_PlaylistManager.getPrefix() + "action.EXPAND",
                                         null,
                                         this,
                                         Audio600024_PlaylistManager.class);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(final Playlist playlist) {
        this.tracks = (playlist != null && playlist.tracks != null) ? playlist.tracks : new ArrayList<AudioItem>();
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
        showDialog(3);
        this.infoTask = new StreamInfoTask(item.file, new Audio600024$16(this, item));
        this.infoTask.execute();
    }

    /**
     * Null metadata: the request failed. An audio track's tags are read in the background; any
     * other track's info is shown without them.
     */
    private void handleTrackMetadata(final AudioItem item,
                                     final TrackMetadata metadata) {
        if (metadata == null) {
            runOnUiThread(new Audio600024$19(this));
        } else if (metadata.isAudio()) {
            new StreamMetadataReader(new Audio600024$17(this, item)).execute(item.file);
        } else {
            runOnUiThread(new Audio600024$18(this, item));
        }
    }

    /**
     * Composes dialog 2's text from the non-empty info fields, one a line.
     */
    private void composeInfoText() {
        final StringBuilder text = new StringBuilder();
        for (final String line : new String[] {this.infoStreamTitle, this.infoStreamArtist, this.infoStreamAlbum,
                                               this.infoComment, this.infoDescription}) {
            if (line != null && line.length() > 0) {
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

    static void access$3300(final Audio600024 activity,
                            final AudioItem item,
                            final TrackMetadata metadata) {
        activity.handleTrackMetadata(item, metadata);
    }

    static void access$5100(final Audio600024 activity) {
        activity.composeInfoText();
    }

    static void access$5300(final Audio600024 activity) {
        activity.endInfoRequest();
    }

    static void access$5500(final Audio600024 activity) {
        activity.removeInfoDialog();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            return(new AlertDialog.Builder(this)
                   .setTitle(this.infoTitle)
                   .setMessage(this.infoText)
                   .setPositiveButton(android.R.string.ok, null)
                   .create());
        } else if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return(dialog);
        }
        return(super.onCreateDialog(id));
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
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                if (title == null && artist == null && album == null) {
                    return(null);
                }
                return(new StreamMetadata(title, artist, album));
            } catch (final RuntimeException ex) {
                // The stream could not be read: it has no tags to show.
                return(null);
            } finally {
                try {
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
