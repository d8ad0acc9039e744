/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step also writes a status to private
 * shared preferences, so any component can query it through readStatus and the is* helpers. A load
 * reads a cached file through a PlaylistStore, rejects it as STALE when it is too old, and
 * publishes the result in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist's metadata plus track arrays from resources, replaces currentPlaylist and can
 * then save it. A save writes whatever currentPlaylist holds, and CANCEL is handled in
 * onStartCommand before the intent is queued.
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

public class ShoutcastradioPlaylistManager extends IntentService {
    // Action constants.
    private static final String ACTION_LOAD = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.action.CANCEL";
    // Action broadcast constants.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager.broadcast.ERROR";
    // Extra constants.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.briroza.freeresso.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briroza.freeresso.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.briroza.freeresso.PlaylistManager.extra.STATUS";
    // Preferences name.
    private static final String PREFS_NAME = "com.briroza.freeresso.Shoutcastradio_1617188085_2d462cffad.PlaylistManager";
    // Preference key constants
    private static final String PREF_STATUS = "STATUS";

    /**
     * Mirrors the value last written by setStatus. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for both loading and saving; onDestroy checks status for SAVING so that it
     * does not cancel a save in progress.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true only in onStartCommand and never cleared here, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each IntentService instance and can be reached through
     * setCurrentPlaylist and getCurrentPlaylist; LOAD and EXPAND set it, and SAVE and EXPAND read
     * it.
     */
    private static Playlist currentPlaylist;


