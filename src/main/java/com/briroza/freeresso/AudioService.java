package com.briroza.freeresso;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks of the playlist that the playlist managers hand it. Subclasses give the
 * actions, the focus handling and what a url or stream does.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The index of the track that PLAY plays; without it PLAY plays the current track. */
    static final String EXTRA_TRACK_INDEX = "com.briroza.freeresso.extra.TRACK_INDEX";
    static final String EXTRA_URL = "com.briroza.freeresso.extra.URL";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** REWIND past this position restarts the track; before it, it goes to the previous track. */
    private static final int REWIND_RESTART_MILLISECS = 3000;

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    private static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    Player player;
    AudioFocusHelper audioFocusHelper;
    private int trackIndex;
    private boolean resumeOnFocusGain;

    /** A MediaPlayer that tells whether it can seek: a track with a known duration can. */
    static class Player extends MediaPlayer implements MediaControls {
        @Override
        public boolean supports(ControlType control) {
            return control == ControlType.SEEK_TO && getDuration() > 0;
        }
    }

    /** A manager loaded this playlist: its tracks are the ones played from now on. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** A manager expanded its playlist into this one: its tracks are the ones played from now on. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    protected abstract void startStream(String url, long offset);

    abstract int getServiceType();

    abstract int getStreamType();

    protected abstract void handleUrl(String url);

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onPlayPaused();

    protected abstract void onPlayStopped();

    protected abstract void onPlayCompleted();

    protected abstract void onPlayStarted();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void abandonFocus();

    abstract void requestFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        player = new Player();
        player.setAudioAttributes(buildAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        stop();
        player.release();
        super.onDestroy();
    }

    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /** Shows the text in the service's ongoing notification. */
    void updateNotification(String text) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(text).setOngoing(true).build());
    }

    String getTrackTitle() {
        AudioItem track = getTrack();
        return track == null ? "" : track.title;
    }

    private AudioItem getTrack() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) return null;
        List<AudioItem> tracks = current.tracks;
        trackIndex = Math.max(0, Math.min(trackIndex, tracks.size() - 1));
        return tracks.get(trackIndex);
    }

    void startPlayer() {
        player.start();
        onPlayStarted();
    }

    /** Plays the chosen track; resumes it when paused and leaves it playing when it plays. */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
        if (index == trackIndex && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)) return;
        if (index == trackIndex && playbackState == PlaybackState.Paused) {
            requestFocus();
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
            return;
        }
        trackIndex = index;
        prepareTrack();
    }

    private void prepareTrack() {
        AudioItem track = getTrack();
        if (track == null) return;
        requestFocus();
        player.reset();
        try {
            player.setDataSource(track.url);
        } catch (IOException e) {
            setPlaybackState(PlaybackState.Stopped);
            abandonFocus();
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** Pauses a playing track; a pause that the user did not ask for ends when focus comes back. */
    void pause(boolean byUser) {
        if (playbackState != PlaybackState.Playing) return;
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        resumeOnFocusGain = !byUser;
        stopForeground(false);
        onPlayPaused();
    }

    void onFocusGained() {
        if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
            resumeOnFocusGain = false;
            play(new Intent(getPlayAction()));
        }
    }

    /** Plays the next track, after the last one the first. */
    void skip() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) return;
        trackIndex = (trackIndex + 1) % current.tracks.size();
        prepareTrack();
    }

    void stop() {
        if (playbackState == PlaybackState.Stopped) return;
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlayStopped();
    }

    /** Restarts a track that has played for a while, else plays the previous one. */
    void rewind() {
        boolean started = playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
        if (started && player.supports(MediaControls.ControlType.SEEK_TO)
                && player.getCurrentPosition() > REWIND_RESTART_MILLISECS) {
            player.seekTo(0);
            return;
        }
        trackIndex = Math.max(0, trackIndex - 1);
        prepareTrack();
    }

    void playUrl(Intent intent) {
        handleUrl(intent.getStringExtra(EXTRA_URL));
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) play(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlayCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        return true;
    }
}
