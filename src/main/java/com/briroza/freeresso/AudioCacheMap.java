/*
 * Holds the url-to-CacheItem entries in an access-ordered LinkedHashMap, so inserting past maxSize
 * drops the least recently read or written entry and deletes its file. Setters create missing
 * entries through item(), while getters hand back a detached empty item for unknown urls. Most
 * methods lock on the map itself. mergeFrom copies another map's entries, and save and load turn
 * the entries into a JSON array in an app-private file and back, keeping their order.
 */
package com.briroza.freeresso;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: url -> CacheItem, at most maxSize entries; the least recently used entry is
 * evicted and its file deleted. It is saved to and read from an app-private file.
 */
public class AudioCacheMap {
    /**
     * With maxSize 0, every insert evicts the entry it just added, so this map stays empty and an
     * entry set on it is not kept.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDelete(String url, String path, boolean success);
    }

    /**
     * Both listeners are read once into a local before use, so clearing them from another thread
     * cannot cause a null call between the check and the call.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access: get and put move an entry to the
        // end, while containsKey does not, so the eldest entry is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with maxSize 3, a fourth put makes size() 4, so the eldest entry's file
                // is deleted first, and returning true then removes the entry.
                if (size() <= maxSize) return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(String url, CacheItem item) {
        File file = new File(item.path);
        // An empty path or an already missing file means no delete and no listener call.
        if (item.path.isEmpty() || !file.exists()) return;
        boolean deleted = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onFileDelete(url, item.path, deleted);
    }

    /**
     * Because it inserts, calling this on a full map can evict another url's entry and delete that
     * entry's file.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * setStatus takes the same lock again, which Java's reentrant monitors allow.
     */
    synchronized void setProgressStatus(String url, int progress, CacheItem.Status status) {
        item(url).progress = progress;
        setStatus(url, status);
    }

    synchronized void setProgress(String url, int progress) { item(url).progress = progress; }

    /** Tells the status listener when the status changes. */
    synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // An unchanged status returns here, so the listener is not called again.
        if (item.status == status) return;
        item.status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    /**
     * An unknown url yields READY from a fresh empty item and is not added.
     */
    synchronized CacheItem.Status getStatus(String url) { return getItem(url).status; }

    synchronized void setFlag(String url, boolean flag) { item(url).flag = flag; }

    synchronized void setFilePath(String url, String path) { item(url).path = path; }

    synchronized boolean contains(String url) { return items.containsKey(url); }

    /** True when the url's file was downloaded and not deleted since. */
    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.flag;
    }

    synchronized String getFilePath(String url) { return getItem(url).path; }

    /**
     * For an unknown url the path is "", so the name is "" too.
     */
    synchronized String getFileName(String url) { return new File(getFilePath(url)).getName(); }

    /**
     * A known url gets the stored object itself, so changes to it change the map; an unknown url
     * gets a new empty item that is not stored.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Needs FreeRessoApplication.onCreate to have stored the context first; getAppContext returns
     * null before that.
     */
    String getCacheDirectory() {
        return new File(FreeRessoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /** A file name in the cache directory for the url, kept apart from other urls'. */
    String generateFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /** Copies the other map's entries into this one, replacing entries for the same url. */
    void mergeFrom(AudioCacheMap other) {
        // The copies are taken under other's lock and then inserted under this lock, so the two
        // locks are never held together and the maps share no CacheItem objects. putAll can evict
        // entries of this map, deleting their files.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes a JSON array of {url, status, path, progress, flag} objects in iteration order, least
     * recently used first. It holds the lock so no change interleaves, and openFileOutput with
     * MODE_PRIVATE replaces the old contents.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
                        .put("path", item.path).put("progress", item.progress).put("flag", item.flag));
            }
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /** Reads a saved map; FileNotFoundException when the file is missing. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Inserting entries in saved order rebuilds the least-recently-used order. A file with
        // more entries than the default size evicts its earliest entries and deletes their files,
        // with no listener to tell.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.item(entry.getString("url"));
                // valueOf throws IllegalArgumentException for an unknown name, and a missing key
                // throws JSONException; both become the IOException below.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.path = entry.getString("path");
                item.progress = entry.getInt("progress");
                item.flag = entry.getBoolean("flag");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // FileNotFoundException from openFileInput is not caught here, so it reaches the
            // caller unchanged.
            throw new IOException("unreadable cache file " + filename, e);
        }
        return map;
    }
}
