/*
 * Records a finished download, meaning its path, flag set and status DOWNLOADED, in the cache map
 * for the file named by AUDIO_CACHE_FILENAME. It prefers the map published in memory, then the
 * file, then a new empty map, and saves the result back to that file. Like AudioCacheSaver, it
 * enters the foreground on each start, then sends a local broadcast ending in SAVED or ERROR that
 * carries all the request's extras.
 */
package com.briroza.freeresso;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in a cache file other than the one in use (SET_DOWNLOADED). */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.briroza.freeresso.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra that the loader
        // and saver read.
        String filename = intent.getStringExtra(AudioCacheService.Extra.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.Extra.KEY);
        String path = intent.getStringExtra(AudioCacheService.Extra.PATH);
        String result = "SAVED";
        try {
            // The map in memory is newer than its file, and is the one a later switch takes.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A missing file starts an empty map; any other read failure reaches the outer catch
            // and gives ERROR.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and flag are set before the status, so a status listener on a published map
            // sees a complete entry when setStatus notifies it.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the reply by file name, key and path.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
