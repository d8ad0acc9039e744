/*
 * Declares what a client bound to the cache service may call: per-url setters for an entry's
 * progress, status and flag; lookups of an entry, its file path and name, and the cache directory;
 * starting, cancelling and deleting downloads by location; and loading or switching the cache
 * file. StatusListener is told of status changes keyed by url.
 */
package com.briroza.freeresso;

import android.app.PendingIntent;

/** What a client bound to AudioCacheService may call. */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this only when the stored status really differs, and does
         * so while holding the map's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemProgressStatus(String url, int progress, CacheItem.Status status);

    void setItemProgress(String url, int progress);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemFlag(String url, boolean flag);

    void cancelDownload(String location);

    boolean download(String location);

    boolean startDownload(String location, boolean overwrite, boolean autoplay, PendingIntent notify);

    boolean deleteFile(String location);

    boolean isDownloaded(String location);

    boolean isCached(String location);

    String getFilePath(String location);

    String getFileName(String location);

    void loadIfNotFound(String filename);

    void switchToFile(String name);

    CacheItem getCacheItem(String location);

    String getCacheDirectory();
}
