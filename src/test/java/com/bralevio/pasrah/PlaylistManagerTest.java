/*
 * Tests Audio600024_PlaylistManager under Robolectric. Each check builds an action intent, starts
 * a new service instance with it, and waits through Broadcasts for the expected broadcast. setUp
 * clears the manager's static playlist, because the manager keeps it across tests. The tests cover
 * expanding and saving, loading back fresh and then stale, a missing file, an unreadable file,
 * saving with no playlist, and a load sent after a cancel.
 */
package com.bralevio.pasrah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are P + "action." + name and broadcasts P + "broadcast." + name, while extras use
     * their own fixed prefix.
     */
    private static final String P = Audio600024_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.bralevio.pasrah.PlaylistManager.extra.";

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio600024_PlaylistManager.setPlaylist(null);
        broadcasts = new Broadcasts(app, P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
                                    P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED",
                                    P + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        // An explicit component intent, so it is addressed to the manager service.
        return new Intent(P + "action." + action, null, app, Audio600024_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    private static ServiceController<Audio600024_PlaylistManager> start(Intent intent) {
        // Each call builds a new service instance with start id 1.
        return Robolectric.buildService(Audio600024_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private Intent run(Intent intent, String awaited) {
        // Clearing first matters because Broadcasts.await returns the first match in the list,
        // which could otherwise be a broadcast from an earlier run.
        broadcasts.received.clear();
        start(intent);
        return broadcasts.await(P + "broadcast." + awaited);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void expandSavesThePlaylistThatLoadsBackFreshUntilStale() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander("mix", "Mix");
        base.baseTracks = Collections.singletonList(new AudioItem("http://localhost/b.mp3", "Base", "kept", "audio"));
        // The expand starts from this one base track; its "kept" description is checked again
        // after the reload.
        Audio600024_PlaylistManager.setPlaylist(base.build());

        // EXPAND takes the track files, titles, descriptions and types from resource arrays. With
        // SAVE_AFTER_EXPANDING it also saves, so PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED
        // after.
        Intent expand = intent("EXPAND", "mix.json")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Intent saved = run(expand, "PLAYLIST_SAVED");
        assertEquals("mix.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", broadcasts.received.get(0).getAction());
        assertEquals(PlaylistManagerStatus.SAVED, Audio600024_PlaylistManager.getStatus(app));
        // The base track comes first, followed by the two resource tracks. AudioService's current
        // playlist must match too.
        List<String> expected = List.of("Base", "Track one", "Track two");
        assertEquals(expected, titles(Audio600024_PlaylistManager.getPlaylist()));
        assertEquals(expected, titles(AudioService.sCurrentPlaylist));

        // Clearing the in-memory playlist makes the following load read mix.json from storage.
        Audio600024_PlaylistManager.setPlaylist(null);
        Intent loaded = run(Audio600024_PlaylistManager.createLoadIntent(app, "mix.json"), "PLAYLIST_LOADED");
        assertEquals(PlaylistManagerStatus.FRESH, Audio600024_PlaylistManager.getStatus(app));
        assertEquals("mix.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio600024_PlaylistManager.getPlaylist();
        assertEquals(expected, titles(playlist));
        assertEquals("http://localhost:8080/audio/track2.mp3", playlist.tracks.get(2).file);
        assertEquals("kept", playlist.baseTracks.get(0).description);

        // The file is backdated 60 s against an allowed age of 1000 ms, so this load answers
        // PLAYLIST_NOT_LOADED with STALE instead of loading.
        assertTrue(app.getFileStreamPath("mix.json").setLastModified(System.currentTimeMillis() - 60000));
        Intent stale = run(intent("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L),
                           "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutAReadablePlaylistIsNotLoaded() throws Exception {
        Intent missing = run(Audio600024_PlaylistManager.createLoadIntent(app, "none.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals("none.json", missing.getStringExtra(EXTRA + "FILENAME"));

        // Mode 0 writes a private app file whose content cannot be parsed as a playlist.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent bad = run(Audio600024_PlaylistManager.createLoadIntent(app, "bad.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves the playlist as setUp left it: null.
        assertNull(Audio600024_PlaylistManager.getPlaylist());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // SAVE with no playlist set gives an ERROR broadcast, and the manager's status becomes
        // ERROR_SAVING.
        Intent error = run(intent("SAVE", "x.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio600024_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadAfterCancelInTheSameInstanceIsCancelled() {
        // CANCEL goes in with a null filename, and the LOAD is then sent to the same controller
        // with start id 2 instead of a new instance. That load must report CANCELLED_LOADING.
        ServiceController<Audio600024_PlaylistManager> service = start(intent("CANCEL", null));
        broadcasts.received.clear();
        service.withIntent(Audio600024_PlaylistManager.createLoadIntent(app, "none.json")).startCommand(0, 2);
        Intent error = broadcasts.await(P + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio600024_PlaylistManager.getStatus(app));
    }
}
