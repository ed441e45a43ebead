/*
 * Keeps the cache's index of URLs to CacheItems in a LinkedHashMap in access order, so every get
 * or put of a key moves it to the most recently used end. Every setter goes through obtain, which
 * adds a missing key, and then calls trim after the lock is released; the callbacks of trim and
 * statusChanged likewise run without the lock. createFilename picks unused file names inside
 * getDirectory(), and write and read round-trip the index as {"items":[...]}.
 */
package com.bralevio.pasrah;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's index: each URL (the key) maps to its CacheItem, kept in least recently used order.
 * Past its size the least recently used entry is dropped, its file deleted and deleteCallback
 * told. Each status set is told to statusListener. The audio files are kept in getDirectory().
 * The map is shared by the main thread and worker services, so every access is synchronized;
 * the callbacks are called outside the lock. write and read store it as JSON.
 */
public class AudioCacheMap {

    /**
     * Told for every trimmed item that had a file name; success is true when the file is gone
     * afterwards.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set from one thread is seen by the others without taking the
     * lock.
     */
    volatile DeleteCallback deleteCallback;
    volatile AudioCache.StatusListener statusListener;

    /**
     * Largest number of items kept; with 0, as in EMPTY, every item set is dropped again at once.
     */
    private final int size;
    private final String directory;
    /** In access order: the first entry is the least recently used one. */
    private final LinkedHashMap<String,CacheItem> items =
            new LinkedHashMap<String,CacheItem>(16, 0.75f, true);

    /**
     * The directory is found without a Context: on Android, java.io.tmpdir is the app's cache
     * directory.
     */
    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        // Only the path is worked out here; the directory is not created.
        directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // get counts as an access, so isCached, getItem and getPath make the key most recently
        // used, while hasItem's containsKey does not.
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** A copy of the key's item, or CacheItem.empty() when the map does not hold the key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // item.copy() is returned instead of the stored item, so callers change nothing in the map
        // through it.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /** The item's file in the directory, or "" when the item has no file name. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.filename.length() == 0) {
            return "";
        }
        return new File(directory, item.filename).getPath();
    }

    /** Where a download of the item's file is written until it completes. */
    public String getTempPath(String key) {
        String path = getPath(key);
        // An item without a file has no temp path either, and gives "".
        return (path.length() > 0) ? FileDownloader.tempPath(path) : "";
    }

    /**
     * A new file name for a download of url: no item of the map has it, and no such file (nor its
     * temp file) exists. It keeps the URL's extension, if it has a plain one.
     */
    public synchronized String createFilename(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String extension = path.substring(path.lastIndexOf('/') + 1);
        int dot = extension.lastIndexOf('.');
        extension = (dot >= 0) ? extension.substring(dot) : "";
        // Extensions of more than five letters or digits are dropped: "clip.stream6" gives "", and
        // so does "file", which has no dot.
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = "";
        }
        // Different URLs can share a hash; the counter below then picks "_1", "_2" and so on until
        // a name is free.
        String base = Integer.toHexString(url.hashCode());
        for (int n = 0; ; n++) {
            String filename = base + "_" + n + extension;
            if (!isUsed(filename)) {
                return filename;
            }
        }
    }

    /**
     * Called holding the lock from createFilename; a name already taken by an item, a file, or a
     * download's temp file is counted as used.
     */
    private boolean isUsed(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename)) {
                return true;
            }
        }
        File file = new File(directory, filename);
        return file.exists() || new File(FileDownloader.tempPath(file.getPath())).exists();
    }

    public void setFilename(String key, String filename) {
        synchronized (this) {
            // obtain adds the key if needed and makes it most recently used. Example: with size 2
            // holding A and B, setting C drops A and deletes A's file.
            obtain(key).filename = filename;
        }
        trim();
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            obtain(key).cached = cached;
        }
        trim();
    }

    public void setPriority(String key, int priority) {
        synchronized (this) {
            obtain(key).priority = priority;
        }
        trim();
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        trim();
        // Told after trim and outside the lock, so the listener does not hold up other threads
        // that use the map.
        statusChanged(key, status);
    }

    public void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.priority = priority;
            item.status = status;
        }
        trim();
        statusChanged(key, status);
    }

    /** Copies the other map's items into this one, over any item of the same key. */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String,CacheItem> copies = new LinkedHashMap<String,CacheItem>();
        // The copies are taken under the other map's lock and put under this one's, so the two
        // locks are never held together.
        synchronized (other) {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Keys already present are replaced and, like the new ones, move to the most recently
            // used end in the other map's order.
            items.putAll(copies);
        }
        trim();
    }

    /** Writes the items as JSON, least recently used first. */
    public void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not count as access, so writing leaves the order unchanged.
        synchronized (this) {
            for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("filename", item.filename);
                object.put("cached", item.cached);
                object.put("status", item.status.name());
                object.put("priority", item.priority);
                array.put(object);
            }
        }
        out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
    }

    /** Reads items that write wrote into this map, in their order. */
    public void read(InputStream in) throws IOException, JSONException {
        // The whole stream is read into memory and parsed before the lock is taken.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = object.getString("filename");
                item.cached = object.getBoolean("cached");
                // An unknown status name makes valueOf throw IllegalArgumentException, and the
                // items read up to then stay in the map.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.priority = object.getInt("priority");
                // Putting in file order rebuilds the saved order, least recently used first; a key
                // already in the map is replaced and moved to the end.
                items.put(object.getString("key"), item);
            }
        }
        trim();
    }

    /** The key's item, made and added if the map does not hold it. Called holding the lock. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Drops least recently used items until the map is within its size, deleting their files. */
    private void trim() {
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                // Each pass takes the lock for just one removal, and the file is deleted outside
                // it.
                if (items.size() <= size) {
                    return;
                }
                Iterator<Map.Entry<String,CacheItem>> iterator = items.entrySet().iterator();
                // The first entry in iteration order is the least recently used one.
                Map.Entry<String,CacheItem> eldest = iterator.next();
                key = eldest.getKey();
                item = eldest.getValue();
                iterator.remove();
            }
            // An item without a file name is dropped without deleting anything or telling the
            // callback.
            if (item.filename.length() > 0) {
                File file = new File(directory, item.filename);
                // A file that was already missing also counts as success.
                boolean success = file.delete() || !file.exists();
                // The callback is read once into a local, so a concurrent change cannot make it
                // null between the check and the call.
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(key, file.getPath(), success);
                }
            }
        }
    }

    private void statusChanged(String key, CacheItem.Status status) {
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