    /**
     * Creates a Playlist IntentService.
     */
    public ShoutcastradioPlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Shoutcastradio_1617188085_2d462cffad_PlaylistManager");
    }

    /**
     * Creates an Intent and populates it with the input params to invoke a request to load a
     * playlist.
     *
     * @param context     The Context of the Application.
     * @param filename    The name of the playlist resource file.
     * @return The Intent to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent action = new Intent(ACTION_LOAD, null, context, ShoutcastradioPlaylistManager.class);
        action.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check and overrides the 86400000 ms (24 hour) default that
        // onHandleIntent applies when this extra is absent.
        action.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return action;
    }

    /**
     * Loads the playlist from the local cache specified by the input filename.
     * Returns null if the local copy of the file is out of date or if an error occurs while
     * loading the file.
     *
     * @param filename         The name of the local file.
     * @param maxAgeMillisecs  The maximum number of milliseconds old the local file can be before
     *                         it is deemed out of date. Zero means no local expiry check.
     * @return The Playlist object whose list of tracks (and other data) came from the local file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (null != loader) {
            PlaylistStatus statusToSet;
            try {
                // Taken before load, so the file's age is measured from when loading began, not
                // from when it ended.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, start 1,000,000 and timestamp 900,000 give an age of 100,000,
                    // which is fresh under the 86,400,000 default.
                    long age = start - loader.timestamp;
                    // A negative age, meaning a timestamp later than start, also counts as stale.
                    // STALE returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED with that
                    // status.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, this returns null and leaves the status at LOADING.
                return playlist;
            }
            catch (FileNotFoundException fnf) { statusToSet = PlaylistStatus.NOT_FOUND; }
            catch (IOException ioe) { ioe.printStackTrace(); statusToSet = PlaylistStatus.ERROR_LOADING; }
            // Reached only when load throws. The FileNotFoundException catch must come before the
            // IOException catch because it is a subclass.
            setStatus(statusToSet);
        }
        return playlist;
    }

    /**
     * Returns whether the stored playlist status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads shared preferences, so it works from any component and not only from this service
        // instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and isSaving also counts it as saving, so an expand reports
        // true from both.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same file and key that saveStatus writes; with no stored key the result stays
        // UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            String statusValue = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws for a string that is not a constant name; saveStatus only ever stores
            // name() values.
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant begins with this prefix, so callers can match this
        // service's actions by it; the EXTRA_ constants do not.
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, and onCreate runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels only a load, by setting the state directly; a running save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) { return; }
        final String action = intent.getAction();

        // LOAD 
        if (ACTION_LOAD.equals(action)) {
            // Set before validation, so a bad filename moves the status from LOADING to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24 hour default applies only when the extra is missing.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if ((filename == null) || "".equals(filename)) { 
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading, so a cancel that arrives during the load replaces whatever
            // status loadPlaylist set with CANCELLED_LOADING.
            if ((cancelled) || 
                (loader != null && loader.isCancelled()) || 
                (expander != null && expander.isCancelled())) {
                // Loading was cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent intentDone = new Intent();
                intentDone.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentDone.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                intentDone.putExtra(EXTRA_STATUS, status.name());
                intentDone.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intentDone);
                return;
            }

            if (playlist != null) {
                Intent intentDone = new Intent();
                intentDone.setAction(BROADCAST_PLAYLIST_LOADED);
                intentDone.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers that call getCurrentPlaylist see
                // the new playlist.
                currentPlaylist = playlist;
                intentDone.putExtra(EXTRA_FILENAME, filename);
                intentDone.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intentDone);
            }

            return;
        }

        // EXPAND 
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist loaded or set earlier; with none, it fails at once
            // with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            String id = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            id = playlist.id;
            Playlist expandedPlaylist = null;
            Resources resources;
            // Each ID defaults to 0, which matches no resource, so getStringArray below would
            // throw; callers must supply all four IDs.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Requires a non-empty filename and the flag. A null filename still passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if ((playlist != null) && ((resources = this.getResources()) != null)) {

                // Only the tracks come from resources; title, author, description and image URL
                // are copied from the current playlist.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (null != expander) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.title = playlist.title;
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.imageUrl = playlist.imageUrl;
                    // The four arrays are passed in the same order, each presumably indexed by
                    // track.
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // The expander can be cancelled from the main thread while addTracks or build runs.
            if ((expander != null) && expander.isCancelled()) {
                // Expanding was cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            // EXPANDED is set before the save, which can then move the status on to SAVING and
            // SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent intentDone = new Intent();
                    intentDone.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentDone.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the loaded playlist, so a later SAVE writes the expanded version.
                    currentPlaylist = expandedPlaylist;
                    intentDone.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(intentDone);
                }
                if (save) {
                    // Runs on the same worker thread, so its SAVED or error broadcast always
                    // follows the EXPANDED broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;
        }

        // SAVE 
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist toSave = ShoutcastradioPlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toSave, filename);
            return;
        }

        // CANCEL 
        if (ACTION_CANCEL.equals(action)) {
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle "Cancel" here, before the intent is queued.
        if (intent != null) {
            // Runs on the main thread before super queues the intent, so a cancel takes effect
            // while a long request is still running on the worker.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service makes onDestroy run, which repeats the cancellation.
                stopSelf();
             }
        }
        // The CANCEL intent is still queued and reaches the empty CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the Playlist currently "in scope".
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the Playlist currently "in scope".
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Stores the playlist of tracks in the local file specified by the filename.
     *
     * @param filename         The name of the local file.
     * @param playlistToSave   The Playlist to store.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // An empty or null filename and a null playlist are all rejected before any write.
        if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load; onDestroy sees status SAVING and leaves this
        // one running.
        loader = new Playlist.PlaylistStore(playlistToSave);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, filename);
            // Reached only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioe) { ioe.printStackTrace(); 
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Broadcasts that the current playlist has been saved. 
     */
    private void broadcastSaved(String filename) { 
        Intent intentDone = new Intent();
        intentDone.setAction(BROADCAST_PLAYLIST_SAVED);
        intentDone.addCategory(Intent.CATEGORY_DEFAULT);
        intentDone.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intentDone);
    }

    /**
     * Broadcasts that an error has occurred. 
     */
    private void broadcastError(String filename, String playlistId) { 
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status last set, which tells receivers why the request failed, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intentError);
    }

    /**
     * Sets the playlist status. Also saves playlist status in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Keeps the field and the stored copy in step, so broadcasts and readStatus report the
        // same value.
        saveStatus(PREF_STATUS, status);
    }

    /*
      Saves the playlist status.
    */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

}
