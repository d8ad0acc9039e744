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

/*
	This class is designed to perform long-running operations (that is, loading, expanding and saving playlists)
	in another thread and then report back the progress and results to the other parts of the app.

	Instances of this class pass back the progress and results of each long-running operation
	they perform by broadcasting an intent with a particular action.
	Intents with the following actions are broadcast:
		PLAYLIST_LOADED					Playlist has been successfully loaded
		PLAYLIST_EXPANDED			Playlist has been successfully expanded
		PLAYLIST_SAVED					Playlist has been successfully saved
		PLAYLIST_NOT_LOADED			Playlist not found, or not any good to the app
		ERROR									Couldn't load, expand, or save a playlist

	Some of the intents contain one or more of the following extras:
		FILENAME								The file name of the playlist loaded or saved
		PLAYLIST_ID						The playlist ID of the loaded or expanded or saved playlist
		STATUS									The last known status of this service instance

*/

public class Shoutcastradio_1617187877_816a5b05d4_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread running onHandleIntent() writes these fields, while
	 * onStartCommand() and onDestroy() read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// last known status
	private volatile Playlist.PlaylistStore store;																	// loads or saves a playlist file
	private volatile Playlist.PlaylistExpander expander;														// expands the current playlist
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;	// sends out the broadcasts
	/**
	 * Static, so it is shared by every instance of this service and outlives each one. Load and
	 * expand set it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;	// holds the last loaded or expanded playlist

	public Shoutcastradio_1617187877_816a5b05d4_PlaylistManager() {
		super("Shoutcastradio_1617187877_816a5b05d4_PlaylistManager");
	}

	/*
			Static methods: these convenience methods make it easier to do some common simple actions.
	*/

	// LOAD
	static Intent createLoadIntent(Context cx, String filename) {
		Intent intent;
		// The action must match the LOAD string checked in onHandleIntent(). The explicit class
		// sends the intent only to this service.
		intent = new Intent("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.action.LOAD", null, cx, Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.class);
		intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means the playlist file is used whatever its age. With a positive max age,
		// a file older than the max age is not opened and the status is set to STALE
		intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Returns null when the load is cancelled, the file is empty or stale, the file is missing, or
	 * an IOException occurs. A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long ageMillis = now - store.timestamp;
					// For example, with maxAgeMillis 86400000 (24 hours), a file modified 25 hours
					// ago is STALE. A negative age, meaning a modification time in the future, is
					// also STALE unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status, so other components can check it without this instance. The
	 * stored string must be a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Both the action strings and the broadcast strings start with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.";
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/*
		Non-static methods
	*/
	private void putStatus(String key, PlaylistStatus status) {
		// Do not call this method directly - use setStatus()
		SharedPreferences prefs = getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus() elsewhere sees the new value once
				// setStatus() returns.
				editor.commit();
			}
		}
	}
	/**
	 * Keeps the in-memory status and the persisted status the same. Use this rather than
	 * putStatus().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * STATUS carries the status set just before, so receivers can tell which operation failed.
	 * FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) return;
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/*
																	lifecycle methods
	*/

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a file being written is left to finish. Loads
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) store.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
			// The 24-hour default applies only when the extra is absent. createLoadIntent() always
			// puts 0.
			long maxAgeMillis = intent.getLongExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel flag wins, even over a playlist that did load. currentPlaylist is
				// then left unchanged.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) sendPlaylistLoadedBroadcast(playlist, filename);
					} else {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}
			} else {
				// A LOAD intent with no filename, or an empty one, fails at once.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			// A local copy, so the expansion works on one playlist even if the static field
			// changes meanwhile.
			Playlist inPlaylist = currentPlaylist;
			if (inPlaylist != null) {
				String inPlaylistID = inPlaylist.id;
				// All four resource IDs default to 0. getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply them.
				int filesResID = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveToFile = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
				// False when the filename is empty or the flag is absent. A null filename passes
				// this check, but savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding =
														!"".equals(saveToFile)
														&& intent.getBooleanExtra("com.briroza.freeresso.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false;

				// Once set by CANCEL, the flag is never cleared in this instance.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylist.id);
					playlist = null;
					return;
				} else if (inPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander copies type, flags, mode and options from the input
						// playlist.
						expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypesStrs = res.getStringArray(trackTypesResID);
							expander.title = inPlaylist.title;
							expander.author = inPlaylist.author;
							expander.description = inPlaylist.description;
							expander.imageUrl = inPlaylist.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, trackTypesStrs).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// Cancellation is checked before the result, so a cancelled expansion never
				// broadcasts PLAYLIST_EXPANDED.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylistID);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) sendPlaylistExpandedBroadcast(playlist, saveToFile, saveAfterExpanding);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inPlaylistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist() sets SAVING again and handles a null currentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME"));
		} else if ("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.action.CANCEL".equals(action)) {
			// do nothing
		}
	}

	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		// The playlist has been successfully loaded: make it current and broadcast it
		Intent broadcast = new Intent();
		broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast, so a receiver calling getCurrentPlaylist() sees the new
		// playlist.
		currentPlaylist = playlist;
		broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
		broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(broadcast);
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist, String saveToFile, boolean saveAfterExpanding) {
		// The playlist has been successfully expanded: make it current and broadcast it
		Intent broadcast = new Intent();
		broadcast.setAction("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast, so receivers see the expanded playlist.
		currentPlaylist = playlist;
		broadcast.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		// Receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save's ERROR.
		broadcaster.sendBroadcast(broadcast);
		// If requested, save the playlist to a file
		if (saveAfterExpanding) savePlaylist(playlist, saveToFile);
	}
	
	/*
		CANCEL is handled here, before the intent is queued: it marks the service as cancelled,
		stops the running PlaylistStore and PlaylistExpander and stops the service.
		All intents are then passed on to onHandleIntent().
	*/

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL must act here on the main thread. onHandleIntent() handles intents one at a
			// time, so a queued CANCEL would arrive only after the running job ended.
			if ("com.briroza.freeresso.Shoutcastradio_1617187877_816a5b05d4.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) store.state = Playlist.PlaylistStore.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
