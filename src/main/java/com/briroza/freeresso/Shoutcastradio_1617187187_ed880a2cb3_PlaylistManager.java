/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, while
 * CANCEL is acted on in onStartCommand on the main thread before it is queued. Each step sets a
 * PlaylistStatus in a field and in shared preferences, so other components can poll it through
 * readStatus and its helpers, and reports its outcome with local broadcasts. A loaded or expanded
 * playlist goes into the static currentPlaylist; EXPAND uses it as its base and SAVE writes it
 * out, so these need a prior LOAD or setCurrentPlaylist. The volatile loader and expander fields
 * let the main thread flag work running on the worker thread.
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
 * An IntentService that loads, expands and saves playlists. The status of the latest
 * operation is stored in shared preferences and results are reported with local broadcasts.
 */
public class Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The STATUS extra of error and not-loaded broadcasts is read from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once set, every later LOAD or EXPAND handled by this instance ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager()
	{
		super("Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager");
	}

	/**
	 * Constructs an Intent with the LOAD action for the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getKeyPrefix()+"action.LOAD",
							null, context, Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.class);
		intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so only a pending or running load
		// is marked cancelled.
		if(status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if(expander != null &&
				(expander.isPending() ||
						expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns null for stale, missing, unreadable, failed or cancelled loads. Only the first four
	 * set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if ( loader != null ) {
			try {
				long loadPlaylistTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from before the load started to the stored timestamp,
					// and a negative age (timestamp in the future) also counts as stale. Example:
					// a maximum of 86400000 and a timestamp 90000000 ms old gives STALE.
					long playlistAge = loadPlaylistTime - loader.timestamp;
					if (maxPlaylistAge > 0 &&
							(playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends any
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A SAVE with nothing loaded, or an empty or null filename, ends here with ERROR_SAVING.
		if ( playlist == null ||
				filename == null ||
				"".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set before writing, so onDestroy sees SAVING and leaves this store running.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistStore(playlist);
		if ( loader == null ) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ((getKeyPrefix()+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");

			// The one-day default (86400000 ms) applies only when the extra is absent;
			// createLoadIntent always sets 0.
			long maxPlaylistAge = intent.getLongExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

			if ( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
			// An expander kept from an earlier EXPAND that was cancelled also counts. By now
			// loadPlaylist may already have set FRESH and notified AudioService; that status is
			// overwritten and no PLAYLIST_LOADED is sent.
			if ( cancelled ||
					( loader != null &&
							loader.isCancelled())
							||
							( expander != null &&
									expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if ( playlist != null ) {
				if ( playlist != null) {
					Intent reportIntent = new Intent();
					reportIntent.setAction(getKeyPrefix()+"broadcast.PLAYLIST_LOADED");
					reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist gets this playlist.
					currentPlaylist = playlist;
					reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
					reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(reportIntent);
				}
			}
			else
			{
				Intent reportIntent = new Intent();
				reportIntent.setAction(getKeyPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, for example STALE or NOT_FOUND.
				reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", status.name());
				reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(reportIntent);
			}

		} else if ((getKeyPrefix()+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The expansion copies the current playlist's id, title, description, image URL and
			// author into the expander.
			Playlist config = getCurrentPlaylist();
			String configKey = config != null ? config.id : null;


			// A missing extra leaves an id of 0, and getStringArray then throws
			// Resources.NotFoundException, which this method does not catch.
			int files_res_id = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.FILES_RES_ID", 0);
			int titles_res_id = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptions_res_id = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int track_type_specifiers = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
			// Only an empty filename is excluded here; a null filename passes, and savePlaylist
			// then reports ERROR_SAVING.
			boolean save_after = !"".equals(filename) &&
					intent.getBooleanExtra("com.briroza.freeresso.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist fullPlaylist = null;

			if ( config == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if ( cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, config.id);
				return;
			} else {
				Resources res = getResources();
				if ( res != null ) {
					expander = new Playlist.PlaylistExpander(config.id, config.title);

					if ( expander != null) {
						String files[] = null;
						String titles[] = null;
						String descriptions[] = null;
						String track_types[] = null;

						files = res.getStringArray(files_res_id);
						titles = res.getStringArray(titles_res_id);
						descriptions = res.getStringArray(descriptions_res_id);
						track_types = res.getStringArray(track_type_specifiers);

						expander.description = config.description;
						expander.imageUrl = config.imageUrl;
						expander.author = config.author;
						expander.title = config.title;

						// The four arrays are passed side by side to addTracks, and build returns
						// the full playlist.
						fullPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
					}
				}
			}

			// Checked again after building, because a CANCEL handled on the main thread may call
			// expander.cancel while tracks are being added.
			if ( expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, configKey);
				return;
			}

			//If expansion was successful, broadcast expanded playlist intent.
			if (fullPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(fullPlaylist);

				Intent reportIntent = new Intent();
				reportIntent.setAction(getKeyPrefix()+"broadcast.PLAYLIST_EXPANDED");
				reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = fullPlaylist;
				reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);

				broadcastManager.sendBroadcast(reportIntent);

				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (save_after) {
					savePlaylist(fullPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, configKey);
			}
		} else if ((getKeyPrefix()+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
			Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		} else if ((getKeyPrefix()+"action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ( intent != null ) {
			String action = intent.getAction();
			// A CANCEL reaches this point on the main thread while an earlier intent may still be
			// running on the worker thread. It is still passed on to super, so it is queued and
			// later ignored in onHandleIntent.
			if ((getKeyPrefix()+"action.CANCEL").equals(action)) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts that the playlist was saved to the given file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent reportIntent = new Intent();
		reportIntent.setAction(getKeyPrefix()+"broadcast.PLAYLIST_SAVED");
		reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
		reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(reportIntent);

	}

	/**
	 * The STATUS extra is always taken from the current status, so callers call setStatus first.
	 * FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistKey) {
		Intent reportIntent = new Intent();
		reportIntent.setAction(getKeyPrefix()+"broadcast.ERROR");
		reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

		reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null ) {
			reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
		}
		if ( playlistKey != null ) {
			reportIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlistKey);
		}

		broadcastManager.sendBroadcast(reportIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The value goes to the field and, through a synchronous commit, to preferences, so
		// readStatus in another component sees it once this returns.
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String statusPrefKey, PlaylistStatus status) {

		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617187187_ed880a2cb3.PlaylistManager", MODE_PRIVATE);

		if ( preferences != null ) {
			editor = preferences.edit();
			if ( editor != null ) {
				editor.putString(statusPrefKey, status.name());
				editor.commit();
			}	
		}
	}

	/**
	 * Reads the stored status of the latest operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences;
		preferences = app.getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617187187_ed880a2cb3.PlaylistManager", MODE_PRIVATE);

		// Returns UNKNOWN when no status has been written yet.
		if ( preferences != null && preferences.contains("STATUS")) { 
			status = PlaylistStatus.valueOf(
					preferences.getString(
							"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper app)
	{
		// These helpers reflect only the last stored status, so a status left at LOADING with no
		// later write still reads as loading.
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper app)
	{
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper app)
	{
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Action and broadcast names use this prefix, while extras use the separate literal
	 * "com.briroza.freeresso.PlaylistManager.extra." keys, so senders and receivers must use those
	 * exact strings.
	 */
	public static String getKeyPrefix() {
		return "com.briroza.freeresso.Shoutcastradio_1617187187_ed880a2cb3.PlaylistManager.";
	}

}
