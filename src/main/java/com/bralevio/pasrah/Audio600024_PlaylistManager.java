package com.bralevio.pasrah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in the background.
 */
public class Audio600024_PlaylistManager
    extends IntentService {
    /**
     * Every change is mirrored into SharedPreferences by setStatus, so other components can read
     * it through getStatus without a reference to this service.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Playlist currently loaded. It will either be expanded or be a
     * regular playlist.
     */
    private static Playlist sPlaylist;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. The
     * shown code only ever sets it to true, so later loads and expands handled by the same
     * instance report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * The loader instance currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * The expander instance currently in use.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio600024_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio600024_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. Without the max age extra, onHandleIntent
     * would fall back to 86400000 ms (24 h).
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(getPrefix() + "action.LOAD",
                                         null,
                                         context,
                                         Audio600024_PlaylistManager.class);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check when loading.
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
        return(intent);
    }

    /**
     * Load a new playlist through a playlist loader, set the
     * status and store the status in the preferences.
     *
     * @param playlistFilename [in] name of the playlist file.
     * @param maxAgeMillisecs [in] how many millisecs the file is
     * allowed to age before data is considered stale; 0 disables the check.
     * @return either null, a playlist or null because the data is too
     * old to be reused.
     */
    private Playlist loadPlaylist(final String playlistFilename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes does not
                // count towards the age.
                final long ts = System.currentTimeMillis();
                this.playlistLoader.load(this,
                                         playlistFilename);
                // When the loader is cancelled, no status is set here and null is returned;
                // onHandleIntent then reports the cancellation. A FAILED loader is ERROR_LOADING.
                if (!this.playlistLoader.isCancelled()) {
                    if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    } else {
                        // A negative diff, meaning a file timestamp in the future, also counts as
                        // stale. Example: ts 90,000,000 minus timestamp 1,000 gives 89,999,000,
                        // which exceeds a max age of 86,400,000, so the result is STALE.
                        final long diff = ts - this.playlistLoader.timestamp;
                        // Only checks for a stale playlist when the
                        // max age is positive.
                        if (maxAgeMillisecs > 0 &&
                            (diff < 0 || diff > maxAgeMillisecs)) {
                            // The data is too old to be reused.
                            this.setStatus(PlaylistManagerStatus.STALE);
                        } else {
                            playlist = new Playlist(this.playlistLoader,
                                                    this,
                                                    (byte) 0);
                            this.setStatus(PlaylistManagerStatus.FRESH);
                            // AudioService is notified only of fresh loads, not of stale or failed
                            // ones.
                            AudioService.playlistLoaded(playlist);
                        }
                    }
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Access preferences to get the stored playlist manager status.
     *
     * @param context [in] context used for preferences.
     * @return the status of the playlist manager instance.
     */
    static PlaylistManagerStatus getStatus(final ContextWrapper context) {
        // Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException
        // if the stored name matches no constant.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // This preference file name and the "STATUS" key must match the ones used by storeStatus
        // and setStatus.
        final SharedPreferences preferences =
            context.getSharedPreferences("com.bralevio.pasrah.Audio600024.PlaylistManager",
                                         Context.MODE_PRIVATE);

        if (preferences != null &&
            preferences.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS",
                                                                         PlaylistManagerStatus.UNKNOWN.name()));
        }

        return(status);
    }

    /**
     * Prefix of the action strings handled by this service.
     *
     * @return the prefix in string format.
     */
    public static String getPrefix() {
        // Every action and broadcast is this prefix plus a suffix, so senders and receivers must
        // build names through it.
        return("com.bralevio.pasrah.Audio600024.PlaylistManager.");
    }

    /**
     * Setter to set the expanded playlist, which is to be
     * saved on request.
     *
     * @param playlist [in] playlist for saving.
     */
    static void setPlaylist(final Playlist playlist) {
        // Static, so the playlist outlives any single service instance. SAVE and EXPAND work on
        // whatever it holds.
        sPlaylist = playlist;
    }

    /**
     * Save a loaded or expanded playlist to a file;
     * broadcasts successful save and any errors when saving.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING. The error broadcast may
        // then carry no filename.
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            // Kept in the field, so a CANCEL request also marks this saving loader as cancelled.
            // onDestroy leaves it alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Changes the status of the playlist manager
     * and stores it into the preferences.
     *
     * @param newStatus new status of the instance.
     */
    private void setStatus(final PlaylistManagerStatus newStatus) {
        // broadcastError reads this field, so the status must be set before any error is
        // broadcast.
        this.status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /**
     * Broadcast a save message filtered to receivers receptive to this
     * specific broadcast.
     */
    private void broadcastSaved(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME", playlistFilename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the playlist manager status in the preferences of the
     * program.
     *
     * @param key [in] key used for storing the status.
     * @param status [in] the actual status to store.
     */
    private void storeStatus(final String key,
                             final PlaylistManagerStatus status) {
        final SharedPreferences preferences =
            getSharedPreferences("com.bralevio.pasrah.Audio600024.PlaylistManager",
                                 Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously. That blocking is acceptable because setStatus is
                // reached only from onHandleIntent on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts errors, including status.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status set just before the call, so receivers can tell why the action
        // failed.
        intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Getter to get the expanded/loaded playlist.
     *
     * @return playlist data.
     */
    static Playlist getPlaylist() {
        // Null until a load or expand has succeeded, or until setPlaylist is called.
        return(sPlaylist);
    }

    /**
     * Returns true if an expander is currently in progress.
     *
     * @param context [in] context to be given by service.
     * @return true if an expander is currently in progress,
     * otherwise returns false.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These helpers read the stored status, not the field. A status such as LOADING therefore
        // persists after the instance or the process that stored it has gone.
        final PlaylistManagerStatus status = getStatus(context);

        return(status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Returns true if the current data in progress is loading or
     * expanding.
     *
     * @param context [in] context to be given by service.
     * @return true if loading or expanding is in progress,
     * otherwise returns false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);

        return(status == PlaylistManagerStatus.LOADING ||
               status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Returns true if the current data in progress is saving or
     * expanding.
     *
     * @param context [in] context to be given by service.
     * @return true if saving or expanding is in progress,
     * otherwise returns false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);

        return(status == PlaylistManagerStatus.SAVING ||
               status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled unless a save is in progress.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (this.playlistLoader != null &&
                (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                 this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (this.playlistExpander != null &&
            (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
             this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding is already true
                // while the load runs.
                this.setStatus(PlaylistManagerStatus.LOADING);
                final String filename =
                    intent.getStringExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs =
                    intent.getLongExtra("com.bralevio.pasrah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        DateUtils.DAY_IN_MILLIS);
                if (filename == null ||
                    "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // This function can result in the manager's
                    // status changing to one of the following values:
                    // FRESH, STALE, NOT_FOUND, ERROR_LOADING.
                    final Playlist playlist = this.loadPlaylist(filename,
                                                                maxAgeMillisecs);
                    // Cancellation takes priority: even a successfully loaded playlist is
                    // discarded here.
                    if (this.cancelled ||
                        (this.playlistLoader != null &&
                         this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null &&
                         this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        // A null playlist carries the status left by loadPlaylist: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist != null) {
                            if (playlist == null) {
                            } else {
                                final Intent playlistIntent =
                                    new Intent();

                                playlistIntent.setAction(getPrefix() +
                                                         "broadcast.PLAYLIST_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist itself is kept in the manager
                                // and only its id is sent with the intent.
                                sPlaylist = playlist;
                                playlistIntent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME",
                                                        filename);
                                playlistIntent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.PLAYLIST_ID",
                                                        playlist.id);
                                this.broadcaster.sendBroadcast(playlistIntent);
                            }
                        } else {
                            final Intent playlistNotLoaded = new Intent();

                            playlistNotLoaded.setAction(getPrefix() +
                                                        "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra("com.bralevio.pasrah.PlaylistManager.extra.STATUS",
                                                       this.status.name());
                            playlistNotLoaded.putExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME",
                                                       filename);
                            this.broadcaster.sendBroadcast(playlistNotLoaded);
                        }
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistManagerStatus.EXPANDING);
                final Playlist initialPlaylist = sPlaylist;

                if (initialPlaylist == null) {
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    // The unexpanded id is captured first, so error broadcasts refer to the
                    // playlist the caller asked to expand.
                    final String unexpandedId = initialPlaylist.id;
                    final String filename;
                    // Retrieves the resource ids of the resource arrays.
                    final int filesResId = intent.getIntExtra("com.bralevio.pasrah.PlaylistManager.extra.FILES_RES_ID",
                                                              0);
                    final int titlesResId = intent.getIntExtra("com.bralevio.pasrah.PlaylistManager.extra.TITLES_RES_ID",
                                                               0);
                    final int descriptionsResId = intent.getIntExtra("com.bralevio.pasrah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                     0);
                    final int trackTypesResId = intent.getIntExtra("com.bralevio.pasrah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                   0);
                    filename =
                        intent.getStringExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME");
                    final boolean saveAfter;
                    // An empty filename disables saving after the expand. A null filename passes
                    // this check, and the later save then fails with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter =
                            intent.getBooleanExtra("com.bralevio.pasrah.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                   false);
                    } else {
                        saveAfter = false;
                    }
                    final Playlist playlist;
                    if (this.cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        playlist = null;
                    } else {
                        if (initialPlaylist == null) {
                            playlist = null;
                        } else {
                            final Resources resources = this.getResources();

                            if (resources == null) {
                                playlist = null;
                            } else {
                                this.playlistExpander =
                                    new Playlist.PlaylistExpander(initialPlaylist.id,
                                                                  initialPlaylist.name);
                                if (this.playlistExpander == null) {
                                    playlist = null;
                                } else {
                                    final String[] files =
                                        resources.getStringArray(filesResId);
                                    final String[] titles =
                                        resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the base tracks, metadata,
                                    // options and extras of the playlist being expanded.
                                    this.playlistExpander.baseTracks = initialPlaylist.baseTracks;
                                    this.playlistExpander.metadata = initialPlaylist.metadata;
                                    this.playlistExpander.options = initialPlaylist.options;
                                    this.playlistExpander.extras = initialPlaylist.extras;
                                    playlist = this.playlistExpander.expand(files,
                                                                            titles,
                                                                            descriptions,
                                                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // Expander cancellation takes priority over the result, even a non-null one.
                    if (this.playlistExpander != null &&
                        this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            AudioService.playlistExpanded(playlist);
                            if (playlist == null) {
                            } else {
                                final Intent playlistIntent =
                                    new Intent();

                                playlistIntent.setAction(getPrefix() +
                                                         "broadcast.PLAYLIST_EXPANDED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist is kept in the manager
                                // and only its id is sent with the intent.
                                sPlaylist = playlist;
                                playlistIntent.putExtra("com.bralevio.pasrah.PlaylistManager.extra.PLAYLIST_ID",
                                                        playlist.id);
                                this.broadcaster.sendBroadcast(playlistIntent);
                            }
                            if (saveAfter) {
                                // The save runs after the EXPANDED broadcast, so the status then
                                // moves on to SAVING and then to SAVED or ERROR_SAVING.
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            this.broadcastError(null, unexpandedId);
                        }
                    }
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // SAVING is stored before the filename is checked, and savePlaylist stores it
                // again when the filename is valid.
                this.setStatus(PlaylistManagerStatus.SAVING);
                final String filename =
                    intent.getStringExtra("com.bralevio.pasrah.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist holds. Null gives ERROR_SAVING.
                this.savePlaylist(sPlaylist, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Overridden in order to cancel any action that the class might
     * currently be doing.
     *
     * @param intent [in] may have the CANCEL action.
     * @param flags start flags.
     * @param startId a unique int for every start request.
     * @return the result of the superclass.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Sets cancellation flag if cancellation is requested.
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so CANCEL takes effect
            // while another intent is still being handled. The CANCEL intent itself is still
            // queued and is ignored in onHandleIntent.
            if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued.
                // onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }

}
