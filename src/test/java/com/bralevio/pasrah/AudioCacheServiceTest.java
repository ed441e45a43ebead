/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves a fixed byte
 * pattern. Each test starts the service with an action intent. It then picks the worker service
 * that the action started (FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater)
 * from the shadow application's started-service queue and runs that worker by hand with the
 * captured intent. Results are read from the local broadcasts gathered by Broadcasts. setUp starts
 * the server and registers the receiver. tearDown destroys every service the helpers built, clears
 * the named caches from the static registry, and deletes every recorded file together with its
 * downloader temp file.
 */
package com.bralevio.pasrah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioCacheService with its intents, running the worker services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra keys and broadcast actions are built by appending to these prefixes, so X + "FROM_URI"
     * is the full extra name and B + "ERROR" the full action.
     */
    private static final String P = "com.bralevio.pasrah.", X = P + "extra.", B = P + "AudioCache.broadcast.";
    /**
     * The array is static but is refilled with the same values in setUp: byte i holds (byte) i, a
     * pattern that repeats every 256 bytes. assertArrayEquals can therefore tell a full download
     * from a truncated or reordered one.
     */
    private static final byte[] AUDIO = new byte[40000];

    private Application app;
    private HttpServer server;
    private String base;
    private Broadcasts broadcasts;
    /**
     * Paths a test creates or expects the service to create; each is recorded before any assertion
     * can fail so tearDown still deletes it.
     */
    private final List<String> files = new ArrayList<>();
    /** Cache names this test uses; tearDown drops them from the static registry. */
    private final List<String> caches = new ArrayList<>();
    /**
     * Every controller built through run, destroyed in tearDown.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routing: a path starting with /missing answers 404 with a short body. /page answers
            // 200 with the audio bytes but an HTML content type. Any other path answers 200 with
            // the audio bytes typed as audio/mpeg.
            boolean missing = path.startsWith("/missing");
            byte[] body = missing ? "no".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length makes the exchange send a fixed Content-Length rather than
            // chunked encoding.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every broadcast the tests wait for must be in this list, or heard never sees it and
        // times out.
        broadcasts = new Broadcasts(app, B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "ERROR", B + "DELETED",
                                    B + "SAVED", B + "LOADED");
    }

    @After
    public void tearDown() {
        for (ServiceController<?> c : controllers) c.destroy();
        for (String name : caches) AudioCacheService.registerCache(name, null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        server.stop(0);
        for (String f : files) {
            new File(f).delete();
            // Also removes the temp file the downloader writes beside the final path, in case a
            // test stopped before the download finished.
            new File(FileDownloader.tempPath(f)).delete();
        }
    }

    private <T extends Service> ServiceController<T> run(Class<T> c, Intent intent) {
        // Flags 0 and start id 1; tests that send a second intent to the same controller use start
        // id 2.
        ServiceController<T> controller = Robolectric.buildService(c, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    private static Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    private static Intent withUrl(String name, String url) {
        return action(name).putExtra(X + "FROM_URI", url);
    }

    /** The next AudioCache broadcast of that name, others before it dropped. */
    private Intent heard(String name) throws InterruptedException {
        List<Intent> heard = broadcasts.received;
        // Polls while idling the main looper, so the broadcast can be delivered; the shared list
        // is consumed, so a second call for the same name waits for a later broadcast.
        Broadcasts.await(() -> {
            while (!heard.isEmpty() && !heard.get(0).getAction().equals(B + name)) heard.remove(0);
            return !heard.isEmpty();
        });
        return heard.remove(0);
    }

    /** The next started service of that class, others before it dropped. */
    private Intent started(Class<?> c) throws InterruptedException {
        // A one-element array lets the lambda store the match it finds.
        Intent[] found = new Intent[1];
        Broadcasts.await(() -> {
            Intent i;
            // Each queued service is removed as it is read, so services of other classes ahead of
            // the match are lost. A null result means the queue is empty, and await idles the
            // looper and tries again.
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(c.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void downloadStoresTheFileThenFindsItInTheCache() throws Exception {
        String url = base + "/a.mp3";
        ServiceController<AudioCacheService> controller = run(AudioCacheService.class, withUrl("DOWNLOAD", url));
        AudioCacheService service = controller.get();
        // The download only happens when the test runs the captured FileDownloader intent itself.
        run(FileDownloader.class, started(FileDownloader.class));
        Intent downloaded = heard("DOWNLOADED");
        String path = service.getItemPath(url);
        files.add(path);
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        // After a successful download no file remains at the service's temp path.
        assertFalse(new File(service.getTempPath(url)).exists());

        // A second DOWNLOAD for the same URL must answer ALREADY_IN_CACHE with the same TO_PATH
        // instead of starting another downloader.
        controller.withIntent(withUrl("DOWNLOAD", url)).startCommand(0, 2);
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorAreErrors() throws Exception {
        ServiceController<AudioCacheService> controller = run(AudioCacheService.class, action("START"));
        // /page delivers audio bytes under an HTML content type and /missing.mp3 answers 404. Both
        // must give ERROR, leave the item in ERROR status, and leave neither the final file nor
        // its temp file.
        for (String url : new String[]{base + "/page", base + "/missing.mp3"}) {
            controller.withIntent(withUrl("DOWNLOAD", url)).startCommand(0, 2);
            Intent download = started(FileDownloader.class);
            // The target path comes from the downloader's TO_PATH extra because the download never
            // produces a file to ask the service about.
            String path = download.getStringExtra(X + "TO_PATH");
            files.add(path);
            run(FileDownloader.class, download);
            Intent error = heard("ERROR");
            assertEquals(url, error.getStringExtra(X + "FILE"));
            assertNotNull(error.getStringExtra(X + "ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, controller.get().getItem(url).status);
            assertFalse(new File(path).exists());
            assertFalse(new File(FileDownloader.tempPath(path)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/d.mp3";
        ServiceController<AudioCacheService> controller = run(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        // Puts an entry in the map directly with an empty file at its path and the cached flag
        // set, so DELETE has something to remove without a download.
        service.cacheMap.setFilename(url, service.cacheMap.createFilename(url));
        String path = service.getItemPath(url);
        files.add(path);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        service.setItemFlag(url, true);

        controller.withIntent(withUrl("DELETE", url)).startCommand(0, 2);
        assertEquals(path, heard("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        // A delete still running when the service is destroyed.
        new FileOutputStream(path).close();
        service.setItemFlag(url, true);
        // The map is kept before destroy so it can still be checked once the service is gone.
        AudioCacheMap map = service.cacheMap;
        // delete is called directly and the service destroyed at once. DELETED must still arrive
        // and the map must no longer list the URL, so the delete completes even though the service
        // was destroyed.
        service.delete(url);
        controller.destroy();
        assertEquals(path, heard("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(map.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String name = "saved_cache.json";
        caches.add(name);
        ServiceController<AudioCacheService> first = run(AudioCacheService.class, action("START"));
        first.get().switchToCache(name, false);
        // u1 gets priority 3, DOWNLOADED status and the cached flag; u2 gets only priority 1.
        // These values must all come back after the load.
        first.get().setPriorityAndStatus("u1", 3, CacheItem.Status.DOWNLOADED);
        first.get().setItemFlag("u1", true);
        first.get().setPriority("u2", 1);
        first.withIntent(action("SAVE_CACHE")).startCommand(0, 2);
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertEquals(name, heard("SAVED").getStringExtra(X + "FILENAME"));

        // A new service that had this cache current, with nothing in memory.
        AudioCacheService.registerCache(name, null);
        ServiceController<AudioCacheService> second = run(AudioCacheService.class, action("START"));
        second.get().currentFilename = name;
        second.withIntent(action("LOAD_CACHE")).startCommand(0, 2);
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertEquals(name, heard("LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = second.get().getItem("u1");
        assertTrue(item.cached);
        assertEquals(3, item.priority);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(1, second.get().getItem("u2").priority);
    }

    @Test
    public void downloadForAnotherCacheIsWrittenToItsFile() throws Exception {
        String url = base + "/other.mp3", name = "other_cache.json";
        caches.add(name);
        caches.add("current_cache.json");
        ServiceController<AudioCacheService> controller = run(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        // The DOWNLOAD is sent while other_cache.json is current, and the cache is switched before
        // the downloader runs.
        service.switchToCache(name, false);
        controller.withIntent(withUrl("DOWNLOAD", url)).startCommand(0, 2);
        Intent download = started(FileDownloader.class);
        service.switchToCache("current_cache.json", false);
        run(FileDownloader.class, download);
        // After this download, the service starts AudioCacheUpdater, which must be run for the
        // result to reach other_cache.json.
        run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));
        String path = heard("DOWNLOADED").getStringExtra(X + "TO_PATH");
        files.add(path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The now-current cache must not gain the item; it is written only to the cache that was
        // current when the download was requested.
        assertFalse(service.hasItem(url));

        AudioCacheMap saved = AudioCacheLoader.read(app, name);
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        assertEquals(path, saved.getPath(url));
    }

    @Test
    public void mapPastItsSizeDropsTheLeastRecentlyUsedFile() throws Exception {
        final List<String> told = new ArrayList<>();
        // A map of capacity 2 whose listener records key, path and success for each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add(key + " " + path + " " + success));
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            String key = "http://host/lru" + i + ".mp3";
            map.setFilename(key, map.createFilename(key));
            paths[i] = map.getPath(key);
            files.add(paths[i]);
            new File(paths[i]).getParentFile().mkdirs();
            new FileOutputStream(paths[i]).close();
            // Reading lru0 after lru1 is added makes lru1 the least recently used. Adding lru2
            // gives three entries against a capacity of 2, so lru1 alone is evicted: its file is
            // deleted and the listener reports it with success true.
            if (i == 1) map.getItem("http://host/lru0.mp3");
        }
        assertEquals(1, told.size());
        assertEquals("http://host/lru1.mp3 " + paths[1] + " true", told.get(0));
        assertFalse(new File(paths[1]).exists());
        assertFalse(map.hasItem("http://host/lru1.mp3"));
        assertTrue(new File(paths[0]).exists() && map.hasItem("http://host/lru0.mp3"));
    }
}
