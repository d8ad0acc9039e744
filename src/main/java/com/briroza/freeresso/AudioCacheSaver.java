/*
 * Saves the cache map published under a file name to that file, on the IntentService worker
 * thread, then sends a local broadcast ending in SAVED or ERROR that carries the file name. Each
 * start first puts the service in the foreground with a "saving" notification, so it can be
 * started with startForegroundService. AudioCacheUpdater reuses the same foreground step.
 */
package com.briroza.freeresso;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Saves the cache map published under a file name (AudioCacheService.putCache) to that file. */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.briroza.freeresso.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /** A service started with startForegroundService must call startForeground. */
    static void startInForeground(Service service) {
        // Uses the "audio_cache" channel and a fixed notification id, so a second service calling
        // this replaces the same notification.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.status_saving)).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command before the intent is queued, so the foreground call is made
        // promptly even when this save waits behind others.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A name with no published map becomes an ERROR broadcast instead of a null
            // dereference.
            if (map == null) throw new IOException("no cache map named " + filename);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.Extra.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
