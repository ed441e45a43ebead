/*
 * Runs as an Android service that keeps the in-memory audio cache, an AudioCacheMap keyed by
 * source URL, and coordinates the helper services that download, save, load and update it.
 * Requests arrive as onStartCommand actions or as direct calls, and are handed to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater or FileDeleter. The helpers' local
 * broadcasts come back to the inner receivers, which update item status and re-broadcast the
 * results under AudioCache action names. A static registry maps cache file names to maps, so a
 * cache can be found by name. savingFilename and loadingFilename hold the save and load in flight,
 * and activeDownloads with pendingDownloads decides when the download notification ends and the
 * cache is saved.
 */
package com.bralevio.pasrah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements AudioCache {

    /**
     * Process-wide registry of cache maps keyed by cache file name, shared by every instance of
     * this service. getMap creates it on first use, so getCache returns null until something has
     * been registered.
     */
    private static Map<String,AudioCacheMap> sCacheMap;


    /**
     * Capacity given to every AudioCacheMap this class creates: in the constructor, in
     * switchToCache and in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }



    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The map being served. switchToCache and a merge-and-delete load replace it, and onDestroy
     * sets it to null, which is why every public accessor checks it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file that cacheMap belongs to, empty until switchToCache sets it. Each
     * download carries it, so its result can be matched back to the cache it was started for.
     */
    String currentFilename = "";

    /**
     * Name of the save in flight. startSaver skips a new request for this same name, and the saver
     * receiver acts only on results that carry it. It is reset to empty by each matching result
     * and in onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadFile skips a repeat request for it, and the CANCELLED,
     * FILE_NOT_FOUND and ERROR loader results act only when they carry this name.
     */
    private String loadingFilename;
    /**
     * Name of a load to start once the current save reports back. loadFile and a completed load of
     * the same name clear it, so it is not started twice.
     */
    private String queuedFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the last confirmed save. hasChangedSinceSave compares it with lastAccessTime.
     */
    private long lastSaveTime;
    /**
     * Time of the last status change or completed load. It moves past lastSaveTime whenever the
     * cache differs from what was last saved.
     */
    private long lastAccessTime;
    /**
     * URLs whose download has been started and has not yet ended. The set is null rather than
     * empty when none remain, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads counted while the foreground notification is up. download raises it, and
     * each result that ends a pending download lowers it. At zero, the cache is saved if it
     * changed and the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Optional extra receiver of status changes. The status listener forwards to it only when it
     * is non-null.
     */
    private AudioCache.StatusListener listener;


    /**
     * Given to every map this service creates or takes over, so deletions the map reports become
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * Builds the map's delete callback. Success broadcasts DELETED with the key and path, and
     * failure broadcasts ERROR with a localized message that names the path.
     */
    private AudioCacheMap.DeleteCallback createDeleteCallback() {
        return new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleted(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    }


    /**
     * Attached to cacheMap in onCreate and whenever another map is switched in. onDestroy detaches
     * it from the map.
     */
    private AudioCache.StatusListener statusListener;

    /**
     * Builds the status listener. Each change first stamps lastAccessTime, so the next conditional
     * save writes the cache. It then broadcasts STATUS_CHANGE with the status name and key, and
     * passes the change on to listener.
     */
    private AudioCache.StatusListener createStatusListener() {
        return new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                lastAccessTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bralevio.pasrah.extra.STATUS", status.name());
                intent.putExtra("com.bralevio.pasrah.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
                if (listener != null)
                    listener.onStatusChanged(key, status);
            }
        };
    }



    /**
     * Creates a map before onCreate, so the accessors have a map from the start. The status
     * listener is only attached to it in onCreate.
     */
    public AudioCacheService() {
        super();
        deleteCallback = createDeleteCallback();
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        statusListener = createStatusListener();
    }





    /**
     * Counts one more active download, then shows the download notification under a fixed id.
     * Later progress updates reuse the same id through notificationManager.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }




    /**
     * Saves the current map under the given name whether or not it has changed. startSaver ignores
     * a null or empty name and a name that is already being saved.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * With no map registered under the name, a fresh empty map is created, registered and made
     * current, and a load from the file starts. When the loader reports LOADED for this name, the
     * receiver calls back here and takes over whatever map is then registered. With a registered
     * map, that map takes over both callbacks. With addToCurrent set, it first absorbs the entries
     * of the map it replaces. currentFilename changes in both cases.
     */
    final void switchToCache(String filename, boolean addToCurrent) {
        AudioCacheMap _map = getCache(filename);
        if (_map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            _map.deleteCallback = deleteCallback;
            _map.statusListener = statusListener;
            // The identity check keeps a map from merging into itself when the name already points
            // at the current map.
            if (addToCurrent && cacheMap!=null && _map!=cacheMap)
                _map.merge(cacheMap);
            cacheMap = _map;
        }
        currentFilename = filename;
    }

    /**
     * Returns true only for a non-null URL with a download outstanding. A null set means no
     * downloads are outstanding.
     */
    final boolean isPending(String fromUrl) {
        return (pendingDownloads!=null && fromUrl!=null && pendingDownloads.contains(fromUrl));
    }




    /**
     * Creates the builder once and reuses it, so progress updates change the text and bar of the
     * same notification. Each caller sets the content text because the builder keeps the last
     * value. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }


    /**
     * Creates the set lazily. Adding a URL that is already pending leaves one entry, so a single
     * result clears it.
     */
    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Example: a status change at t=5000 after a save confirmed at t=4000 gives true. A save
     * confirmed at t=6000 makes it false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return (lastAccessTime > lastSaveTime);
    }

    /**
     * Writes only under currentFilename. With an empty name, startSaver does nothing.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }


    /**
     * Skips a null or empty name and a repeat for the name already loading. The loader runs as an
     * ordinary started service, and its result comes back to AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename!=null && filename.length()>0
            && !filename.equals(loadingFilename)
        ) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.bralevio.pasrah.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(serviceIntent);
            // Starting the queued name here clears the queue, so the saver receiver does not start
            // the same load again.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }


    /**
     * The intent carries only the name, so the map is first registered under that name in the
     * static registry. The saver runs as a foreground service through ContextCompat, and
     * savingFilename marks it in flight until a matching saver result arrives.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFilename)
                ) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, map);
            serviceIntent.putExtra("com.bralevio.pasrah.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(
                    this, serviceIntent
            );
        }
    }


    /**
     * Returns true when the URL is already pending, or when it is cached and its file still
     * exists; in that case the item is set READY and ALREADY_IN_CACHE is broadcast. Returns false
     * with no map, no URL or no network. Otherwise it marks the item QUEUED, gives it a new file
     * name and starts FileDownloader with the target path, autoplay data and the current cache
     * name. The URL then stays pending until a downloader or updater result ends it.
     */
    public final boolean download(String fromUrl, boolean replaceExisting, boolean autoPlay, PendingIntent intent) {
        if (isPending(fromUrl)) {
            return true;
        }
        if (cacheMap==null || fromUrl==null || fromUrl.length()==0) {
            return false;
        }

        // A cached flag is not enough on its own; the file must still be on disk. If the file is
        // gone, the download goes ahead and the entry gets a new file name.
        if (!replaceExisting && cacheMap.isCached(fromUrl)) {
            String toPath = cacheMap.getPath(fromUrl);
            File _f = new File(toPath);
            if (_f.exists()) {
                cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUrl, toPath);
                return true;
            }
        }

        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        // The foreground notification is started only once the download will run, since only its
        // end takes the count down again.
        startForegroundNotification(
                buildNotification()
                        .setContentText("")
                        .build()
        );

        cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
        // mkdirs creates any missing parents of the cache directory before the downloader writes
        // into it, and does nothing when the directory already exists.
        new File(cacheMap.getDirectory()).mkdirs();

        // setFilename stores the new name, so getPath below returns the target path built from it.
        String tempFilename = cacheMap.createFilename(fromUrl);
        cacheMap.setFilename(fromUrl, tempFilename);

        Intent serviceIntent = new Intent(this, FileDownloader.class);

        serviceIntent.putExtra("com.bralevio.pasrah.extra.FROM_URI", fromUrl);
        serviceIntent.putExtra("com.bralevio.pasrah.extra.TO_PATH",  cacheMap.getPath(fromUrl) );
        serviceIntent.putExtra("com.bralevio.pasrah.extra.ACCEPT_HEADER", "audio/*");
        // AUTOPLAY and AUTOPLAY_INTENT come back in the DOWNLOADED broadcast, where the receiver
        // sends the PendingIntent.
        serviceIntent.putExtra("com.bralevio.pasrah.extra.AUTOPLAY", autoPlay);
        // So that we can add it to the cache
        serviceIntent.putExtra("com.bralevio.pasrah.extra.AUDIO_CACHE_FILENAME", currentFilename);
        // Stamps the request with the current time.
        serviceIntent.putExtra("com.bralevio.pasrah.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
            serviceIntent.putExtra("com.bralevio.pasrah.extra.AUTOPLAY_INTENT", intent);
        }
        // OVERWRITE sent to the downloader is always false, independent of replaceExisting, which
        // only decides whether the cache check above is skipped.
        serviceIntent.putExtra("com.bralevio.pasrah.extra.OVERWRITE", false);
        // Tells the downloader that an HTML response is not acceptable for this audio request.
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.bralevio.pasrah.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        startService(serviceIntent);
        // Reached at most once per call. Each call that gets here adds one to activeDownloads and
        // one pending URL, and one result later takes both back.
        addPendingDownload(fromUrl);
        return true;
    }


    /**
     * Downloads without replacing an existing file, without autoplay and without a PendingIntent.
     */
    public final boolean downloadDefault(String fromUrl) {
        return download(fromUrl, false, false, null);
    }


    /**
     * Like the accessors below, it returns a neutral value (empty string, empty item or false)
     * when cacheMap is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return (cacheMap!=null) ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return (cacheMap!=null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return (cacheMap!=null) && cacheMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return (cacheMap!=null) && cacheMap.isCached(key);
    }

    public final String getItemPath(String key) {
        return (cacheMap!=null) ? cacheMap.getPath(key) : "";
    }

    public final String getTempPath(String key) {
        return (cacheMap!=null) ? cacheMap.getTempPath(key) : "";
    }


    /**
     * Sets the item's cached flag through setCached.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cacheMap!=null) cacheMap.setCached(key, value);
    }


    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap!=null) cacheMap.setStatus(key, status);
    }

    public final void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        if (cacheMap!=null) cacheMap.setPriorityAndStatus(key, priority, status);
    }

    public final void setPriority(String key, int priority) {
        if (cacheMap!=null) cacheMap.setPriority(key, priority);
    }


    /**
     * Returns true whenever the URL is cached, even when its path is empty, and false with no map,
     * no URL or an uncached URL. An existing file is deleted in the background, and the entry is
     * uncached and set READY only if that succeeds. A file that is already gone is uncached at
     * once.
     */
    public final boolean delete(String fromUrl) {
        if (cacheMap==null || fromUrl==null || fromUrl.length()==0) {
            return false;
        }
        if (cacheMap.isCached(fromUrl)) {
            final String toPath = cacheMap.getPath(fromUrl);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // This callback runs after the delete finishes, perhaps after onDestroy has
                    // dropped the cacheMap field, so it updates the map this call started with.
                    final AudioCacheMap map = cacheMap;
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                map.setCached(fromUrl, false);
                                map.setStatus(fromUrl, CacheItem.Status.READY);
                                broadcastDeleted(fromUrl, toPath);
                            }
                            else {
                                // On failure the entry stays cached and only an ERROR message with
                                // the path is broadcast.
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                }
                else {
                    // The file is already missing, so the entry is brought in line with the disk
                    // without a delete or a DELETED broadcast.
                    cacheMap.setCached(fromUrl, false);
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }



    /**
     * Each broadcast helper sends a local broadcast with the DEFAULT category. A receiver's filter
     * must list that category to match, as the filters in onCreate do.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load result has been applied. FILENAME is the cache file name.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with the URL key and the path of the removed file.
     */
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.extra.FROM_URI", fromUrl);
        intent.putExtra("com.bralevio.pasrah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with the URL key and the downloaded file's path, from both the downloader and updater
     * receivers.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.extra.FROM_URI", fromUrl);
        intent.putExtra("com.bralevio.pasrah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URL, or the name involved, in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bralevio.pasrah.extra.FILE", fromUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for results that name no file or give no
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that no download was needed and where the existing file is.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bralevio.pasrah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralevio.pasrah.extra.FROM_URI", fromUrl);
        intent.putExtra("com.bralevio.pasrah.extra.TO_PATH",  toPath);
        localBroadcastManager.sendBroadcast(intent);
    }





    // Multi-cache support

    private static Map<String,AudioCacheMap> getMap() {
        // Creates the registry as a ConcurrentHashMap on first use. That map rejects null keys and
        // values, which is why registerCache removes an entry instead of storing null.
        if (sCacheMap == null) {
            sCacheMap = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        return sCacheMap;
    }

    /**
     * Registers the map under the name, or removes the name when the map is null. A null or empty
     * name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename!=null && filename.length()>0) {
            Map<String,AudioCacheMap> _map = getMap();
            if (_map != null) {
                if (map != null) {
                    _map.put(filename, map);
                } else {
                    _map.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name with no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename==null || filename.length()==0) {
            return null;
        }
        return (sCacheMap!=null) ? sCacheMap.get(filename) : null;
    }

    /**
     * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences.
     * apply writes to disk in the background, and wasNotFound reads the same key.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_"
                                    + filename,
                            true
                    );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the flag markNotFound stored for this name, or false when it was never set or the
     * name is empty.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length()>0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean(
                        "notfound_" + filename,
                        false
                );
            }
        }
        return false;
    }





    /**
     * Gives binding clients a LocalBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }


    /**
     * Sets up the broadcast manager, the notification channel and a usable map with the status
     * listener attached, then registers the four receivers. Each receiver is created only while
     * its field is null, so each is registered once per live instance. The saving and loading
     * names are reset, so the first request for any name is not skipped.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The "audio_cache" id must match
        // buildNotification, and the channel is low importance, hidden on the lock screen, without
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY instance is replaced by a new map of this
        // service's own before the status listener is attached to it.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // The receiver must be registered before a download starts, or the downloader's
            // broadcasts would find no one to update the cache.
            IntentFilter intentFilter = new IntentFilter("com.bralevio.pasrah.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bralevio.pasrah.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bralevio.pasrah.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bralevio.pasrah.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bralevio.pasrah.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralevio.pasrah.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bralevio.pasrah.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bralevio.pasrah.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralevio.pasrah.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bralevio.pasrah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bralevio.pasrah.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bralevio.pasrah.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bralevio.pasrah.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bralevio.pasrah.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bralevio.pasrah.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters every receiver first, then starts a save if anything changed. The saver's result
     * can no longer reach this instance. Finally it detaches both callbacks, so a map still held
     * in the static registry no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY means the system does not restart the service after killing it
     * while no new start requests are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bralevio.pasrah.AudioCache.action.START")) {
            // Service started
        }
        else
        if (action.equals("com.bralevio.pasrah.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache does nothing.
            String save_filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
            if ((save_filename==null || save_filename.length()==0)
                    && currentFilename!=null && currentFilename.length()>0) {
                save_filename = currentFilename;
            }
            // If ONLY_IF_CHANGED is omitted from the Intent, the default is false.
            // If ONLY_IF_CHANGED is set to false, then save anyway.
            boolean only_if_changed =
                    intent.getBooleanExtra("com.bralevio.pasrah.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true and no status change since the last confirmed
            // save, no save starts. With the flag false or absent, the save starts either way.
            if (!only_if_changed || hasChangedSinceSave()) {
                saveCache(save_filename);
            }
        }
        else
        if (action.equals("com.bralevio.pasrah.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. loadFile then skips the name if it is already loading.
            String load_filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
            if ((load_filename==null || load_filename.length()==0)
                    && currentFilename!=null && currentFilename.length()>0) {
                load_filename = currentFilename;
            }
            loadFile(load_filename);
        }
        else
        if (action.equals("com.bralevio.pasrah.AudioCache.action.SET_ITEM")) {

        }
        else
        if (action.equals("com.bralevio.pasrah.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one to one onto download's parameters, and its boolean
            // result is dropped.
            String fromFile =
                    intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
            boolean replaceExisting =
                    intent.getBooleanExtra("com.bralevio.pasrah.extra.OVERWRITE", false);
            boolean autoPlay =
                    intent.getBooleanExtra("com.bralevio.pasrah.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.bralevio.pasrah.extra.AUTOPLAY_INTENT");
            download(fromFile, replaceExisting, autoPlay, pendingIntent);
        }
        else
        if (action.equals("com.bralevio.pasrah.AudioCache.action.DELETE")) {
            String fromFile =
                    intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
            delete(fromFile);
        }
        return START_NOT_STICKY;
    }


    /**
     * Handles FileDownloader broadcasts. A result changes cacheMap when its cache name is the
     * current one or the map already holds the URL. A DOWNLOADED result for another cache is also
     * forwarded to AudioCacheUpdater. DOWNLOADED, CANCELLED and ERROR end the pending state, and
     * the last one to end stops the foreground notification.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra("com.bralevio.pasrah.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFilename when the broadcast arrives, not when the download
            // started. A switch of cache in between makes the result count as belonging to another
            // cache.
            boolean isCurrentCache =
                    audioCacheFilename!=null
                        && audioCacheFilename.equals(currentFilename)
            ;

            if ("com.bralevio.pasrah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    // Check if currentFilename matches intent; if not don't do anything
                    if (isCurrentCache
                            || cacheMap.hasItem(fromUrl)
                            ) {
                        String toPath =
                                intent.getStringExtra("com.bralevio.pasrah.extra.TO_PATH");
                        // The URL is marked DOWNLOADING and re-added to the pending set, so the
                        // later result can end it. The progress is then re-broadcast under the
                        // AudioCache DOWNLOADING action.
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.bralevio.pasrah.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.bralevio.pasrah.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.bralevio.pasrah.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.bralevio.pasrah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isCurrentCache
                            || cacheMap.hasItem(fromUrl)
                            ) {
                        String toPath =
                                intent.getStringExtra("com.bralevio.pasrah.extra.TO_PATH");
                        // The entry is marked cached and DOWNLOADED before autoplay fires, so the
                        // played item is already in the cache. A PendingIntent that was cancelled
                        // is ignored.
                        cacheMap.setCached(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay =
                                intent.getBooleanExtra("com.bralevio.pasrah.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(
                                            "com.bralevio.pasrah.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL is removed from the set. A result for the current
                        // cache always counts as pending. Example: two downloads started give
                        // activeDownloads 2; the first DOWNLOADED lowers it to 1 and the
                        // notification stays; the second lowers it to 0, saves if changed and
                        // removes the notification.
                        boolean hasPending =
                                isCurrentCache
                                        || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        if (hasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map was also updated above, so the named cache
                    // file gets the download too.
                    if (!isCurrentCache) {
                        // It's not the current cache; save it there anyway.
                        String toPath =
                                intent.getStringExtra("com.bralevio.pasrah.extra.TO_PATH");
                        if (audioCacheFilename!=null && !audioCacheFilename.isEmpty()
                                && fromUrl!=null && !fromUrl.isEmpty()
                                && toPath!=null && !toPath.isEmpty()
                                ) {
                            // Forwards the downloader's extras plus the cache name, key and path
                            // to AudioCacheUpdater as a foreground service. Its result comes back
                            // to AudioCacheUpdaterReceiver.
                            Intent serviceIntent = new Intent(
                                    "com.bralevio.pasrah.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(
                                    "com.bralevio.pasrah.extra.AUDIO_CACHE_FILENAME", audioCacheFilename
                            );
                            serviceIntent.putExtra("com.bralevio.pasrah.extra.KEY", fromUrl);
                            serviceIntent.putExtra("com.bralevio.pasrah.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Shows the target file's last path segment, found by '/' and otherwise '\\'. For
            // example, "cache/track.mp3" shows "track.mp3", and a path without separators is shown
            // whole. The byte counts default to 0 when absent.
            if ("com.bralevio.pasrah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isCurrentCache
                            || cacheMap.hasItem(fromUrl)
                            ) {
                        long progress =
                                intent.getLongExtra("com.bralevio.pasrah.extra.PROGRESS_BYTES", 0);
                        long total =
                                intent.getLongExtra("com.bralevio.pasrah.extra.TOTAL_BYTES", 0);
                        String toPath =
                                intent.getStringExtra("com.bralevio.pasrah.extra.TO_PATH");
                        // Show only the file name of the target path
                        String shortText = "";
                        if (toPath != null) {
                            shortText = toPath;
                            int start = shortText.lastIndexOf('/');
                            if (start < 0) {
                                start = shortText.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                shortText = shortText.substring(start + 1);
                            }
                        }
                        NotificationCompat.Builder notificationBuilder =
                                buildNotification()
                                        .setContentText(shortText)
                                        .setProgress((int)total, (int)progress, false);
                        Notification notification = notificationBuilder.build();
                        // Updates the existing notification in place under the id startForeground
                        // used, without touching the download count.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download only changes status; no AudioCache broadcast is sent. Its
            // pending state then ends as for DOWNLOADED.
            if ("com.bralevio.pasrah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isCurrentCache
                            || cacheMap.hasItem(fromUrl)
                            ) {
                        cacheMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                        boolean hasPending =
                                isCurrentCache
                                        || isPending(fromUrl);
                        if (hasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The item is set to ERROR. The downloader's message is passed on when non-empty,
            // otherwise a bare ERROR is broadcast.
            if ("com.bralevio.pasrah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isCurrentCache
                            || cacheMap.hasItem(fromUrl)
                            ) {
                        cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                        String message =
                                intent.getStringExtra("com.bralevio.pasrah.extra.ERROR_MESSAGE");
                        if (message!=null && message.length()>0) {
                            broadcastErrorMessage(fromUrl, message);
                        }
                        else {
                            broadcastError();
                        }
                        boolean hasPending =
                                isCurrentCache
                                        || isPending(fromUrl);
                        if (hasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Handles AudioCacheSaver results. Only a result whose FILENAME equals savingFilename counts;
     * one for any other name is ignored. Each matching result clears savingFilename so the name
     * can be saved again, and starts a queued load. Only SAVED stamps lastSaveTime, so after a
     * cancelled or failed save the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralevio.pasrah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Stamping here makes hasChangedSinceSave false until the next status
                        // change or load.
                        lastSaveTime = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.bralevio.pasrah.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.bralevio.pasrah.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(savedIntent);
                        savingFilename = "";
                        // The queued load starts only after the save has ended, whatever its
                        // outcome.
                        if (queuedFilename!=null && queuedFilename.length()>0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                    else {
                        // Filename mismatch; skip
                    }
                }
                else {
                    // Filename missing!
                }
            }
            else
            if ("com.bralevio.pasrah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename!=null && queuedFilename.length()>0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                    else {
                        // Filename mismatch; skip
                    }
                }
                else {
                    // Filename missing!
                }
            }
            else
            if ("com.bralevio.pasrah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename!=null && queuedFilename.length()>0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                    else {
                        // Filename mismatch; skip
                    }
                }
                else {
                    // Filename missing!
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. In merge mode, a
     * file's contents are folded into the current cache and the file is removed. In the normal
     * mode, a load of the current cache file is applied through switchToCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralevio.pasrah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bralevio.pasrah.extra.MERGE_AND_DELETE", false);
                    // Ignored when the file is the current cache itself, or when no map is
                    // registered under its name; nothing is then merged or deleted.
                    if (mergeAndDelete) {
                        /*
                        Switch to the cache loaded from the file, merging the current cache into it,
                        then delete the file.
                        */
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap _map = AudioCacheService.getCache(filename);
                            if (_map!=null) {
                                _map.deleteCallback = deleteCallback;
                                _map.statusListener = statusListener;
                                if (_map != cacheMap && cacheMap != null)
                                    _map.merge(cacheMap);
                                // The loaded map becomes current, but it is registered under
                                // currentFilename, so the current cache name is kept and now holds
                                // the merged entries.
                                cacheMap = _map;
                                AudioCacheService.registerCache(currentFilename, cacheMap);
                                // Delete the cache file, if it exists.
                                File f = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String toPath = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The outcome of deleting the merged file is not reported.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(toPath);
                                }
                                // This updates the list of missing files.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename!=null && filename.length()>0 && sCacheMap!=null) {
                                    // The merged file's own registry entry is dropped, so its
                                    // entries remain only under the current cache name.
                                    sCacheMap.remove(filename);
                                }
                                // Counts as a change, so the merged cache is written at the next
                                // conditional save.
                                lastAccessTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else {
                        // Only a load of the current cache file is applied. A result for any other
                        // name stays in the registry for switchToCache, and frees the loader slot.
                        if (filename.equals(currentFilename)) {
                            // Entries added to the current map while the file was loading are
                            // merged into the loaded map instead of being lost.
                            boolean addToCurrent = true;
                            switchToCache(filename, addToCurrent);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Frees the loader slot, so a later LOAD_CACHE for the same name
                            // starts again.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else
            if ("com.bralevio.pasrah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
                if (filename != null) {
                    // Only the load in flight is reported as cancelled and has its slot freed.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                    else {
                        // Filename mismatch; skip
                    }
                }
                else {
                    // Filename missing!
                }
            }
            else
            if ("com.bralevio.pasrah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
                // In merge mode, a missing file is only recorded in preferences, so wasNotFound
                // reports it later. No broadcast is sent, and loadingFilename is left as it is.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.bralevio.pasrah.extra.MERGE_AND_DELETE",
                        false
                );
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                else {
                    if (filename != null) {
                        // In the normal mode, a missing file for the load in flight is reported as
                        // a bare ERROR and the slot is freed.
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        } else {
                            // Filename mismatch; skip
                        }
                    } else {
                        // Filename missing!
                    }
                }
            }
            else
            if ("com.bralevio.pasrah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.bralevio.pasrah.extra.MERGE_AND_DELETE",
                        false
                );
                // Merge-mode load errors are dropped without any broadcast.
                if (mergeAndDelete) {
                    return;
                }
                else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        } else {
                            // Filename mismatch; skip
                        }
                    } else {
                        // Filename missing!
                    }
                }
            }
        }
    }





    /**
     * Handles AudioCacheUpdater results for downloads written to a cache other than the current
     * one. SAVED fires autoplay and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR all
     * end the key's pending state when it is still pending, lowering the download count. CANCELLED
     * and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralevio.pasrah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bralevio.pasrah.extra.KEY");
                if (key!=null && key.length()>0) {

                    String path = intent.getStringExtra("com.bralevio.pasrah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bralevio.pasrah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentSend =
                                intent.getParcelableExtra("com.bralevio.pasrah.extra.AUTOPLAY_INTENT");
                        if (intentSend != null) {
                            try {
                                intentSend.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the current map did not hold the key, the downloader receiver left it
                    // pending. This result then removes it and lowers activeDownloads. If the key
                    // is not pending, only DOWNLOADED is broadcast.
                    boolean hasPending =
                            isPending(key);
                    if (hasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            // As in the downloader receiver, the last download to end saves a
                            // changed cache and removes the notification.
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else
            if ("com.bralevio.pasrah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bralevio.pasrah.extra.KEY");
                if (key!=null && key.length()>0) {
                    // A cancelled update ends the key's pending state like a saved one, but sends
                    // no broadcast.
                    boolean hasPending =
                            isPending(key);
                    if (hasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.bralevio.pasrah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bralevio.pasrah.extra.KEY");
                if (key!=null && key.length()>0) {
                    // A failed update is handled like a cancelled one: the pending state ends and
                    // no error is broadcast here.
                    boolean hasPending =
                            isPending(key);
                    if (hasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
