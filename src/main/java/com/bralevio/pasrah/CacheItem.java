/*
 * Holds the changeable cache state of one URL, starting as no file, not cached, READY and priority
 * 0, and can hand out a separate snapshot of that state.
 */
package com.bralevio.pasrah;

/**
 * One cached URL: the name of its file in the cache directory, whether that file is cached, its
 * download status and its priority. AudioCacheMap holds one per URL.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** The file's name in the cache directory; empty when no file was named yet. */
    String filename = "";
    boolean cached;
    Status status = Status.READY;
    int priority;

    /**
     * The item for a key that the map does not hold: no file, not cached, READY, priority 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy; String and enum values cannot change, so changing the copy never
     * touches this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.cached = cached;
        item.status = status;
        item.priority = priority;
        return item;
    }
}
