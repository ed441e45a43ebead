/*
 * Loads a saved cache index on IntentService's worker thread and reports the outcome as a local
 * broadcast. read is static, so AudioCacheUpdater reuses it for a cache that is not registered.
 */
package com.bralevio.pasrah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, into a new AudioCacheMap,
 * registers that map under the name (AudioCacheService.registerCache) and broadcasts LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read. Each broadcast carries
 * FILENAME and MERGE_AND_DELETE as they were given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map stored in the app's private file of that name. Throws FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws Exception {
        // Built with the default size and no delete callback; if the file holds more items than
        // that, read's trim drops the oldest ones and deletes their files without telling anyone.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
        // turns into FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bralevio.pasrah.extra.FILENAME");
        String result;
        try {
            // The map is registered only when read succeeds; on either failure nothing is
            // registered.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // Example: a file that holds an unknown status name makes read throw, and the action ends
        // in "broadcast.ERROR".
        Intent broadcast = new Intent("com.bralevio.pasrah.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bralevio.pasrah.extra.FILENAME", filename);
        broadcast.putExtra("com.bralevio.pasrah.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bralevio.pasrah.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
