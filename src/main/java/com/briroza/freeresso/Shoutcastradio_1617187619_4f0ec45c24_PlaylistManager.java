/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist and checks its age, EXPAND rebuilds the shared playlist with tracks from four
 * string-array resources, and SAVE writes the shared playlist to a file. Every step records a
 * PlaylistStatus both in memory and in SharedPreferences, so other components can poll it through
 * the static readers. Results go out as local broadcasts. The static shared playlist carries data
 * between jobs, so EXPAND and SAVE need an earlier successful LOAD or setSharedPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, which sets flags that the worker checks
 * after each job step.
 */
package com.briroza.freeresso;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1617187619_4f0ec45c24_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives any one service instance and holds the playlist that EXPAND and SAVE
     * work on.
     */
    private static Playlist sharedPlaylist;
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent broadcastIntent = new Intent("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1617187619_4f0ec45c24_PlaylistManager.class);
        broadcastIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 is non-positive, so loadPlaylist accepts the stored playlist however old
        // it is. The 24-hour default in onHandleIntent applies only when this extra is absent.
        broadcastIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return broadcastIntent;
    }

    public Shoutcastradio_1617187619_4f0ec45c24_PlaylistManager() {
        super("Shoutcastradio_1617187619_4f0ec45c24_PlaylistManager");
        // This value is held in memory only. readStatus also returns UNKNOWN until some job has
        // called setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null when the store is cancelled, failed, stale, missing or unreadable. The status
     * records which case, except cancel, which leaves it as it was. Example: max age
     * 86400000 and a timestamp 90000000 ms before now gives STALE. A timestamp in the future also
     * counts as stale when the max age is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new store is made for each load and kept in the field so that CANCEL and onDestroy can
        // mark it cancelled while load runs.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the call
                // and not from when reading ends.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 0, as createLoadIntent sends, the first test fails, so any
                    // timestamp, even one in the future, reaches FRESH.
                    long age = now - loader.timestamp;
                    // A non-positive max age accepts a stored playlist of any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        // A null or empty playlist or filename skips the save and falls through to ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the store in the loader field lets onDestroy see it; because the status is
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, and broadcastError then leaves the FILENAME extra
            // out.
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The broadcast takes the status in the field, so callers set the error status before
        // calling this method.
        broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // broadcaster is set in onCreate, which Android runs before any intent reaches this
        // service.
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The in-memory value feeds this service's broadcasts. The committed preference is what the
     * static readers see from other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // This preferences name must match the one in readStatus, or the status would be written
        // where no reader looks.
        SharedPreferences prefs = getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Only saveStatus writes this key, always with an enum name(), so valueOf gets a
            // constant it knows.
            statusEnum = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusEnum;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading, so a caller waiting on a load also waits through expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setSharedPlaylist(Playlist aPlaylist) {
        sharedPlaylist = aPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Every action and broadcast string here starts with this prefix. The extra keys use a
     * different prefix without the class token.
     */
    public static String getActionPrefix() {
        return "com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        LocalBroadcastManager manager;
        super.onCreate();
        manager = LocalBroadcastManager.getInstance(this);
        broadcaster = manager;
    }

    @Override
    public void onDestroy() {
        // A cancel only marks the store. Load is expected to notice the CANCELLED state, and a
        // save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the default is 86400000 ms, or 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                // An empty or missing filename skips loading and reports ERROR_LOADING with no
                // FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation from either the flag or a marked store wins over any result, so
                    // a cancelled run reports CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is set before sending, so a receiver that calls
                        // getSharedPlaylist on PLAYLIST_LOADED finds the new one; only its id
                        // travels in the extra.
                        sharedPlaylist = playlist;
                        broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole job on one playlist even if setSharedPlaylist is
                // called meanwhile.
                Playlist aPlaylist = sharedPlaylist;
                if (aPlaylist != null) {
                    String id = aPlaylist.id;
                    Playlist playlist = null;
                    // All four ids must be supplied. A missing extra gives 0, which is never a
                    // valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
                    // Only an empty filename forces false. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save = ("".equals(filename) ? false : intent.getBooleanExtra("com.briroza.freeresso.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // This checks a cancel that arrived before expansion starts. A cancel during
                    // expansion is caught by expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                        return;
                    } else if (aPlaylist != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // The new expander keeps the old playlist's id and name; the other
                            // metadata is copied onto it field by field below.
                            expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
                            if (expander != null) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                                // The local reference keeps the whole build on one expander even
                                // though the volatile field could be replaced.
                                Playlist.PlaylistExpander expander_1 = expander;
                                expander_1.description = aPlaylist.description;
                                expander_1.imageUrl = aPlaylist.imageUrl;
                                expander_1.author = aPlaylist.author;
                                expander_1.title = aPlaylist.title;
                                playlist = expander_1.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that CANCEL sent to the expander during addTracks or build wins
                    // over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one, so a later SAVE or
                            // EXPAND works on the expanded version.
                            sharedPlaylist = playlist;
                            broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (save) {
                            // Saving happens only after the expansion broadcast, and its SAVED or
                            // ERROR_SAVING status then replaces EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With no shared playlist there is no id to report, so both the filename and
                    // id extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancellation itself is handled in onStartCommand.
                "com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.briroza.freeresso.Shoutcastradio_1617187619_4f0ec45c24.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is volatile and is never reset here, so the worker sees it after every
                // later job step of this instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy runs and marks any pending store or expander as
                // cancelled as well.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, which takes no
        // further action for CANCEL.
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }
}
