/*
 * Drives SoundboardService by starting it with intents whose actions are ACTION plus a name,
 * idling the main looper after each so queued work runs. After each intent it checks
 * playbackState, focusState, the player's position and the foreground notification's title. Before
 * every test, each station file is registered with ShadowMediaPlayer. The playlist manager then
 * expands the base playlist into sounds.json and loads it, waiting for SAVED and then FRESH. The
 * service field holds what host.start returned for the latest intent, and tests swap its player or
 * audioFocusHelper between sends.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;


/** SoundboardService started by intent, on the stations of a playlist loaded through a manager. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * A name is appended to form the action, so "PLAY" gives the prefix followed by PLAY.
     */
    private static final String ACTION = "com.briroza.freeresso.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private SoundboardService service;

    @Before
    public void loadPlaylist() {
        for (String url : app.getResources().getStringArray(R.array.station_files)) {
            // Robolectric's MediaPlayer rejects a data source with no registered info; each
            // station gets a 60 000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        ShoutcastradioPlaylistManager.setCurrentPlaylist(PlaylistManagerTest.basePlaylist());
        // Loading starts only after the expanded playlist has been reported SAVED, and the tests
        // run only once it reads FRESH.
        host.start(PlaylistManagerTest.expandAndSave(new Intent(ShoutcastradioPlaylistManager.getActionPrefix() + "action.EXPAND",
                null, app, ShoutcastradioPlaylistManager.class), "sounds.json"));
        assertTrue(host.runUntil(() -> ShoutcastradioPlaylistManager.readStatus(app) == PlaylistStatus.SAVED));
        host.start(ShoutcastradioPlaylistManager.createLoadIntent(app, "sounds.json"));
        assertTrue(host.runUntil(() -> ShoutcastradioPlaylistManager.readStatus(app) == PlaylistStatus.FRESH));
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    private void send(String action) {
        // Every send reassigns service, so later field accesses see the instance of the latest
        // start.
        service = host.start(new Intent(ACTION + action, null, app, SoundboardService.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationTitle() {
        // Reads the title extra of the last foreground notification; String.valueOf turns a
        // missing title into "null", which fails the comparisons.
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.title"));
    }

    @Test
    public void playPauseSkipRewindStop() {
        send("PLAY");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("Lounge FM (Playing)", notificationTitle());
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send("SKIP");
        assertEquals("Rock Radio (Playing)", notificationTitle());
        send("REWIND");
        assertEquals("Lounge FM (Playing)", notificationTitle());
        send("URL");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void playWhilePlayingRestartsOnlyASeekableTrack() {
        send("PLAY");
        shadowOf(service.player).setCurrentPosition(5000);
        send("PLAY");
        assertEquals(0, shadowOf(service.player).getCurrentPositionRaw());
        send("SKIP");
        shadowOf(service.player).setCurrentPosition(5000);
        send("REWIND");
        assertEquals(0, shadowOf(service.player).getCurrentPositionRaw());
        assertEquals("Rock Radio", service.getTrackTitle());
        send("REWIND");
        assertEquals("Lounge FM (Playing)", notificationTitle());

        // A live stream has no duration, so it can't seek.
        service.player = new AudioService.Player() {
            @Override public int getDuration() { return -1; }
        };
        shadowOf(service.player).setCurrentPosition(5000);
        send("PLAY");
        assertEquals(5000, shadowOf(service.player).getCurrentPositionRaw());
    }

    @Test
    public void pauseIfPlayingDoesNothingWhenStopped() {
        // On a service that never played, PAUSE_IF_PLAYING leaves it Stopped and posts no
        // foreground notification.
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void focusIsRequestedOnceAndAbandonedOnStop() {
        // A one-element array lets the anonymous subclass count requests, since a captured local
        // must be effectively final.
        final int[] requests = new int[1];
        // This first send creates the service, so its focus helper can be replaced before PLAY
        // asks for focus.
        send("PAUSE_IF_PLAYING");
        service.audioFocusHelper = new AudioFocusHelper(app, service) {
            @Override public boolean requestFocus(AudioFocusRequest request) {
                requests[0]++;
                return super.requestFocus(request);
            }
        };
        send("PLAY");
        send("SKIP");
        send("PAUSE");
        send("PLAY");
        // Exactly one request across PLAY, SKIP, PAUSE and PLAY, with focus still FOCUSED
        // afterwards.
        assertEquals(1, requests[0]);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        send("STOP");
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The abandoned request must equal a freshly built one, so this relies on
        // AudioFocusRequest equality.
        assertEquals(service.buildFocusRequest(), shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void errorFailedTrackAndPermanentFocusLossGiveTheFocusBack() throws Exception {
        // Three paths each leave NO_FOCUS: a player error (which also stops the foreground), a
        // permanent focus loss (which pauses), and a skip to a track whose source throws (which
        // stops).
        send("PLAY");
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());

        send("PLAY");
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);

        // The second station file is the one SKIP reaches from the first track, so its IOException
        // makes that skip fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getResources().getStringArray(R.array.station_files)[1]),
                new IOException("unreadable"));
        send("SKIP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    @Test
    public void noisyAudioPauses() {
        send("PLAY");
        // Idling delivers the noisy-audio broadcast to the service's receiver before the state is
        // read.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }
}
