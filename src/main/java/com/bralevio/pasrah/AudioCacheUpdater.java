/*
 * Records a finished download in a named cache index on IntentService's worker thread, as a
 * foreground service, and broadcasts the result. It uses the registered map if there is one, else
 * reads the file with AudioCacheLoader.read, else starts a new map; it then saves with
 * AudioCacheSaver.write.
 */
package com.bralevio.pasrah;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks
 * KEY as downloaded (cached, DOWNLOADED, its file name taken from PATH) in the cache named
 * AUDIO_CACHE_FILENAME: the registered map, else the map read from that file, else a new one. It
 * then writes that file and broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or
 * ERROR with KEY. It is started through startForegroundService, so it runs in the foreground
 * while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService has to be answered with startForeground.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing but leave the foreground.
        if ("com.bralevio.pasrah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.bralevio.pasrah.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.bralevio.pasrah.extra.KEY");
            String path = intent.getStringExtra("com.bralevio.pasrah.extra.PATH");
            Intent broadcast;
            try {
                // A registered map is changed in place, so whatever holds it sees the new item at
                // once.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        // Only a missing file is handled here; any other read failure reaches the
                        // outer catch and gives ERROR.
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the last path segment is kept, since getPath joins it with the map's
                // directory. Example: ".../audio_cache/ab_0.mp3" gives "ab_0.mp3".
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                // Each set first adds or moves the key and trims, and this one also tells the
                // map's status listener, if it has one.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                broadcast = new Intent("com.bralevio.pasrah.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra("com.bralevio.pasrah.extra.PATH", path);
                broadcast.putExtra("com.bralevio.pasrah.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.bralevio.pasrah.extra.AUTOPLAY", false));
                // The PendingIntent is passed on unchanged, and is null when the start intent had
                // none.
                broadcast.putExtra("com.bralevio.pasrah.extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra("com.bralevio.pasrah.extra.AUTOPLAY_INTENT"));
            } catch (Exception e) {
                broadcast = new Intent("com.bralevio.pasrah.AudioCacheUpdater.broadcast.ERROR");
            }
            // Both outcomes carry the category and KEY; only SAVED carries PATH and the autoplay
            // extras.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.bralevio.pasrah.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
