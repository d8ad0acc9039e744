/*
 * resolve and fetchTrackInfo each start a new thread that does blocking HTTP work through
 * resolveStream or readTrackInfo, then hand the outcome to the main thread through onMain. Both
 * share the cancelled flag, so after cancel any callback not yet run on the main looper is
 * dropped, including ones already queued. Failures arrive as StreamException codes, and any other
 * IOException is reported as ERROR_CONNECTION. fetchTrackInfo reads from the streamUrl and genre
 * held in a FetchResult of the kind resolveStream builds.
 */
package com.briroza.freeresso;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a station url to its stream (a .pls or .m3u playlist gives its first entry) and reads
 * one ICY metadata block of that stream, off the main thread; callbacks run on the main thread
 * unless the request was cancelled.
 */
final class TrackFetcher {
    /** The station could not be reached. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The playlist names no stream. */
    static final int ERROR_NO_STREAM = -3;

    /**
     * Applied to both connect and read, so a silent host can hold a worker thread about 5 s to
     * connect plus 5 s per stalled read.
     */
    private static final int TIMEOUT_MILLISECS = 5000;
    /**
     * The lazy .*? with DOTALL stops at the first "';", so a title spanning lines is still
     * matched, but a title containing "';" is cut there.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    interface ResolveCallback {
        void onResult(FetchResult result);

        void onError(String message, int error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because cancel and the main-thread check in onMain may run on different threads.
     */
    private volatile boolean cancelled;

    /**
     * Never reset, so each instance stops delivering callbacks for good after its first cancel.
     */
    void cancel() { cancelled = true; }

    /** Calls onResult with the stream, or onError and then onResult(null). */
    void resolve(final String url, final ResolveCallback callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                // Stays null if either catch runs, which is how onError is followed by
                // onResult(null).
                FetchResult result = null;
                try {
                    result = resolveStream(url, true);
                } catch (StreamException e) {
                    post(callback, e.getMessage(), e.error);
                } catch (IOException e) {
                    // String.valueOf turns a null message into "null", so onError never gets a
                    // null message here.
                    post(callback, String.valueOf(e.getMessage()), ERROR_CONNECTION);
                }
                final FetchResult resolved = result;
                // Posted after any error runnable on the same handler, so onError runs before
                // onResult.
                onMain(new Runnable() { @Override public void run() { callback.onResult(resolved); } });
            }
        }).start();
    }

    /** Reads one metadata block of a resolved stream; calls back null when it can't be read. */
    void fetchTrackInfo(final FetchResult stream, final TrackInfoCallback callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                TrackInfo info = null;
                try {
                    info = readTrackInfo(stream);
                } catch (IOException e) {
                    info = null;
                }
                final TrackInfo read = info;
                onMain(new Runnable() { @Override public void run() { callback.onTrackInfo(read); } });
            }
        }).start();
    }

    private void post(final ResolveCallback callback, final String message, final int error) {
        onMain(new Runnable() { @Override public void run() { callback.onError(message, error); } });
    }

    private void onMain(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // Checked when the runnable runs, not when it was posted, so cancel also drops
                // work already queued.
                if (!cancelled) runnable.run();
            }
        });
    }

    static FetchResult resolveStream(String url, boolean followPlaylist) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // A missing Content-Type becomes "null", which matches neither playlist type.
            String type = String.valueOf(connection.getContentType()).toLowerCase();
            String path = new URL(url).getPath().toLowerCase();
            // Either the path suffix or the content type marks a playlist, and a url matching both
            // is read as pls.
            boolean pls = path.endsWith(".pls") || type.contains("scpls");
            boolean m3u = path.endsWith(".m3u") || type.contains("mpegurl");
            // The recursive call passes false, so a playlist whose entry is another playlist is
            // not followed again and that entry is returned as the stream.
            if (followPlaylist && (pls || m3u)) {
                String stream = firstEntry(connection.getInputStream(), pls);
                if (stream == null) throw new StreamException("no stream in " + url, ERROR_NO_STREAM);
                connection.disconnect();
                return resolveStream(stream, false);
            }
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            String genre = connection.getHeaderField("icy-genre");
            return new FetchResult(url, metaInt, genre == null ? "" : genre);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // Asks the server to interleave metadata blocks and send the icy-metaint header.
        connection.setRequestProperty("Icy-MetaData", "1");
        int code = connection.getResponseCode();
        // Codes 400 and above throw ERROR_HTTP, and lower codes pass through.
        if (code >= 400) {
            connection.disconnect();
            throw new StreamException("HTTP " + code + " for " + url, ERROR_HTTP);
        }
        return connection;
    }

    /** The first FileN= entry of a .pls, or the first url line of an .m3u. */
    static String firstEntry(InputStream in, boolean pls) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (pls && line.matches("(?i)file\\d+=.+")) return line.substring(line.indexOf('=') + 1).trim();
            // Blank lines and # lines such as #EXTM3U are skipped.
            if (!pls && !line.isEmpty() && !line.startsWith("#")) return line;
        }
        // A null here makes resolveStream throw ERROR_NO_STREAM.
        return null;
    }

    static TrackInfo readTrackInfo(FetchResult stream) throws IOException {
        HttpURLConnection connection = open(stream.streamUrl);
        try {
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            // Without icy-metaint the server sends no metadata, so no audio is read.
            if (metaInt <= 0) return null;
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // Skips metaInt audio bytes so the next byte is the metadata length.
            in.skipBytes(metaInt);
            // The length byte counts 16-byte units: a byte of 2 means a 32-byte block, and 0 gives
            // an empty block.
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            // trim also drops the NUL padding that fills the block out to its 16-byte size.
            return parseMetadata(new String(block, StandardCharsets.UTF_8).trim(), stream.genre);
        } finally {
            connection.disconnect();
        }
    }

    /** "StreamTitle='Artist - Title';" gives artist and title; without " - " all is the title. */
    static TrackInfo parseMetadata(String metadata, String genre) {
        Matcher matcher = STREAM_TITLE.matcher(metadata);
        // An empty block, or one without StreamTitle, yields null.
        if (!matcher.find()) return null;
        String streamTitle = matcher.group(1);
        int dash = streamTitle.indexOf(" - ");
        if (dash < 0) return new TrackInfo(streamTitle, "", "", genre);
        // "Band - Song" splits at index 4, giving the title "Song" from index 7 and the artist
        // "Band". Only the first " - " splits.
        return new TrackInfo(streamTitle.substring(dash + 3), streamTitle.substring(0, dash), "", genre);
    }

    /** An IOException that carries one of the error codes. */
    static final class StreamException extends IOException {
        /**
         * Set to ERROR_HTTP or ERROR_NO_STREAM where this class throws it.
         */
        final int error;

        StreamException(String message, int error) {
            super(message);
            this.error = error;
        }
    }
}
