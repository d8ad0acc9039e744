/*
 * Drives ShoutcastradioPlaylistManager by intents through Host and checks the local broadcasts it
 * sends. Actions are PREFIX plus "action." or "broadcast." and a name, and outcomes are read from
 * the STATUS extra. The current playlist is static, so setup clears it, and tests that expand must
 * set it first. The static helpers listen, basePlaylist and expandAndSave are shared with
 * PlaylistManagersTest.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ShoutcastradioPlaylistManager, the manager of the launcher, started by intent as Android does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, such as EXTRA + "STATUS" or EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.briroza.freeresso.PlaylistManager.extra.";
    private static final String PREFIX = ShoutcastradioPlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void listen() {
        listen(PREFIX, broadcasts);
        // Clearing it lets expandWithoutCurrentPlaylistIsAnError see no playlist left from an
        // earlier test.
        ShoutcastradioPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    static void listen(String prefix, final List<Intent> broadcasts) {
        IntentFilter filter = new IntentFilter();
        // All five outcomes are registered, so a test also sees a broadcast it did not expect.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    static Playlist basePlaylist() {
        // Starts with no tracks; the header fields set below are what the round-trip tests expect
        // to get back after a load.
        Playlist playlist = new Playlist("stations", "Stations", Collections.<AudioItem>emptyList());
        playlist.title = "Radio";
        playlist.author = "Briroza";
        playlist.description = "Stations to listen to";
        playlist.imageUrl = "http://localhost:8000/logo.png";
        return playlist;
    }

    static Intent expandAndSave(Intent expand, String filename) {
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.station_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.station_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.station_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.station_track_types);
        // With this flag an expand sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, writing the
        // file named by the FILENAME extra.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, ShoutcastradioPlaylistManager.class);
    }

    /** Sends the intent and returns the broadcast named last of those it gives. */
    private Intent send(Intent intent, String... expected) {
        // Only broadcasts from this index on are checked. With 3 earlier and two expected, entries
        // 3 and 4 are compared.
        int before = broadcasts.size();
        host.start(intent);
        assertTrue(host.runUntil(() -> broadcasts.size() >= before + expected.length));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(PREFIX + "broadcast." + expected[i], broadcasts.get(before + i).getAction());
        }
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadExpandSaveAndCancel() {
        ShoutcastradioPlaylistManager.setCurrentPlaylist(basePlaylist());
        send(expandAndSave(action("EXPAND"), "stations.json"), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(new File(app.getFilesDir(), "stations.json").exists());

        Intent loaded = send(ShoutcastradioPlaylistManager.createLoadIntent(app, "stations.json"), "PLAYLIST_LOADED");
        assertEquals("stations", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load leaves the status FRESH, and the save below changes it to SAVED.
        assertEquals(PlaylistStatus.FRESH, ShoutcastradioPlaylistManager.readStatus(app));
        // Track 1's title comes from the station resource arrays that the expand used.
        assertEquals("Rock Radio", ShoutcastradioPlaylistManager.getCurrentPlaylist().tracks.get(1).title);

        send(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, ShoutcastradioPlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "copy.json").exists());

        // The cancel is not awaited, and it affects the next request: the load below reports ERROR
        // with CANCELLED_LOADING.
        host.start(action("CANCEL"));
        Intent error = send(ShoutcastradioPlaylistManager.createLoadIntent(app, "copy.json"), "ERROR");
        assertEquals("CANCELLED_LOADING", status(error));
    }

    @Test
    public void loadRules() throws Exception {
        new Playlist.PlaylistStore(basePlaylist()).save(app, "old.json");
        // Waiting 5 ms makes the file older than the 1 ms maximum age below, so that load is
        // STALE; with a maximum age of 0 the same file loads.
        Thread.sleep(5);
        Intent stale = send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status(stale));
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED");

        assertEquals("NOT_FOUND", status(send(ShoutcastradioPlaylistManager.createLoadIntent(app, "missing.json"), "PLAYLIST_NOT_LOADED")));
        // An empty filename is an ERROR with ERROR_LOADING, while a missing file is
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals("ERROR_LOADING", status(send(ShoutcastradioPlaylistManager.createLoadIntent(app, ""), "ERROR")));
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        // Setup cleared the current playlist, so both expand and save fail.
        assertEquals("ERROR_EXPANDING", status(send(expandAndSave(action("EXPAND"), "stations.json"), "ERROR")));
        assertEquals("ERROR_SAVING", status(send(action("SAVE").putExtra(EXTRA + "FILENAME", "stations.json"), "ERROR")));
    }

    @Test
    public void storeKeepsHeaderAndTracks() throws Exception {
        // Only one description is given for two tracks, so the second track's description comes
        // back as "".
        Playlist playlist = new Playlist.PlaylistExpander("stations", "Stations").addTracks(
                new String[] { "http://localhost:8000/a.pls", "http://localhost:8000/b" }, new String[] { "A", "B" },
                new String[] { "First" }, new String[] { "pls", "stream" }).build();
        playlist.title = "Radio";
        playlist.imageUrl = "logo.png";
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore(playlist);
        saved.save(app, "trip.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "trip.json");
        Playlist loaded = store.getPlaylist(app);
        // The timestamp survives the round trip, along with the header fields and the tracks.
        assertEquals(saved.timestamp, store.timestamp);
        assertEquals("Stations", loaded.name);
        assertEquals("Radio", loaded.title);
        assertEquals("logo.png", loaded.imageUrl);
        assertEquals(2, loaded.tracks.size());
        assertEquals("http://localhost:8000/b", loaded.tracks.get(1).url);
        assertEquals("", loaded.tracks.get(1).description);
        assertEquals("stream", loaded.tracks.get(1).type);

        // A zero-length file makes the load fail: hasFailed is true and there is no playlist.
        new File(app.getFilesDir(), "empty.json").createNewFile();
        Playlist.PlaylistStore empty = new Playlist.PlaylistStore();
        empty.load(app, "empty.json");
        assertTrue(empty.hasFailed());
        assertNull(empty.getPlaylist(app));
    }
}
