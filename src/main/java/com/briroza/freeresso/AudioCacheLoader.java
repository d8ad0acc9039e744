/*
 * Runs on the IntentService worker thread: it reads the named cache file with AudioCacheMap.load,
 * publishes the map through AudioCacheService.putCache, then sends a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR and which carries the file name and the request's
 * MERGE_AND_DELETE flag.
 */
package com.briroza.freeresso;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file and publishes its map under the file's name (AudioCacheService.putCache). */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.briroza.freeresso.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
        String result = "LOADED";
        try {
            // On any exception nothing is published under the name; only the broadcast result
            // tells the receiver.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.Extra.FILENAME, filename);
        // Passed through unchanged (false when absent), so the receiver of the broadcast can
        // decide what to do with the loaded map.
        done.putExtra(AudioCacheService.Extra.MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.Extra.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
