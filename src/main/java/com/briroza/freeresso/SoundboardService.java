package com.briroza.freeresso;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/*
  Defines a background service for playing soundboard songs.
*/
public class SoundboardService extends AudioService {

    private static final String ACTION_PLAY = "com.briroza.freeresso.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.briroza.freeresso.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.briroza.freeresso.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.briroza.freeresso.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.briroza.freeresso.soundboard.action.REWIND";
    private static final String ACTION_URL = "com.briroza.freeresso.soundboard.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.briroza.freeresso.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.briroza.freeresso.soundboard.action.PLAY_IF_PAUSED";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.briroza.freeresso.extra.IGNORE_PAUSE_IF_STOPPED";

    /** This BroadcastReceiver is called when the audio becomes "noisy" */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate delivers only this action.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent startIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);
                startIntent.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
                SoundboardService.this.onStartCommand(startIntent, 0, 0);
            }
        }
    };

    /** Does nothing for the soundboard. */
    @Override protected final void startStream(String url, long offset) { }

    @Override
    final int getServiceType() { return 1; }

    @Override final int getStreamType() { return 2; }

     /** Does nothing for the soundboard. */
     @Override protected final void handleUrl(String url) { }

    /** Gets the action which represents the "play" command */
    @Override public final String getPlayAction() { return ACTION_PLAY; }

    /** Gets the action which represents the "pause" command */
    @Override public final String getPauseAction() { return ACTION_PAUSE; }

    /** Gets the action which represents the "stop" command */
    @Override public final String getStopAction() { return ACTION_STOP; }

    /** Gets the action which represents the "skip" command */
    @Override public final String getSkipAction() { return ACTION_SKIP; }

    /** Gets the action which represents the "rewind" command */
    @Override public final String getRewindAction() { return ACTION_REWIND; }

    @Override protected final void onPlayPaused() { }

    @Override protected final void onPlayStopped() { }

    @Override protected final void onPlayCompleted() { }

    @Override protected final void onPlayStarted() { }

    /** When the service is first created, register the "noisy" receiver. */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister on that same
            // context. Failures are ignored.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) { }
    }

    /**
     * The request is cached because the same object passed to requestFocus must later be passed to
     * abandonFocus.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null)
        {
            // With setWillPauseWhenDucked(true), the system does not lower the volume itself and
            // the listener is told of the loss instead. AudioFocusRequest needs API 26, and here
            // it is built only on the O-and-later paths.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(buildAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
        }
        return audioFocusRequest;
    }

    /**
     * Abandons audio focus if it is held, so other apps can play their audio.
     */
    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the helper reports success, so a failed abandon leaves
            // it FOCUSED.
            if ((focusState == FocusState.FOCUSED) && (audioFocusHelper != null) && (audioFocusHelper.abandonFocus(buildFocusRequest()))) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if ((focusState == FocusState.FOCUSED) && (audioFocusHelper != null) && audioFocusHelper.abandonFocus()) { focusState = FocusState.NO_FOCUS; }
        }
    } 

    /**
     * Requests audio focus if it is not already held.
     */
    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((focusState != FocusState.FOCUSED) && (audioFocusHelper != null) && audioFocusHelper.requestFocus(buildFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            // Before O, focus is requested by stream type and no request object is used.
            if ((focusState != FocusState.FOCUSED) && (audioFocusHelper != null) && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) { focusState = FocusState.FOCUSED; }
        }
    }

    /**
     * Called when the media player is prepared. Marks the state as playing, updates the
     * notification and starts the player.
     *
     * @param mediaPlayer The media player which has been prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state and notification are updated before the player starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Dispatches the command given by the Intent's action and returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) { 

            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /** The incoming data binder. */
    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<SoundboardService>(this); }

    /** On destroying the service, unregister the "noisy" receiver. */
    @Override 
    public void onDestroy() {
        // Swallows the exception, such as IllegalArgumentException, thrown when registration in
        // onCreate had failed.
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ex) { }
    }

    @Override 
    final void play(Intent intent) { 
        // Playing while already playing restarts the track from the start, but only if the player
        // supports seeking.
        if ((playbackState == PlaybackState.Playing) && (player != null) && player.supports(MediaControls.ControlType.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent); 
    }
}
