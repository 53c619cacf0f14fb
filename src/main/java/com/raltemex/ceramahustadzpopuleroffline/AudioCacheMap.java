/*
 * A LinkedHashMap holds one CacheItem per key; item() creates entries on demand so the setters
 * work on unknown keys, while getItem returns a detached empty item without adding one. Every
 * method that touches the entries locks the map itself, except that setStatus calls statusListener
 * after releasing the lock and mergeFrom locks the other map first. Eviction runs inside each put
 * through removeEldestEntry and starts a FileDeleteTask whose result reaches deleteListener. write
 * and read turn all entries into one JSON object with an "items" array and back.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by audio URI, oldest first. Once the map holds more items than its capacity,
 * the oldest goes and its file is deleted in the background. The map writes itself to a stream
 * as JSON and reads itself back, for the saver, loader and updater services.
 */
public class AudioCacheMap {
    /**
     * The downloader writes here, beside the item's path, until the file is whole.
     */
    public static final String PARTIAL_SUFFIX = ".part";

    /**
     * Capacity 0: any put makes size 1 > 0, so the entry just added is evicted at once and the map
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    /**
     * The default LinkedHashMap keeps insertion order, so the eldest is the first key added;
     * putting an existing key again does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each insertion: with capacity 3, adding a 4th key gives size 4 > 3, so
            // the first key goes.
            if (size() <= capacity)
                return false;
            deleteFile(eldest.getKey(), eldest.getValue().filePath);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String path) {
        // An empty path means no file was ever assigned; existence is checked here, the deletion
        // itself happens later on the task's thread.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Read once into a local so the public field cannot turn null between the
                    // check and the call.
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * The key's item, added as a new one when the key is not known yet.
     */
    private CacheItem item(String key) {
        // Every caller holds the map's lock, as this method does not lock on its own.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The put can evict; with capacity 0 the new item is evicted at once and returned
            // without being stored.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's file was downloaded and is kept.
     */
    public synchronized boolean hasItem(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so changes made to it are not seen through the map.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.DownloadStatus status) {
        // Only the update is locked; the listener is called afterwards, outside the lock.
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.DownloadStatus status) {
        // Progress is set first because setStatus fires the listener, which then already sees the
        // new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getPartialPath(String key) {
        String path = getFilePath(key);
        // "…/audio_cache/talk.mp3" gives "…/audio_cache/talk.mp3.part"; an unknown key has path ""
        // and gives "", not ".part".
        return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory, named after the URI's last segment, that no item uses and
     * no file holds yet: "talk.mp3", then "1-talk.mp3", "2-talk.mp3" and so on.
     */
    public synchronized String newFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Every character outside letters, digits, '.', '_' and '-' becomes '_': "my talk.mp3"
        // turns into "my_talk.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name becomes "audio" and ".mp3" becomes "audio.mp3", so the file is never
        // nameless or hidden.
        if (name.length() == 0 || name.startsWith("."))
            name = "audio" + name;
        String path = new File(getDirectory(), name).getAbsolutePath();
        // Both disk and map are checked because a queued item may own a path whose file does not
        // exist yet.
        for (int n = 1; new File(path).exists() || isPathUsed(path); n++)
            path = new File(getDirectory(), n + "-" + name).getAbsolutePath();
        return path;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath))
                return true;
        }
        return false;
    }

    /**
     * Copies the other map's entries into this one, replacing those with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one's, so the two locks
        // are never held together; the CacheItem objects themselves end up shared by both maps.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Existing keys keep their place and get the other's item; new keys are appended and
            // may evict the oldest.
            items.putAll(copy);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.filePath)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            // The stream is neither flushed nor closed here; the caller owns it.
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type for all write failures.
            throw new IOException(e);
        }
    }

    /**
     * Entries are added or overwritten, not cleared first; a file with more entries than the
     * capacity evicts its earliest ones and starts deleting their files.
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        try {
            // A missing "items" array raises JSONException, which surfaces as IOException.
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = item(object.getString("key"));
                item.filePath = object.getString("path");
                item.cached = object.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown name, which is why it is
                // caught beside JSONException.
                item.status = CacheItem.DownloadStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
