/*
 * Downloads one queued request at a time on the IntentService worker thread, writing to a ".part"
 * file that is renamed to TO_PATH on success. Each request's broadcasts reuse its extras:
 * DOWNLOADING, then PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. CANCEL intents record a
 * per-url time in the shared static map as they arrive, and every request whose TIMESTAMP is not
 * later is treated as cancelled, checked before it starts, between reads and after the last read.
 */
package com.briroza.freeresso;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, broadcasting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR; each broadcast carries the request's extras. CANCEL cancels the
 * downloads of a url that were requested before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.briroza.freeresso.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.briroza.freeresso.FileDownloader.broadcast.";
    /**
     * Applies both to connecting and to each read.
     */
    private static final int TIMEOUT_MILLISECS = 15000;
    /**
     * PROGRESS goes out after every 64 KiB written, and once more when the known total is reached.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /** url -> time of its last CANCEL. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before queueing, so a cancel does not wait behind the download it cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time. Entries stay in the map, so any
            // later request of the url with an equal or older TIMESTAMP is also cancelled.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.Extra.FROM_URI),
                    intent.getLongExtra(AudioCacheService.Extra.TIMESTAMP, System.currentTimeMillis()));
        }
        // Cancel intents are still queued and are ignored in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which a restarted service can receive, is ignored.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
        File to = new File(intent.getStringExtra(AudioCacheService.Extra.TO_PATH));
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // An existing target counts as downloaded without network access unless OVERWRITE is set.
        if (to.exists() && !intent.getBooleanExtra(AudioCacheService.Extra.OVERWRITE, false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        // Writing to ".part" first means the target path only ever receives a complete file; after
        // a successful rename the finally block's delete finds nothing.
        File part = new File(to.getPath() + ".part");
        try {
            broadcast(intent, "DOWNLOADING", null);
            // download returns false only when cancelled, so the checks below separate a cancel
            // from a failed rename.
            if (download(intent, from, part) && part.renameTo(to)) {
                broadcast(intent, "DOWNLOADED", null);
            } else if (isCancelled(intent)) {
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "ERROR", "unable to write " + to);
            }
        } catch (IOException e) {
            broadcast(intent, "ERROR", e.getMessage());
        } finally {
            part.delete();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.Extra.FROM_URI));
        // Example: a request with TIMESTAMP 1000 is cancelled by a cancel time of 1000 but not by
        // 999. A request without TIMESTAMP counts as 0, so any recorded cancel of its url cancels
        // it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(AudioCacheService.Extra.TIMESTAMP, 0);
    }

    /** Returns false when cancelled before the end. */
    private boolean download(Intent intent, String from, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        String accept = intent.getStringExtra(AudioCacheService.Extra.ACCEPT_HEADER);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        try {
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + from);
            // String.valueOf turns a missing type into "null", and the split drops parameters, so
            // "audio/mpeg; charset=x" becomes "audio/mpeg" before it is compared with the refused
            // types.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.Extra.UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) throw new IOException("unacceptable type " + type + " for " + from);
            // This is -1 when the length is unknown; then done never equals total, and TOTAL_BYTES
            // reports done itself through max(total, done).
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so at most one more buffer is read after a
                    // cancel; the partial file is removed by the caller's finally.
                    if (isCancelled(intent)) return false;
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: with a total of 100000 bytes read in 8192-byte buffers, reports go
                    // out at 65536 and at 100000.
                    if (done - reported >= PROGRESS_STEP_BYTES || done == total) {
                        reported = done;
                        Intent progress = extras(intent, "PROGRESS");
                        progress.putExtra(AudioCacheService.Extra.PROGRESS_BYTES, done);
                        progress.putExtra(AudioCacheService.Extra.TOTAL_BYTES, Math.max(total, done));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Catches a cancel that arrived after the last read, before the caller renames the
            // file.
            return !isCancelled(intent);
        } finally {
            // Runs on success, cancel and error alike.
            connection.disconnect();
        }
    }

    private Intent extras(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can match a broadcast to its request by the copied extras, such as FROM_URI
        // and TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String what, String errorMessage) {
        Intent intent = extras(request, what);
        if (errorMessage != null) intent.putExtra(AudioCacheService.Extra.ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
