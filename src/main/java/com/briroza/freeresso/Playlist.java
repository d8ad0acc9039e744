/*
 * Holds a playlist as an unmodifiable copy of its tracks with a changeable header, plus two
 * helpers that produce one. PlaylistStore reads and writes it as a JSON object in an app-private
 * file and records a volatile state that load checks for CANCELLED between reads. PlaylistExpander
 * assembles one from parallel arrays of files, titles, descriptions and types. Both move from
 * PENDING through RUNNING to DONE or stop at CANCELLED, and load also ends FAILED on an empty
 * file.
 */
package com.briroza.freeresso;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named list of tracks with its header. */
public class Playlist {
    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public final List<AudioItem> tracks;

    public Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        // The tracks are copied and then wrapped, so later changes to the caller's list do not
        // show here and the list cannot be changed through this field.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** Keeps a playlist in the app's private file of a given name. */
    public static class PlaylistStore {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a state such as CANCELLED set from another thread is seen by a running
         * load.
         */
        volatile State state = State.PENDING;
        /**
         * The save time in epoch milliseconds: load reads it back from the file, save sets it to
         * the current time.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() { }

        PlaylistStore(Playlist playlist) { this.playlist = playlist; }

        /** Reads the file; FileNotFoundException when it is missing, IOException when unreadable. */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before it starts returns at once and stays CANCELLED.
            if (isCancelled()) return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops at the end of the stream, where read returns -1, or as soon as the
                // store is cancelled; a zero count also ends the loop.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
                if (isCancelled()) return;
                // An empty file holds no playlist: the store has failed, with nothing to report.
                if (bytes.size() == 0) {
                    state = State.FAILED;
                    return;
                }
                // Bytes are decoded as UTF-8, matching what save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // optString gives "" for a missing key; only id, timestamp and the tracks
                    // array are required, and a missing one throws JSONException.
                    tracks.add(new AudioItem(item.optString("url"), item.optString("title"),
                            item.optString("description"), item.optString("type")));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"), tracks);
                loaded.title = json.optString("title");
                loaded.author = json.optString("author");
                loaded.description = json.optString("description");
                loaded.imageUrl = json.optString("imageUrl");
                // The timestamp and playlist are set only after every field has parsed, so a parse
                // failure leaves the earlier playlist in place.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                // Parse errors become an IOException naming the file, with the JSON error as its
                // cause.
                throw new IOException("unreadable playlist file " + filename, e);
            } finally {
                // Only a RUNNING state becomes DONE, so FAILED from an empty file and CANCELLED
                // from a cancel survive this block.
                if (state == State.RUNNING) state = State.DONE;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for cancellation, and its finally block sets DONE
            // whether or not writing throws.
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp is taken just before the JSON is built, so the file and this store
                // hold the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("timestamp", timestamp).put("tracks", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.DONE;
            }
        }

        Playlist getPlaylist(Context context) { return playlist; }

        boolean isPending() { return state == State.PENDING; }

        boolean isRunning() { return state == State.RUNNING; }

        boolean isCancelled() { return state == State.CANCELLED; }

        boolean hasFailed() { return state == State.FAILED; }
    }

    /** Builds a new playlist with a given id, name and header from the four station arrays. */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        String title;
        String author;
        String description;
        String imageUrl;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track for each entry of files; a missing title, description or type is "". */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING, so a second call, or a call after cancel,
            // keeps the state.
            if (state == State.PENDING) state = State.RUNNING;
            // The files array sets the count; a cancel stops adding between entries and keeps
            // those already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            // A null or shorter array yields "" at the missing index; e.g. three files with two
            // titles give the third track the title "".
            return values != null && i < values.length ? values[i] : "";
        }

        /** Returns the new playlist, or null once cancelled. */
        Playlist build() {
            // A cancelled expander builds nothing; otherwise the Playlist constructor copies the
            // tracks, so later additions here do not change the result.
            if (isCancelled()) return null;
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            state = State.DONE;
            return playlist;
        }

        boolean isPending() { return state == State.PENDING; }

        boolean isRunning() { return state == State.RUNNING; }

        boolean isCancelled() { return state == State.CANCELLED; }

        void cancel() { state = State.CANCELLED; }
    }
}
