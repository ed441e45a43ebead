/*
 * Declares what a bound client can do with the audio cache: start or delete downloads, look up
 * items with their paths and cached state, and set an item's flag, status and priority, with a
 * listener that hears each status change.
 */
package com.bralevio.pasrah;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it: AudioCacheService implements it, and a client gets
 * the service from the LocalBinder that onBind returns.
 */
public interface AudioCache {

    /** Told each time an item's status is set. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUrl, boolean replaceExisting, boolean autoPlay, PendingIntent intent);

    boolean downloadDefault(String fromUrl);

    boolean delete(String fromUrl);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getTempPath(String key);

    void setItemFlag(String key, boolean value);

    void setItemStatus(String key, CacheItem.Status status);

    void setPriorityAndStatus(String key, int priority, CacheItem.Status status);

    void setPriority(String key, int priority);
}
