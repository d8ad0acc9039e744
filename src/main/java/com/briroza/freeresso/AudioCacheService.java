/*
 * Keeps an in-memory map of cached audio downloads for one named cache file at a time, keyed by
 * source location, and tracks each item's status. The actual loading, saving, downloading and
 * updating run in separate services, and their results come back to this service as local
 * broadcasts. Requests reach currentMap through onStartCommand intents or through the bound
 * AudioCacheApi methods. The static caches map passes AudioCacheMap objects to the loader and
 * saver by filename. Each started download raises the service to the foreground, tracked by
 * activeDownloadCount and pendingDownloads. The foreground state is dropped, after a save if
 * anything changed, once the last matching finish, cancel or error broadcast arrives.
 */
package com.briroza.freeresso;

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

// heavy work (loading, saving, downloading, updating) is handed off to other services
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that currentMap belongs to, and empty until setCurrentFile sets it.
     * Download intents carry it as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell
     * whether a reply belongs to the current cache.
     */
    private String currentFilename = "";
    /**
     * File waiting to be loaded once the running save replies. Each saver outcome starts a loader
     * for it when it is non-empty, and startLoader clears it when it starts that same file.
     */
    private String pendingFilename = "";
    /**
     * Guard against starting a second save of the same file. It is set in startSaver and cleared
     * by any saver reply for that name. It stays null until onCreate registers the saver receiver,
     * and filename.equals(null) is simply false.
     */
    private String savingFilename;
    /**
     * Guard against starting a second load of the same file. startLoader sets it, and the loader
     * receiver clears it on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * Locations whose downloads were started here or reported as DOWNLOADING. The set is created
     * lazily and set back to null when it empties, so every reader null-checks it. It both blocks
     * duplicate startDownload calls and decides whether a finishing broadcast releases a
     * foreground slot.
     */
    private Set<String> pendingDownloads;
    /**
     * The four receivers are each created and registered once in onCreate, and unregistered and
     * set to null in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built once and reused. Content text and progress set by one caller stay on the builder for
     * later builds, and each build reuses the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // cache maps shared between the service and the loader / saver services
    private static Map<String, AudioCacheMap> caches;
    /**
     * Stores a map under a cache filename for the loader and saver to fetch. A null map removes
     * the entry, and a null or empty key is ignored. The shared ConcurrentHashMap is created on
     * the first call, so the check that follows always passes. For example, putCache("a", null)
     * removes "a", and putCache("", m) does nothing.
     */
    public static void putCache (String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map == null) {
                    caches.remove(key);
                } else {
                    caches.put(key, map);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any putCache has run, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCache (String key) {
        if (key != null && key.length() > 0) {
            if (caches != null) return caches.get(key);
        }
        return null;
    }

    /**
     * apply writes to disk in the background. loadIfNotFound reads the same "notfound_" key.
     */
    private static void markNotFound (Context context, String filename) {
        // A null or empty filename writes nothing. Each file gets its own boolean, "notfound_"
        // plus the name, in the "AudioCacheService" preferences, and no code in this class removes
        // it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences stats =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (stats != null) {
                SharedPreferences.Editor editor = stats.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The builder targets the "audio_cache" channel, which onCreate creates on Android O and
     * later. It is ongoing and alerts only once, so repeated progress updates through
     * notificationManager.notify change the shown notification without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sent as the downloader's ACCEPT_HEADER for every download started here.
     */
    private interface MimeType {
        String AUDIO = "audio/*";
    }

    /**
     * Actions handled by onStartCommand. START and SET_ITEM only keep the service started and
     * change nothing.
     */
    public interface Action {
        String START = "com.briroza.freeresso.AudioCache.action.START";
        String SAVE_CACHE = "com.briroza.freeresso.AudioCache.action.SAVE_CACHE";
        String LOAD_CACHE = "com.briroza.freeresso.AudioCache.action.LOAD_CACHE";
        String SET_ITEM = "com.briroza.freeresso.AudioCache.action.SET_ITEM";
        String DOWNLOAD = "com.briroza.freeresso.AudioCache.action.DOWNLOAD";
        String DELETE = "com.briroza.freeresso.AudioCache.action.DELETE";
    }

    /**
     * Sent through localBroadcastManager, so only receivers registered with LocalBroadcastManager
     * in this process get them.
     */
    public interface Broadcast {
        // OUT:
        String SAVED = "com.briroza.freeresso.AudioCache.broadcast.SAVED";
        String LOADED = "com.briroza.freeresso.AudioCache.broadcast.LOADED";
        String DELETED = "com.briroza.freeresso.AudioCache.broadcast.DELETED";
        String CANCELLED = "com.briroza.freeresso.AudioCache.broadcast.CANCELLED";
        String DOWNLOADING = "com.briroza.freeresso.AudioCache.broadcast.DOWNLOADING";
        String DOWNLOADED = "com.briroza.freeresso.AudioCache.broadcast.DOWNLOADED";
        String STATUS_CHANGE = "com.briroza.freeresso.AudioCache.broadcast.STATUS_CHANGE";
        String ALREADY_IN_CACHE = "com.briroza.freeresso.AudioCache.broadcast.ALREADY_IN_CACHE";
        String ERROR = "com.briroza.freeresso.AudioCache.broadcast.ERROR";
    }

    /**
     * Keys shared by the intents and broadcasts exchanged with the downloader, loader, saver and
     * updater services, and with this service's clients.
     */
    public interface Extra {
        String FILENAME = "com.briroza.freeresso.extra.FILENAME";
        String TO_PATH = "com.briroza.freeresso.extra.TO_PATH";
        String FROM_URI = "com.briroza.freeresso.extra.FROM_URI";
        String ERROR_MESSAGE = "com.briroza.freeresso.extra.ERROR_MESSAGE";
        String FILE = "com.briroza.freeresso.extra.FILE";
        String STATUS = "com.briroza.freeresso.extra.STATUS";
        String AUTOPLAY = "com.briroza.freeresso.extra.AUTOPLAY";
        String AUTOPLAY_INTENT = "com.briroza.freeresso.extra.AUTOPLAY_INTENT";
        String AUDIO_CACHE_FILENAME = "com.briroza.freeresso.extra.AUDIO_CACHE_FILENAME";
        String ONLY_IF_CHANGED = "com.briroza.freeresso.extra.ONLY_IF_CHANGED";
        String TIMESTAMP = "com.briroza.freeresso.extra.TIMESTAMP";
        String OVERWRITE = "com.briroza.freeresso.extra.OVERWRITE";
        String ACCEPT_HEADER = "com.briroza.freeresso.extra.ACCEPT_HEADER";
        String PROGRESS_BYTES = "com.briroza.freeresso.extra.PROGRESS_BYTES";
        String TOTAL_BYTES = "com.briroza.freeresso.extra.TOTAL_BYTES";
        String MERGE_AND_DELETE = "com.briroza.freeresso.extra.MERGE_AND_DELETE";
        String KEY = "com.briroza.freeresso.extra.KEY";
        String PATH = "com.briroza.freeresso.extra.PATH";
        String UNACCEPTABLE_MIME_TYPES = "com.briroza.freeresso.extra.UNACCEPTABLE_MIME_TYPES";
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Optional extra listener. cacheStatusListener forwards each status change to it after sending
     * the STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to every map this service adopts. It turns file deletions reported by the map into
     * a DELETED broadcast, or into an ERROR broadcast with the unable_to_delete_file text holding
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onFileDelete(String url, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(url, path);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The field initializer runs at construction without a status listener. onCreate attaches
     * cacheStatusListener later. setCurrentFile and merge-loads replace this map, and onDestroy
     * sets it to null.
     */
    private AudioCacheMap currentMap =
            new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Each change stamps lastChangeTime first, so hasUnsavedChanges becomes true and the next
     * saveIfChanged writes the map. It then broadcasts STATUS_CHANGE with the enum name and the
     * item key before passing the change on to statusListener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener =
            new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.Broadcast.STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.Extra.STATUS, status.name());
            intent.putExtra(AudioCacheService.Extra.FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set only when the saver reports SAVED for savingFilename. Both timestamps start at 0, so
     * nothing counts as unsaved until a change is stamped.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    // number of foreground requests still waiting for their download to finish
    private int activeDownloadCount = 0;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts every call, even while the service is already in the foreground. startForeground with
     * the same id just replaces the shown notification, so each call needs exactly one matching
     * decrement in a receiver.
     */
    private void showForeground(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a map to the saver service, which reads it back from caches by the FILENAME extra. The
     * map is stored before the service is started so it is present when the saver looks it up.
     * ContextCompat starts a foreground service on Android O and later and a plain service before
     * that. An empty name, a null map or a save already running for that name does nothing.
     */
    private void startSaver (String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (map == null) return;

        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, map);
        intent.putExtra(Extra.FILENAME, filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always saves currentMap, even under a name other than currentFilename. switchToFile relies
     * on this to write the old map under the old name before switching.
     */
    private void saveCache (String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Sends the location and the existing file path when startDownload finds a file already on
     * disk.
     */
    private void broadcastAlreadyInCache (String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FROM_URI, from);
        intent.putExtra(Extra.TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast helpers below all add CATEGORY_DEFAULT and go through localBroadcastManager,
     * so they need onCreate to have run first.
     */
    final void broadcastCancelled (String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded (String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FROM_URI, from);
        intent.putExtra(Extra.TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted (String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FROM_URI, from);
        intent.putExtra(Extra.TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE. Receivers get a non-null FILE extra
     * but no message text.
     */
    final void broadcastError () {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage (String file, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.ERROR_MESSAGE, message);
        intent.putExtra(Extra.FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * For example, a change stamped at 1000 with the last save at 900 returns true, and a SAVED
     * reply at 1200 makes it false again.
     */
    private boolean hasUnsavedChanges () {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves currentMap under currentFilename. startSaver ignores an empty name, so nothing is
     * written before a cache file has been chosen.
     */
    private void saveIfChanged () {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * ArraySet keeps each location once, so repeated DOWNLOADING broadcasts for one location add
     * nothing.
     */
    private void addPendingDownload (String location) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(location);
    }

    /**
     * Returns false for a null location or when no set exists.
     */
    final boolean hasPendingDownload (String location) {
        if (pendingDownloads != null && location != null)
            return pendingDownloads.contains(location);
        return false;
    }

    /**
     * Starts the loader with plain startService. loadingFilename stops a second start for the same
     * name until the loader receiver clears it. A null or empty name does nothing.
     */
    final void startLoader (String filename) {
        if (filename == null || filename.length() == 0) return;

        // a load of this file is already running
        if (filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(Extra.FILENAME, filename);
        loadingFilename = filename;

        startService(intent);

        // A load started directly for the waiting file stops the saver receiver from starting it
        // again after the save replies.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * When no map is stored under the name, a fresh empty map becomes current and is registered
     * under that name, and its loader is started. The later LOADED for this current file calls
     * this again with merging on. That call finds a map under the name and merges the entries
     * gathered in the meantime into it, unless it is the same object. shouldMerge only matters
     * when a map already exists.
     */
    private void setCurrentFile (String filename, boolean shouldMerge) {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            currentMap =
                    new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            currentMap.statusListener = cacheStatusListener;
            AudioCacheService.putCache(filename, currentMap);

            // load and initialize this cache file
            startLoader(filename);
        } else {
            // Listeners are re-attached because a stored map may have been saved or loaded without
            // them.
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;

            if (shouldMerge && currentMap != null) {
                if (map == currentMap) {
                    // nothing to merge
                } else {
                    // copy entries from the current map into the stored one
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }

        currentFilename = filename;
    }

    /**
     * These four setters forward to currentMap. It is null only after onDestroy, and in that case
     * they do nothing.
     */
    @Override
    public void setItemProgressStatus (String url,
                                       int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressStatus(url, progress, status);
        }
    }

    @Override
    public void setItemProgress (String url, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(url, progress);
        }
    }

    @Override
    public void setItemStatus (String url, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    @Override
    public void setItemFlag (String url, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(url, flag);
        }
    }

    /**
     * Sends a CANCEL to the downloader only while the item is QUEUED or DOWNLOADING, tagged with
     * the current cache file. Nothing changes here. Status and the foreground count are updated
     * only when a CANCELLED broadcast for this location reaches FileDownloaderReceiver.
     */
    @Override
    public void cancelDownload (String location) {
        if (currentMap != null && location != null) {
            if (location.length() > 0) {
                CacheItem.Status status = currentMap.getStatus(location);
                if (status == CacheItem.Status.QUEUED
                        || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent =
                            new Intent("com.briroza.freeresso.FileDownloader.action.CANCEL",
                                    null, getApplicationContext(),
                                    FileDownloader.class);
                    intent.putExtra(Extra.FROM_URI, location);
                    intent.putExtra(Extra.TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(Extra.AUDIO_CACHE_FILENAME, currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Plain download with no overwrite, no autoplay and no callback intent.
     */
    @Override
    public boolean download (String location) {
        return startDownload(location, false, false, null);
    }

    /**
     * Returns true when a download for the location is already pending, when the file is already
     * cached on disk, or when a download is started. It returns false when currentMap is null, the
     * location is empty, or the device is offline. For example, with a cached entry, an existing
     * file and overwrite false, the item becomes READY and ALREADY_IN_CACHE is sent without going
     * to the foreground.
     */
    @Override
    public boolean startDownload (String location, boolean overwrite,
                                  boolean autoplay, PendingIntent notify) {
        // this will prevent us from issuing multiple downloads
        if (hasPendingDownload(location)) return true;

        if (currentMap != null && location != null && location.length() > 0) {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            // The cache check comes before the network check, so files on disk are reported even
            // when offline.
            if (!overwrite && currentMap.isCached(location)) {
                String filepath = currentMap.getFilePath(location);
                if (new File(filepath).exists()) {
                    currentMap.setStatus(location, CacheItem.Status.READY);
                    broadcastAlreadyInCache(location, filepath);
                    return true;
                }
            }

            // need network for this
            if (!NetworkUtils.isOnline()) return false;

            // QUEUED lets cancelDownload act before the downloader reports DOWNLOADING.
            currentMap.setStatus(location, CacheItem.Status.QUEUED);

            // make sure service stays alive while the download runs
            showForeground(getNotificationBuilder()
                    .setContentText("")
                    .build());

            (new File(currentMap.getCacheDirectory())).mkdirs();
            String filepath = currentMap.generateFilePath(location);
            currentMap.setFilePath(location, filepath);

            Intent intent =
                    new Intent(this, FileDownloader.class);

            intent.putExtra(Extra.FROM_URI, location);
            intent.putExtra(Extra.TO_PATH, currentMap.getFilePath(location));
            intent.putExtra(Extra.ACCEPT_HEADER, MimeType.AUDIO);
            intent.putExtra(Extra.AUTOPLAY, autoplay);
            // The downloader's broadcasts echo this name, which FileDownloaderReceiver compares
            // with currentFilename to build isCurrent.
            intent.putExtra(Extra.AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra(Extra.TIMESTAMP, System.currentTimeMillis());
            if (notify != null) {
                intent.putExtra(Extra.AUTOPLAY_INTENT, notify);
            }
            intent.putExtra(Extra.OVERWRITE, false);

            // reject html pages served in place of audio
            {
                ArrayList<String> mimes = new ArrayList<String>();
                mimes.add("text/html");
                intent.putStringArrayListExtra(
                        Extra.UNACCEPTABLE_MIME_TYPES, mimes);
            }

            // will broadcast DOWNLOADED
            startService(intent);

            // Added after the downloader is started. Later calls for the same location return true
            // at the top until a finishing broadcast removes it.
            addPendingDownload(location);

            return true;
        }

        return false;
    }

    /**
     * Returns false when currentMap is null, the location is empty, the device is offline or the
     * item is not cached. Otherwise it returns true, while deletion runs in a background
     * FileDeleteTask. On success the flag is cleared, the item becomes READY and DELETED is sent;
     * on failure ERROR is sent. If the file is already gone, the flag and status are reset at once
     * without a broadcast, and an empty path changes nothing.
     */
    @Override
    public boolean deleteFile (String location) {
        if (currentMap != null && location != null && location.length() > 0) {
            if (!NetworkUtils.isOnline()) return false;

            if (!currentMap.isCached(location)) return false;

            // Copied into final locals because the anonymous listener runs later and captures
            // them.
            final String filename = location;
            final String path =
                    currentMap.getFilePath(location);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task =
                            new FileDeleteTask(
                                   new FileDeleteTask.DeleteListener() {
                                       @Override
                                       public void onResult(boolean success) {
                                           if (success) {
                                               currentMap.setFlag(filename, false);
                                               currentMap.setStatus(filename, CacheItem.Status.READY);
                                               broadcastDeleted(filename, path);
                                           } else {
                                               broadcastErrorMessage(filename,
                                                       getString(R.string.unable_to_delete_file, path));
                                           }
                                       }
                                   });
                    task.execute(path);
                } else {
                    currentMap.setFlag(location, false);
                    currentMap.setStatus(location, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * isDownloaded answers from currentMap.contains and isCached from currentMap.isCached. Both
     * return false after onDestroy.
     */
    @Override
    public boolean isDownloaded (String location) {
        if (currentMap != null) return currentMap.contains(location);
        return false;
    }

    @Override
    public boolean isCached (String location) {
        if (currentMap != null) return currentMap.isCached(location);
        return false;
    }

    /**
     * Returns an empty string rather than null when no map is current, and so does getFileName
     * below.
     */
    @Override
    public String getFilePath (String location) {
        if (currentMap != null) {
            return currentMap.getFilePath(location);
        }
        return "";
    }

    @Override
    public String getFileName (String location) {
        if (currentMap != null) {
            return currentMap.getFileName(location);
        }
        return "";
    }

    // loads the given cache file to merge it into the current one, unless it was marked as not found
    @Override
    public void loadIfNotFound (String filename) {
        // Unlike startLoader, this does not set loadingFilename. Its replies are recognized by the
        // MERGE_AND_DELETE extra, which the loader receiver uses to merge currentMap into the
        // loaded map, adopt it, delete the file and flag it. A file already flagged or equal to
        // currentFilename is skipped.
        if (filename.length() > 0) {
            boolean isException = false;
            if (filename.length() > 0) {
                SharedPreferences stats =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (stats != null) {
                    isException =
                            stats.getBoolean("notfound_" + filename, false);
                }
            }

            if (!isException) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(Extra.FILENAME, filename);
                    intent.putExtra(Extra.MERGE_AND_DELETE, true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Switching to the current name returns at once. With no current file yet, the new file is set
     * with merging on, so entries gathered before any file was chosen go into an existing stored
     * map. Otherwise the old map is stored and saved under the old name and the switch happens
     * without merging. For example, switching from "a" to "b" stores and saves "a", then reuses or
     * loads "b".
     */
    @Override
    public void switchToFile (String name) {
        if (name.length() > 0) {
            if (currentMap != null) {
                if (name.equals(currentFilename)) return;
                if (currentFilename == null
                        || currentFilename.length() <= 0) {
                    setCurrentFile(name, true);
                    return;
                }
                AudioCacheService.putCache(currentFilename, currentMap);
                saveCache(currentFilename);
            }
            setCurrentFile(name, false);
        }
    }

    /**
     * Falls back to CacheItem.empty() instead of null once currentMap is gone.
     */
    @Override
    public CacheItem getCacheItem(String location) {
        if (currentMap != null) {
            return currentMap.getItem(location);
        }
        return CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Each bind returns a new LocalBinder holding this service, so in-process clients can call the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind (Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
     * service to redeliver these intents after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(Action.START)) {
            // nothing to do

        } else if (action.equals(Action.SAVE_CACHE)) {
            String filename =
                    intent.getStringExtra(Extra.FILENAME);

            // default to the current cache file
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null
                        && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged =
                intent.getBooleanExtra(AudioCacheService.Extra.ONLY_IF_CHANGED, false);

            // ONLY_IF_CHANGED saves only when a change is stamped after the last SAVED reply.
            // Without it, a save is always requested, although one already running for the same
            // name is still skipped.
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) saveCache(filename);
            } else {
                saveCache(filename);
            }

        } else if (action.equals(Action.LOAD_CACHE)) {
            String filename =
                    intent.getStringExtra(Extra.FILENAME);

            // default to the current cache file
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null
                        && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Shares startLoader's guard, so a load already running for this name is not started
            // twice.
            startLoader(filename);

        } else if (action.equals(Action.SET_ITEM)) {
            // nothing to do

        } else if (action.equals(Action.DOWNLOAD)) {
            // Reads the same extras that startDownload puts on the downloader intent, so an
            // outside DOWNLOAD request follows the same path as the API call.
            String location =
                    intent.getStringExtra(Extra.FROM_URI);
            boolean doOverwrite =
                    intent.getBooleanExtra(Extra.OVERWRITE, false);
            boolean autoplay =
                    intent.getBooleanExtra(Extra.AUTOPLAY, false);
            PendingIntent notify = intent.getParcelableExtra(
                    Extra.AUTOPLAY_INTENT);
            startDownload(location, doOverwrite, autoplay, notify);

        } else if (action.equals(Action.DELETE)) {
            String location =
                    intent.getStringExtra(Extra.FROM_URI);
            deleteFile(location);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes Android call onRebind when a client binds again after all clients have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * localBroadcastManager must be set first, because the receivers below and every broadcast
     * helper use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the EMPTY sentinel is replaced with a fresh map. The status listener is
        // attached here because the field initializer has none.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap =
                    new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = cacheStatusListener;

        // Each receiver is created only when its field is null, so registration happens once per
        // service instance. Registering the saver and loader receivers also resets their guards,
        // so a stale name cannot block the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briroza.freeresso.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.briroza.freeresso.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.briroza.freeresso.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.briroza.freeresso.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.briroza.freeresso.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briroza.freeresso.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.briroza.freeresso.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.briroza.freeresso.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briroza.freeresso.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.briroza.freeresso.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.briroza.freeresso.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.briroza.freeresso.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briroza.freeresso.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.briroza.freeresso.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.briroza.freeresso.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Matches each downloader broadcast to this service when it is tagged with the current cache
     * file or when currentMap already holds the location. The finishing branches share one release
     * step. The location is removed from pendingDownloads and the count is lowered. At zero the
     * map is saved if changed and stopForeground(true) removes the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver () {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename =
                    intent.getStringExtra(Extra.AUDIO_CACHE_FILENAME);
            // For example, a download started while "a" was current reports back after a switch to
            // "b". isCurrent is then false, the branches act only if the "b" map contains the
            // location, and DOWNLOADED is also passed to the updater for "a".
            boolean isCurrent = intentFilename != null
                    && intentFilename.equals(currentFilename);

            if ("com.briroza.freeresso.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(Extra.FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent
                            && !currentMap.contains(fromUri)) {
                        // not in this cache: do nothing
                    } else {
                        String toPath = intent.getStringExtra(Extra.TO_PATH);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Marks the location pending, so its finishing broadcast releases a
                        // foreground slot even when it no longer belongs to the current file.
                        addPendingDownload(fromUri);

                        Intent msg = new Intent();
                        msg.setAction(AudioCacheService.Broadcast.DOWNLOADING);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(Extra.FROM_URI, fromUri);
                        msg.putExtra(Extra.TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(msg);
                    }
                }
            }

            if ("com.briroza.freeresso.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(Extra.FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent
                            && !currentMap.contains(fromUri)) {
                        // not in this cache: do nothing
                    } else {
                        String toPath = intent.getStringExtra(Extra.TO_PATH);
                        // A finished download sets the item's flag and DOWNLOADED status in the
                        // matched map before any autoplay or release.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent is sent once the file is complete. A
                        // cancelled PendingIntent is ignored and the rest of the handling still
                        // runs.
                        boolean autoplay = intent.getBooleanExtra(Extra.AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent notify = intent.getParcelableExtra(
                                    Extra.AUTOPLAY_INTENT);
                            if (notify != null) {
                                try {
                                    notify.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // unable to send play intent
                                }
                            }
                        }

                        // Computed before the location is removed from pendingDownloads, because
                        // the removal would turn hasPendingDownload false.
                        boolean shouldRelease = isCurrent
                                || hasPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (shouldRelease) {
                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the branch above matched. A download tagged with another
                    // cache file is recorded in that file by the updater service. Missing
                    // filename, location or path stops it, and the updater gets all original
                    // extras plus the cache filename, key and path.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(Extra.TO_PATH);

                        // the download belongs to another cache file: let the updater record it
                        if (intentFilename == null || intentFilename.isEmpty()
                                || fromUri == null || fromUri.isEmpty()
                                || toPath == null || toPath.isEmpty())
                            return;

                        Intent updater = new Intent(
                                "com.briroza.freeresso.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null) {
                            updater.putExtras(intent.getExtras());
                        }

                        updater.putExtra(Extra.AUDIO_CACHE_FILENAME, intentFilename);
                        updater.putExtra(Extra.KEY, fromUri);
                        updater.putExtra(Extra.PATH, toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        // will broadcast SAVED or CANCELLED or ERROR
                    }
                }
            }

            // Only updates the notification text and bar; status and counts are untouched. The
            // shown name is the part after the last '/' or '\\', so "/data/cache/abc.mp3" shows
            // "abc.mp3" and a path with no separator is shown whole. The byte counts are cast to
            // int for setProgress.
            if ("com.briroza.freeresso.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String broadcastUri =
                        intent.getStringExtra(Extra.FROM_URI);
                if (broadcastUri != null && broadcastUri.length() > 0
                        && (isCurrent
                            || currentMap.contains(broadcastUri))) {
                    long progress = intent.getLongExtra(
                            Extra.PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(
                            Extra.TOTAL_BYTES, 0);
                    String filepath =
                            intent.getStringExtra(Extra.TO_PATH);
                    String filename = "";
                    if (filepath != null) {
                        int start = filepath.lastIndexOf('/');
                        if (start < 0) {
                            start = filepath.lastIndexOf('\\');
                        }
                        filename = start < 0 ? filepath : filepath.substring(start + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets the item to CANCELLED in the current map. A slot is released only for current
            // or pending downloads, matching the ones that raised the count.
            if ("com.briroza.freeresso.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String broadcastUri =
                        intent.getStringExtra(Extra.FROM_URI);
                if (broadcastUri != null && broadcastUri.length() > 0
                        && (isCurrent
                            || currentMap.contains(broadcastUri))) {
                    currentMap.setStatus(broadcastUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || hasPendingDownload(broadcastUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(broadcastUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Sets the item to ERROR and forwards the downloader's message with the location.
            // Without a message it sends a bare error with an empty FILE, then releases the slot
            // under the same current-or-pending rule.
            if ("com.briroza.freeresso.FileDownloader.broadcast.ERROR".equals(action)) {
                String broadcastUri =
                        intent.getStringExtra(Extra.FROM_URI);
                if (broadcastUri != null && broadcastUri.length() > 0
                        && (isCurrent
                            || currentMap.contains(broadcastUri))) {
                    currentMap.setStatus(broadcastUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(Extra.ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent msg = new Intent();
                        msg.setAction(AudioCacheService.Broadcast.ERROR);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(Extra.ERROR_MESSAGE, errorMessage);
                        msg.putExtra(Extra.FILE, broadcastUri);
                        localBroadcastManager.sendBroadcast(msg);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || hasPendingDownload(broadcastUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(broadcastUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader. A LOADED with MERGE_AND_DELETE comes from loadIfNotFound; a
     * LOADED without it comes from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver () {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briroza.freeresso.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean shouldMergeAndDelete =
                            intent.getBooleanExtra(Extra.MERGE_AND_DELETE, false);

                    // The loaded map takes in currentMap's entries and becomes current under
                    // currentFilename. The loaded file is then deleted from internal storage and
                    // flagged, so loadIfNotFound skips it later, and its caches entry is dropped.
                    // If nothing is stored under the name, the handler returns without changes.
                    if (shouldMergeAndDelete) {
                        // never merge the current file into itself
                        if (filename.length() > 0
                                && !filename.equals(currentFilename)) {

                            AudioCacheMap filenameMap =
                                    AudioCacheService.getCache(filename);

                            if (filenameMap == null) {

                                // nothing was loaded
                                return;

                            } else {
                                if (filenameMap == null) {
                                    // nothing to merge
                                } else {
                                    filenameMap.deleteListener =
                                            deleteListener;
                                    filenameMap.statusListener =
                                            cacheStatusListener;

                                    if (filenameMap == currentMap) {
                                        // nothing to merge
                                    } else {
                                        if (currentMap != null) {
                                            filenameMap.mergeFrom(currentMap);
                                        }
                                    }

                                    // the loaded map replaces the current one
                                    currentMap = filenameMap;

                                    AudioCacheService.putCache(
                                            currentFilename, currentMap);
                                }

                                // delete the merged cache file
                                File temp = getFileStreamPath(filename);
                                String absolutePath = temp.getAbsolutePath();
                                if (temp.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // result is ignored
                                        }
                                    });
                                    task.execute(absolutePath);
                                }

                                // never try to merge this file again
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        return;
                    }

                    // A LOADED for a file that is no longer current changes nothing. For the
                    // current file, setCurrentFile with merging folds in entries gathered while
                    // the load ran, then the guards are cleared and LOADED is sent.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.briroza.freeresso.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load this service is tracking is reported and clears the
                // guard.
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.briroza.freeresso.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge request, the missing file is flagged so loadIfNotFound does not ask
                // again; no error is sent. For a tracked load, a bare ERROR is sent. A null
                // filename makes markNotFound do nothing.
                String filename = intent.getStringExtra(Extra.FILENAME);
                boolean shouldMergeAndDelete =
                        intent.getBooleanExtra(Extra.MERGE_AND_DELETE, false);
                if (shouldMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.briroza.freeresso.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                boolean shouldMergeAndDelete =
                        intent.getBooleanExtra(Extra.MERGE_AND_DELETE, false);
                // Merge failures send nothing and set no flag, so a later loadIfNotFound call for
                // the same file tries again.
                if (shouldMergeAndDelete) {
                    // errors while merging are ignored
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Only replies naming savingFilename count. Each of the three outcomes clears the guard and
     * then starts any load waiting in pendingFilename. Only SAVED stamps lastSaveTime, so after a
     * cancel or error the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver () {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briroza.freeresso.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent msg = new Intent();
                    msg.setAction(AudioCacheService.Broadcast.SAVED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(AudioCacheService.Extra.FILENAME, filename);
                    localBroadcastManager.sendBroadcast(msg);

                    savingFilename = "";

                    if (pendingFilename != null
                            && pendingFilename.length() > 0) {
                        // load the file that was waiting for the save to finish
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.briroza.freeresso.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null
                            && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.briroza.freeresso.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null
                            && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that finished for a cache file
     * other than the current one. On SAVED, autoplay is sent if requested and DOWNLOADED is always
     * broadcast. The foreground slot is released only when the key was still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver () {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briroza.freeresso.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(Extra.KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(Extra.PATH);

                    boolean autoplay = intent.getBooleanExtra(Extra.AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent notify = intent.getParcelableExtra(
                                Extra.AUTOPLAY_INTENT);
                        if (notify != null) {
                            try {
                                notify.send();
                            } catch (PendingIntent.CanceledException e) {
                                // unable to send play intent
                            }
                        }
                    }

                    if (hasPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            else if ("com.briroza.freeresso.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error from the updater send no broadcast. They only release the slot
                // of a pending download, under the same zero-reset, save and stopForeground rule.
                String key = intent.getStringExtra(Extra.KEY);
                if (key != null && key.length() > 0) {
                    if (hasPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.briroza.freeresso.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(Extra.KEY);
                if (key != null && key.length() > 0) {
                    if (hasPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply changes state while the service is torn
        // down. The guards are cleared with them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is set to null, because startSaver needs the map. Listeners
        // are then detached so the map no longer calls back into this destroyed service.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

}
