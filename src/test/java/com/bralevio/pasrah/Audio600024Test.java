/*
 * Drives the Audio600024 activity and the playlist manager service under Robolectric. Started
 * services are only recorded there, so each test runs the manager itself with the recorded intent,
 * waits for its broadcasts, then checks the listed titles, the saved file and the dialogs. A local
 * HTTP server serves one audio, one HTML and one missing path, so tapping a track gets real
 * responses, while fake metadata is registered for the audio URL only. setUp clears the manager's
 * static playlist before every test so that none carries over.
 */
package com.bralevio.pasrah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio600024Test {
    /**
     * The manager's action prefix; broadcast actions are built by appending to it.
     */
    private static final String P = Audio600024_PlaylistManager.getPrefix();

    private Application app;
    private Broadcasts broadcasts;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static playlist so this test's activity has to load or expand one itself.
        Audio600024_PlaylistManager.setPlaylist(null);
        broadcasts = new Broadcasts(app, P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_SAVED");
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/tagged.mp3", 200, "audio/mpeg");
        serve("/page.html", 200, "text/html");
        serve("/missing.mp3", 404, "text/plain");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int status, String type) {
        server.createContext(path, exchange -> {
            byte[] body = "body".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is sent in advance, so every response, the 404 too, carries the four-byte
            // body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the intent that the activity sent to the playlist manager, as Android would. */
    private void runStartedService() {
        // The activity starts the service asynchronously, so this waits until a start has been
        // recorded before taking it.
        Broadcasts.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1, the values a first start would have.
        Robolectric.buildService(Audio600024_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private static List<String> listed(Audio600024 activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are the track titles as strings.
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledPlaylistThatTheNextStartLoads() {
        Audio600024 first = Robolectric.buildActivity(Audio600024.class).setup().get();
        runStartedService(); // LOAD: no file yet
        runStartedService(); // EXPAND of the bundled arrays, saved after
        broadcasts.await(P + "broadcast.PLAYLIST_SAVED");
        // Only the bundled arrays' titles appear, and the save left the playlist file behind.
        assertEquals(List.of("Track one", "Track two"), listed(first));
        assertTrue(app.getFileStreamPath(Audio600024.PLAYLIST_FILENAME).exists());

        // Clearing the static playlist again makes the second activity read the file instead of
        // reusing the one in memory.
        Audio600024_PlaylistManager.setPlaylist(null);
        Audio600024 second = Robolectric.buildActivity(Audio600024.class).setup().get();
        // One LOAD is enough this time.
        runStartedService();
        broadcasts.await(P + "broadcast.PLAYLIST_LOADED");
        assertEquals(List.of("Track one", "Track two"), listed(second));
        // The file was found, so no EXPAND was started after the load.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tappingATrackShowsItsInfoOrTheFailure() throws Exception {
        // Each track points at one server path: audio with tags, HTML, and a 404.
        String[] files = {url("/tagged.mp3"), url("/page.html"), url("/missing.mp3")};
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
            .expand(files, new String[] {"Tagged", "Page", "Missing"},
                    new String[] {"About tagged", "About page", "About missing"},
                    new String[] {"audio", "audio", "audio"}).build();
        // Saved before the activity starts, so its LOAD finds this playlist instead of expanding
        // the bundled one.
        new Playlist.PlaylistLoader(playlist).save(app, Audio600024.PLAYLIST_FILENAME);
        // Fake tags are registered only for the first URL, so the other tracks have none.
        DataSource tagged = DataSource.toDataSource(files[0], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");

        Audio600024 activity = Robolectric.buildActivity(Audio600024.class).setup().get();
        runStartedService();
        broadcasts.await(P + "broadcast.PLAYLIST_LOADED");

        // The expected text is the title, artist and album from the fake tags, one per line,
        // followed by the description.
        assertEquals("Song\nSinger\nRecord\nAbout tagged", tapAndAwaitInfo(activity, 0, "Tagged"));
        // The HTML track has no tags, so only its description is shown.
        assertEquals("About page", tapAndAwaitInfo(activity, 1, "Page"));

        // The 404 track produces no dialog; the test waits for the failure toast and checks that
        // the activity kept an error mentioning 404.
        shadowOf(activity.getListView()).performItemClick(2);
        String message = app.getString(R.string.unable_to_get_track_info);
        Broadcasts.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.streamError, activity.streamError.contains("404"));
    }

    /** Taps a track and returns the text of the info dialog that comes with its title. */
    private static String tapAndAwaitInfo(Audio600024 activity, int position, String title) {
        shadowOf(activity.getListView()).performItemClick(position);
        Broadcasts.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A progress dialog may be the latest one while the request runs, so the wait ends
            // only at a showing non-progress dialog with the expected title.
            return !(dialog instanceof ProgressDialog) && dialog.isShowing()
                && title.equals(shadowOf(dialog).getTitle().toString());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
