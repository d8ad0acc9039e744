/*
 * Runs the same expand, save, load and cancel checks for eight pairs of screen and manager
 * classes. Each screen is constructed directly, without a lifecycle, and serves only as hooks: it
 * gives the action prefix and reads and sets the current playlist. Broadcasts are gathered through
 * PlaylistManagerTest.listen under that prefix. Each manager's static createLoadIntent is reached
 * by reflection.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Each of the eight managers, through the hooks of its station screen: expand, save, load, cancel. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Tests are named by the manager class, so a failure shows which of the eight pairs broke.
     */
    @Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                { PlayerActivity.class, ShoutcastradioPlaylistManager.class },
                { Shoutcastradio_1617187187_ed880a2cb3.class, Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.class },
                { Shoutcastradio_1617187619_4f0ec45c24.class, Shoutcastradio_1617187619_4f0ec45c24_PlaylistManager.class },
                { Shoutcastradio_1617187715_8050a12224.class, Shoutcastradio_1617187715_8050a12224_PlaylistManager.class },
                { Shoutcastradio_1617187774_60c00a5053.class, Shoutcastradio_1617187774_60c00a5053_PlaylistManager.class },
                { Shoutcastradio_1617187837_f9f3f67a5d.class, Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.class },
                { Shoutcastradio_1617187877_816a5b05d4.class, Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.class },
                { Shoutcastradio_1617188005_1721a4ed08.class, PlaylistManager.class } });
    }

    private final Class<? extends PlayerActivity> screen;
    private final Class<?> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private final Host host = new Host();
    private PlayerActivity hooks;
    private String prefix;

    public PlaylistManagersTest(Class<? extends PlayerActivity> screen, Class<?> manager) {
        this.screen = screen;
        this.manager = manager;
    }

    @Before
    public void listen() throws Exception {
        // Needs a public no-argument constructor; no activity is launched, so the screen works
        // only as hooks.
        hooks = screen.getDeclaredConstructor().newInstance();
        prefix = hooks.getActionPrefix();
        // Setup sets the base playlist before any action, so expand has something to expand.
        PlaylistManagerTest.listen(prefix, broadcasts);
        hooks.setCurrentPlaylist(PlaylistManagerTest.basePlaylist());
        // Resets the audio service's playlist to null before each run, so the title check in the
        // round trip depends on this run's expand.
        AudioService.onPlaylistLoaded(null);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    private Intent createLoadIntent(String filename) throws Exception {
        // Invoked with a null receiver because the method is static; the manager is only known as
        // a Class here.
        return (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, filename);
    }

    @Test
    public void expandSaveAndLoadRoundTrip() throws Exception {
        host.start(PlaylistManagerTest.expandAndSave(action("EXPAND"), "round.json"));
        // Exactly two broadcasts are expected, PLAYLIST_EXPANDED and PLAYLIST_SAVED, because
        // expandAndSave asks for a save.
        assertTrue(host.runUntil(() -> broadcasts.size() == 2));
        // The audio service plays the expanded stations before any load.
        assertEquals("Lounge FM", Robolectric.buildService(SoundboardService.class).get().getTrackTitle());
        // With the current playlist cleared, the PLAYLIST_LOADED that follows must come from
        // reading round.json back.
        hooks.setCurrentPlaylist(null);
        host.start(createLoadIntent("round.json"));
        assertTrue(host.runUntil(() -> broadcasts.size() == 3));

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(2).getAction());
        Playlist loaded = hooks.getCurrentPlaylist();
        assertEquals("stations", loaded.id);
        assertEquals("Radio", loaded.title);
        assertEquals("Briroza", loaded.author);
        assertEquals("Stations to listen to", loaded.description);
        assertEquals("http://localhost:8000/logo.png", loaded.imageUrl);
        // The expand added three stations from the resource arrays, and the header fields of
        // basePlaylist survive the save and the load.
        assertEquals(3, loaded.tracks.size());
        assertEquals("http://localhost:8000/plain/talk", loaded.tracks.get(2).url);
    }

    @Test
    public void cancelledExpandIsReportedOnce() {
        // The cancel is sent first, so the expand after it reports CANCELLED_EXPANDING. The SAVE
        // after that still gives PLAYLIST_SAVED, so the cancel is reported only once.
        host.start(action("CANCEL"));
        host.start(PlaylistManagerTest.expandAndSave(action("EXPAND"), "cancelled.json"));
        host.start(action("SAVE").putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "after.json"));
        assertTrue(host.runUntil(() -> broadcasts.size() >= 2));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
    }

    @Test
    public void emptyPlaylistFileIsNotLeftLoading() throws Exception {
        // A zero-length file must end in a final status; the single broadcast must not be left at
        // LOADING.
        new File(app.getFilesDir(), "empty.json").createNewFile();
        host.start(createLoadIntent("empty.json"));
        assertTrue(host.runUntil(() -> broadcasts.size() == 1));
        assertNotEquals("LOADING", broadcasts.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
    }
}
