/*
 * Saves a registered cache index to disk on IntentService's worker thread, as a foreground
 * service, and reports the result by local broadcast. notification and write are static, so
 * AudioCacheUpdater uses them too.
 */
package com.bralevio.pasrah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, then broadcasts SAVED, or ERROR, with FILENAME. It is started through
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they run in the foreground. */
    static Notification notification(Context context) {
        // Built for the "audio_cache" channel id; the saver and the updater both show it under the
        // same notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    /** Writes the map to the app's private file of that name, as AudioCacheMap.write stores it. */
    static void write(Context context, String filename, AudioCacheMap map) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService has to be answered with startForeground.
        startForeground(R.id.audio_download_notification, notification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
        // ERROR is kept when no map is registered under the name, or when writing throws.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (Exception e) {
            }
        }
        Intent broadcast = new Intent("com.bralevio.pasrah.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bralevio.pasrah.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Stops the foreground state and removes the notification after each intent.
        stopForeground(true);
    }
}
