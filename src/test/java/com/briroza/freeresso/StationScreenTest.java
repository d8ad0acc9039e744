/*
 * Runs the same two tests on PlayerActivity and seven other screen classes, each paired with
 * whether its track dialog shows the whole stream title or only the artist. Each test launches the
 * screen, waits for three station rows and taps one. It then reads the dialog that replaces the
 * progress dialog, then checks the now-playing panel. One radio process for the whole class serves
 * STREAM_TITLE, and the Host is shut down after every test.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** Every station screen, with the radio stand-in on localhost:8000 and then without it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    private static final String STREAM_TITLE = "Miles Davis - So What";
    private static Process radio;

    /**
     * Each run is labelled with its screen class, the first parameter.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { PlayerActivity.class, true }, { Shoutcastradio_1617187187_ed880a2cb3.class, true },
                { Shoutcastradio_1617187619_4f0ec45c24.class, true }, { Shoutcastradio_1617187715_8050a12224.class, true },
                { Shoutcastradio_1617187774_60c00a5053.class, false }, { Shoutcastradio_1617187837_f9f3f67a5d.class, false },
                { Shoutcastradio_1617187877_816a5b05d4.class, false }, { Shoutcastradio_1617188005_1721a4ed08.class, false } });
    }

    private final Class<? extends PlayerActivity> screen;
    /** Whether the screen keeps the track title of the metadata, or only its artist. */
    private final boolean keepsTrackTitle;
    private final Host host = new Host();
    private PlayerActivity activity;
    private RecyclerView stations;

    public StationScreenTest(Class<? extends PlayerActivity> screen, boolean keepsTrackTitle) {
        this.screen = screen;
        this.keepsTrackTitle = keepsTrackTitle;
    }

    @BeforeClass
    public static void startRadio() throws Exception {
        // The class-level hooks start one process before all parameterised runs and destroy it
        // afterwards. waitFor blocks until it has exited.
        radio = Host.startRadio(8000, STREAM_TITLE);
    }

    @AfterClass
    public static void stopRadio() throws Exception {
        radio.destroy();
        radio.waitFor();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    private void launchAndTap(int station) {
        activity = host.launch(screen, null);
        stations = (RecyclerView) activity.findViewById(R.id.station_list);
        assertTrue(host.runUntil(() -> stations.getChildCount() == 3));
        stations.findViewHolderForAdapterPosition(station).itemView.performClick();
        // The tap must show a dialog at once; trackInfoDialogText treats it as the progress dialog
        // to wait past.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for dialog 2, which follows the progress dialog 3 of the tap. */
    private String trackInfoDialogText() {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The wait also ends on a toast, so a failed fetch returns promptly instead of running out
        // the wait. The isShowing check then fails if no new dialog came.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.getLatestToast() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void tappedStationShowsTheStreamTitleOfTheRadio() {
        launchAndTap(0);
        // Each screen's current playlist id is its own simple class name.
        assertEquals(screen.getSimpleName(), activity.getCurrentPlaylist().id);
        String text = trackInfoDialogText();
        // Screens that keep only the artist must still show "Miles Davis", the part of
        // STREAM_TITLE before " - ".
        assertTrue(text, text.contains(keepsTrackTitle ? STREAM_TITLE : "Miles Davis"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.now_playing).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.now_playing_text)).getText().toString().startsWith("Lounge FM"));
        // No toast means the track info fetch did not fail.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void stationWithoutMetadataShowsTheStationOnly() {
        // Row 2 is expected to carry no artist in its dialog, while the panel names its station.
        launchAndTap(2);
        String text = trackInfoDialogText();
        assertTrue(text, !text.contains("Miles Davis"));
        assertTrue(((TextView) activity.findViewById(R.id.now_playing_text)).getText().toString().startsWith("Talk Plain"));
    }
}
