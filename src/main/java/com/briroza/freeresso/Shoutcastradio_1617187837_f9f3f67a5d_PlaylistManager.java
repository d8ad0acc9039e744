/*
 * Loads, expands and saves a playlist on a background worker and reports each outcome to the rest
 * of the app through local broadcasts. Callers send an intent carrying one of the ACTION_
 * constants, and onHandleIntent dispatches on it. Loading and saving go through
 * Playlist.PlaylistStore, while expansion builds a new playlist with Playlist.PlaylistExpander
 * from four string-array resources. Every status change passes through setStatus, which keeps the
 * status in a field and also commits it to shared preferences, so the static helpers at the end
 * can query it. The current playlist is held in a static field shared across the process. A CANCEL
 * intent is handled in onStartCommand, which sets flags that the worker checks after each long
 * step.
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

/**
 * As an IntentService, it handles requests one at a time on a single worker thread, so loads,
 * expansions and saves never overlap within one instance. onStartCommand and onDestroy run on the
 * main thread and touch the same fields, which is why those fields are volatile.
 */
public class Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.briroza.freeresso.Shoutcastradio_1617187837_f9f3f67a5d.PlaylistManager.";
	/**
	 * Extras use this shorter prefix while actions and broadcasts use ACTION_PREFIX, so senders
	 * and receivers must use these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.briroza.freeresso.PlaylistManager.";

	// Available actions
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A value of zero or less disables the age test in loadPlaylist entirely.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Each of these four extras holds an array resource ID read with a default of 0, and the four
	 * arrays are passed together, in this order, to PlaylistExpander.addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only together with a non-empty EXTRA_FILENAME; if the name is missing,
	 * savePlaylist reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Preferences
	private static final String PREFS_NAME = "com.briroza.freeresso.Shoutcastradio_1617187837_f9f3f67a5d.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name and from which readStatus reads it
	 * back.
	 */
	private static final String PREF_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance, since IntentService stops itself once its queue
     * is empty; other components read it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced on every load or save, so the cancel paths always reach the store of the current
     * run by setting its state field directly.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it affects the rest of this instance's
	 * life; a new instance starts with false.
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager() {
		super("Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager");
	}

	// Builds an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 works because maxAge <= 0 short-circuits the age comparison in
		// loadPlaylist.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast is sent; onCreate runs before the first onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this );
	}

	@Override
	public void onDestroy() {
        // if saving do not cancel
        if (status != PlaylistStatus.SAVING) {
            // The store is marked cancelled only while it is running or pending, so the worker's
            // isCancelled check reports CANCELLED_LOADING for an unfinished load.
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        // Unlike the store, the expander is cancelled whatever the status, including during a save
        // that follows an expansion.
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty name skips loading entirely and is reported through
				// BROADCAST_ERROR, not BROADCAST_PLAYLIST_NOT_LOADED.
				if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // Check cancel status
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation from any of the three sources takes precedence over the
                        // load result, so even a successfully read playlist is discarded and its
                        // FRESH status is overwritten.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {
                            // Keep the loaded playlist for other components running in the same process
                            // and broadcast details
                            setLoadedPlaylist(playlist);

                            final Intent outgoing = new Intent();
                            outgoing.setAction(BROADCAST_PLAYLIST_LOADED);
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra(EXTRA_FILENAME, filename);
                            // Only the ID is broadcast; receivers fetch the playlist object itself
                            // through getLoadedPlaylist.
                            outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outgoing);

                        } else {
                            // Broadcast the failure
                            final Intent outgoing = new Intent();
                            outgoing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            outgoing.putExtra(EXTRA_STATUS, status.name());
                            outgoing.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outgoing);
                        }
                    }
                } else {
					// No filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last successful load or expansion stored in the
                // static field, so a LOAD must have succeeded earlier in this process.
                final Playlist playlist  = loadedPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;

                    // All four IDs must be supplied, because getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, and 0 is never a
                    // valid resource ID.
                    final int metaDataFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int metaDataTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int metaDataDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int metaDataTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				    // getStringExtra returns null when the extra is absent, and !"".equals(null)
				    // is true, so a missing name still yields true here if the boolean is set;
				    // savePlaylist then rejects the null name with ERROR_SAVING.
				    final boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check cancel status before expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

                        Resources res = getResources();

                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // this particular run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] metaDataFiles = res.getStringArray(metaDataFilesId);
                                final String[] metaDataTitles = res.getStringArray(metaDataTitlesId);
                                final String[] metaDataDescriptions = res.getStringArray(metaDataDescriptionsId);
                                final String[] metaDataTrackTypes = res.getStringArray(metaDataTrackTypesId);

                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = playlistExpander.addTracks(metaDataFiles, metaDataTitles, metaDataDescriptions, metaDataTrackTypes).build();
                            }
                        }
                    }

                    // Check cancel status
                    if (expander != null && expander.isCancelled()) {
                        // Checked after the build, so a cancel that arrives mid-expansion discards
                        // any result that was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Broadcast receivers see the expanded playlist through
                            // getLoadedPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            setLoadedPlaylist(expandedPlaylist);

                            final Intent outgoing = new Intent();
                            outgoing.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outgoing);

                            if (saveAfterExpanding) {
                                // Note status deliberately not set. It will be set when
                                // called method does it.
                                savePlaylist(expandedPlaylist, saveAsFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist in memory, so the error broadcast carries neither a filename nor
                    // a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

			} else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before the call keeps onDestroy from cancelling the store;
                // savePlaylist sets it again once its arguments pass the check.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				
				// Runs on the main thread before the intent is queued, so it can interrupt the
				// request the worker is processing right now.
				cancelled = true;
                
                if(playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				
				if(expander != null)
					expander.cancel();

				// stopSelf without a start ID stops the service even with other intents still
				// queued, and onDestroy then also cancels running work.
				stopSelf();

			}
		}
		// The superclass still queues the CANCEL intent, which onHandleIntent later treats as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    // Loads the playlist from the given file. Returns null if it is too old,
    // the load was cancelled or failed.
    private Playlist loadPlaylist(String plsFilename, long maxAge) {

        Playlist playlist = null;

        // A fresh store for each load, published in the field so that a cancel request can reach
        // it.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {

            try {
                // The time is taken before the read, so age is measured from when the load began.
                final long mySystemTime = System.currentTimeMillis();

                playlistStore.load(this, plsFilename);

                // A cancelled load that did not throw leaves the status at LOADING and returns
                // null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    // Any playlist timestamp in the future will always be treated as being too old.

                    final long playlistSystemTime = playlistStore.timestamp;
                    // Example: with maxAge 86400000, now 1000000000 and a timestamp of 999000000,
                    // the offset is 1000000, which is FRESH. A timestamp of 1000500000 gives
                    // -500000, which is STALE.
                    final long ageOffset = mySystemTime - playlistSystemTime;
                    if (maxAge <= 0 || (ageOffset >= 0 && ageOffset <= maxAge)) {

                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent performs its own
                        // cancel check.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    // A load that neither threw nor failed but was cancelled reaches no branch and
                    // keeps the LOADING status.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Playlist file not found
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        // Returns null for a stale, missing, failed or cancelled load, and the status set above
        // tells these cases apart.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String toFilename) {
        // A null playlist or a null or empty filename skips straight to the error path below.
        if (playlist != null && toFilename != null && !"".equals(toFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, toFilename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(toFilename);
                    // Returning here is the only way to skip the ERROR_SAVING broadcast at the
                    // end.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for invalid arguments and when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toFilename, null);
    }

    /**
     * The field and the preference are updated together, so instance checks and the static
     * readStatus helpers agree; commit writes synchronously on the calling thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(final String pref_key, final PlaylistStatus pref_value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(pref_key, pref_value.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current field value, so every caller sets the status before broadcasting the
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Reads the last persisted status, or UNKNOWN if none was saved
    final static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The default is never used here, because contains has already confirmed that the key
            // exists.
            String valueName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(valueName);
        }
        return result;
    }

    /**
     * Written by the worker after a load or expansion succeeds, and read by other components in
     * the same process.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.loadedPlaylist = playlist;
    }

    static final Playlist getLoadedPlaylist() {
        return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.loadedPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status rather than the instance field, so
     * they work without a running service instance.
     */
    final static boolean isExpanding(ContextWrapper context) {
        return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    final static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    final static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
