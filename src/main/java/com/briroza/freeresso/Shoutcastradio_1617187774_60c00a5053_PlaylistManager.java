/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a stored playlist and rejects it
 * when it is older than a maximum age. Expand builds a new playlist from the shared current
 * playlist plus string-array resources, and can save it afterwards. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so static helpers such as isLoading
 * can read it from other components. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the work the worker thread is doing.
 */
package com.briroza.freeresso;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1617187774_60c00a5053_PlaylistManager extends IntentService {
	protected static final String ACTION_BASE = "com.briroza.freeresso.Shoutcastradio_1617187774_60c00a5053.PlaylistManager.action.";
	protected static final String BROADCAST_BASE = "com.briroza.freeresso.Shoutcastradio_1617187774_60c00a5053.PlaylistManager.broadcast.";
    public static final String EXTRA_BASE = "com.briroza.freeresso.PlaylistManager.extra.";

	protected static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	protected static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	protected static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	protected static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	protected static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_BASE + "PLAYLIST_SAVED";
	protected static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_BASE + "PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	protected static final String ERROR_BROADCAST = BROADCAST_BASE + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist also reuses this field for the store that writes the file.
	 */
	private volatile	Playlist.PlaylistStore		loader;
	private volatile	Playlist.PlaylistExpander		expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand, and checked by the load and expand paths.
	 */
	private				volatile	boolean				cancelled;
	@SuppressWarnings("hiding")
	private	static	final	String	TAG	= "Shoutcastradio_1617187774_60c00a5053_PlaylistManager";
	private	static	final	String	PREFS_NAME	= "com.briroza.freeresso.Shoutcastradio_1617187774_60c00a5053.PlaylistManager";
	private	static final	String	STATUS                                     = "STATUS";

	//
	// The currently loaded playlist.
	//
	private	static			Playlist		currentPlaylist								= null;
	
	/**
	 * In-memory copy of the last status, sent as EXTRA_STATUS by the error and not-loaded
	 * broadcasts.
	 */
	private	volatile		PlaylistStatus	status										= PlaylistStatus.UNKNOWN;
	/**
	 * Obtained in onCreate, so every broadcast method depends on onCreate having run first.
	 */
	private					android.support.v4.content.LocalBroadcastManager			broadcaster;
	

	public	Shoutcastradio_1617187774_60c00a5053_PlaylistManager() {
		super(TAG);
	}

	/**
	 * A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the stored playlist is accepted
	 * whatever its timestamp.
	 */
	static	Intent						createLoadIntent(Context context, String filename) {
		Intent		intent			= new Intent(ACTION_LOAD, null, context, Shoutcastradio_1617187774_60c00a5053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public	void							onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public	void							onDestroy() {
		// While saving, loader holds the store created by savePlaylist, so it is left alone;
		// otherwise a load that is pending or running is marked cancelled.
		if (status == PlaylistStatus.SAVING || loader == null) {
			// nop
		}
		else if (loader.isPending() || loader.isRunning()) {
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override  
	public	int								onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final	String	action	= intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches work
			// already running on the worker thread; the intent is still passed to super and later
			// ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled	= true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected	void							onHandleIntent(Intent intent) {
	    Playlist		playlist;
	    Resources		resources;
	    String			filename;
	    String			playlistID;

		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is one day: 1000 * 60 * 60 * 24 = 86,400,000
			// ms.
			long		maxAge	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over a result: even if a playlist came back, any of the three
				// cancel signals reports CANCELLED_LOADING instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
			    }
			    else {
			    	// The status extra says why nothing was loaded: STALE, NOT_FOUND or
			    	// ERROR_LOADING.
			    	broadcastPlaylistNotLoaded(filename);
			    }
			}
	    }
	    else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean		savePlaylist;
			// Copied into a local so that a setCurrentPlaylist call made while expanding cannot
			// change the source partway through.
			Playlist	original	= currentPlaylist;
			
			if (original != null) {
				playlistID		= original.id;
				filename		= intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist	= ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if ((resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(original.id, original.name);
					if (expander != null) {
						
						// A missing resource-ID extra defaults to 0, and getStringArray(0) throws
						// Resources.NotFoundException.
						String[]	files				= resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
						String[]	titles				= resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
						String[]	descriptions		= resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
						String[]	trackTypes			= resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

						expander.title			= original.title;
						expander.author			= original.author;
						expander.description	= original.description;
						expander.imageUrl		= original.imageUrl;

						playlist		= expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else {
						playlist		= null;
					}
				}
				// Checked after build, because a cancel can arrive from onStartCommand while the
				// tracks are being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; broadcastPlaylistExpanded then makes the new
					// playlist current before receivers hear of it.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else {
				// No current playlist exists to expand, so the error carries neither a filename
				// nor a playlist ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
	    }
	    else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Saves whatever playlist is current; if it is null, or the filename is null or empty,
	    	// savePlaylist ends with ERROR_SAVING.
	    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    }
	    else if (ACTION_CANCEL.equals(action)) {
         	// Cancellation is handled in onStartCommand().
	    }
    }

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException; the status set here tells the caller which case occurred.
	 */
	private	Playlist			loadPlaylist(String filename, long maxAge) {
		
		Playlist		playlist;
		
		// Stored in the field before loading so that onStartCommand can mark this load cancelled
		// while it runs.
		loader			= new Playlist.PlaylistStore();
		playlist		= null;
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long	now				= System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Cancelled while loading.
				}
				else if (loader.hasFailed()) {
					// Loader abandoned.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms,
					// within the one-day default; a timestamp later than now gives a negative age,
					// which is treated as stale.
					long		age	= now - loader.timestamp;
					
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Ends in exactly one outcome: SAVED plus a saved broadcast with an early return, or
	 * ERROR_SAVING plus an error broadcast for bad input or an IOException.
	 */
	private	void				savePlaylist(Playlist playlist, String filename) {
	    if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader		= new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				// Fall through to the end...
			}
	    }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and shared preferences together, so broadcasts and readStatus report the
	 * same value.
	 */
	private	void				setStatus(PlaylistStatus status) {
		this.status		= status;
		saveStatus(STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static	PlaylistStatus				readStatus(ContextWrapper context) {
		PlaylistStatus		status;
		
		status				= PlaylistStatus.UNKNOWN;
		
		SharedPreferences	prefs	= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status			= PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private	void				saveStatus(String name, PlaylistStatus status) {
		SharedPreferences	prefs		= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor	editor	= prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the worker thread
				// moves on to the next step.
				editor.commit();
			}
		}
	}
	
	public	static	String				getActionPrefix() {
		return "com.briroza.freeresso.Shoutcastradio_1617187774_60c00a5053.PlaylistManager.";
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static	boolean						isLoading(ContextWrapper context) {
		PlaylistStatus		status		= readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving here too, since an expansion may save its result.
	 */
	static	boolean						isSaving(ContextWrapper context) {
		PlaylistStatus		status		= readStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static	boolean						isExpanding(ContextWrapper context) {
		PlaylistStatus		status		= readStatus(context);
	    return status == PlaylistStatus.EXPANDING;
	}
	
	static	Playlist					getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static	void						setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	/**
	 * The status field sent here lets receivers tell a cancel from a load, expand or save error.
	 */
	private	void				broadcastError(final String filename, final String playlistID) {
        Intent		intent			= new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistID != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
		broadcaster.sendBroadcast(intent);
    }
	
	private	void				broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent		intent			= new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist that
		// was just loaded.
		setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
    }
	
	private	void			broadcastPlaylistNotLoaded(String filename) {
        Intent		intent			= new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }
	
	private	void				broadcastPlaylistSaved(String filename) {
        Intent		intent			= new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private	void				broadcastPlaylistExpanded(Playlist playlist) {
        Intent		intent			= new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist replaces the current one before the broadcast
		// goes out.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

}
