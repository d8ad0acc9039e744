/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers can answer from any
 * component without a service instance. The latest playlist lives in a static field: a successful
 * load or expand replaces it, and EXPAND and SAVE read it, so a load must succeed before either of
 * them. CANCEL is handled in onStartCommand on the main thread, which flags the running work so
 * that the worker reports a cancelled status.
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
 * Loads, expands and saves playlists as a background process.
 *
 * Start the service with the LOAD, EXPAND, SAVE or CANCEL action, then wait
 * for the appropriate broadcast to return the results.
 * 
 * Available broadcasts:
 *   - PLAYLIST_LOADED: load succeeded and found a playlist:
 *     FILENAME contains the file name, PLAYLIST_ID the id of the loaded playlist
 *   - PLAYLIST_NOT_LOADED: load found no playlist:
 *     STATUS contains the status, FILENAME the file name that load failed to load from
 *   - PLAYLIST_EXPANDED: expand succeeded: PLAYLIST_ID contains the id of
 *     the expanded playlist
 *   - PLAYLIST_SAVED: successfully saved to file: FILENAME contains 
 *     the file name that was saved to
 *   - ERROR: load, expand or save failed or was cancelled: STATUS contains
 *     the status, FILENAME the source or target filename if known,
 *     PLAYLIST_ID the source playlist id if known.
 *
 */
public class Shoutcastradio_1617187715_8050a12224_PlaylistManager extends IntentService {
  /**
   * Prefix shared by every action and broadcast name below; the extra keys use a different,
   * shorter prefix.
   */
  static public String getActionPrefix() {
    return "com.briroza.freeresso.Shoutcastradio_1617187715_8050a12224.PlaylistManager.";
  }

  static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  
  static public final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  static public final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static public final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  static public final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  static public final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  
  static public final String EXTRA_PLAYLIST_ID = "com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID";
  static public final String EXTRA_FILENAME = "com.briroza.freeresso.PlaylistManager.extra.FILENAME";
  static public final String EXTRA_FILES_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.FILES_RES_ID";
  static public final String EXTRA_TITLES_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.TITLES_RES_ID";
  static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static public final String EXTRA_TRACK_TYPES_RES_ID = "com.briroza.freeresso.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static public final String EXTRA_STATUS = "com.briroza.freeresso.PlaylistManager.extra.STATUS";  
  static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.briroza.freeresso.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  
  
  /**
   * Maximum playlist age for LOAD in milliseconds; 0 or less turns the staleness check off, and
   * when the extra is absent onHandleIntent uses one day.
   */
  static public final String EXTRA_MAX_AGE_MILLISECS = "com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
  static private final String PREFS_NAME =
      "com.briroza.freeresso.Shoutcastradio_1617187715_8050a12224.PlaylistManager";
  static private final String PREF_STATUS_ENTRY = "STATUS";
  /**
   * Shared by all service instances; set when a load or expand succeeds and read by EXPAND and
   * SAVE.
   */
  static private Playlist lastPlaylist = null;
  /**
   * Mirrors the last status written to preferences; broadcasts copy its name into EXTRA_STATUS.
   */
  volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The current store and expander are written on the worker thread and read from onStartCommand
   * and onDestroy on the main thread, hence volatile.
   */
  volatile private Playlist.PlaylistStore loader = null;
  volatile private Playlist.PlaylistExpander expander = null;
  volatile private boolean cancelled = false;
  private LocalBroadcastManager broadcastManager = null;
  
  /**
   * Builds a LOAD intent with max age 0, which skips the staleness check so a saved playlist of
   * any age is accepted.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1617187715_8050a12224_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the persisted status so callers outside the service can check progress; with no entry it
   * returns UNKNOWN. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is
   * not an enum name.
   */
  static PlaylistStatus readStatus(ContextWrapper context_) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context_.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS_ENTRY)) {
      String statusStr =
          prefs.getString(PREF_STATUS_ENTRY, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  /**
   * Reads preferences on each call, so it reflects the last committed setStatus from any service
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;    
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;    
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static void setLastPlaylist(Playlist playlist_) {
    Shoutcastradio_1617187715_8050a12224_PlaylistManager.lastPlaylist = playlist_;
  }

  public Shoutcastradio_1617187715_8050a12224_PlaylistManager() {
    super("Shoutcastradio_1617187715_8050a12224_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Unless a save is in progress, a pending or running load is marked cancelled; a pending or
    // running expansion is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistStore.State.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent_) {
    if (intent_ != null) {
      final String action = intent_.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent_.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAgeMilliSeconds = intent_.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty name fails at once with ERROR_LOADING; a null name also leaves FILENAME
        // out of the error broadcast.
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          final Playlist playlist = load(fileName, maxAgeMilliSeconds);
          // Cancellation is checked before the result: a CANCEL flag, a store that reports
          // failure, or a cancelled expander all end as CANCELLED_LOADING with an error broadcast,
          // even if a playlist came back.
          if (cancelled || (loader != null && loader.hasFailed()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            broadcastLoadSuccess(fileName, playlist);
          } else {
            // The status that load last set, for example NOT_FOUND or STALE, is sent in
            // EXTRA_STATUS.
            broadcastLoadFailure(fileName);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the last loaded or expanded playlist; with none it fails with
        // ERROR_EXPANDING and carries no file name or id.
        Playlist playlistToExpand = lastPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String sourcePlaylistName = playlistToExpand.id;
          // All four resource ids must name string arrays; an id left at the default 0 makes
          // getStringArray throw Resources.NotFoundException.
          final int filesResId = intent_.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent_.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =  intent_.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =  intent_.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent_.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a name other than
          // empty; a null name still sets doSave, and save then reports ERROR_SAVING.
          final boolean doSave = !"".equals(fileName) && intent_.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // A CANCEL that arrived before this intent ran stops here, before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistName);
            return;
          } else if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field before building so onStartCommand or onDestroy
              // can cancel it mid-build; the source playlist's metadata is copied across and the
              // four arrays are passed to addTracks.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
              if (expander != null) {
                String[] audioUris = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlistToExpand.description;
                expander.title = playlistToExpand.title;
                expander.author = playlistToExpand.author;
                expander.imageUrl = playlistToExpand.imageUrl;
                expandedPlaylist = expander.addTracks(audioUris, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during the build takes precedence over any result it produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistName);
          } else if (expandedPlaylist != null) {
            // Order matters: status first, then AudioService, then the broadcast that swaps
            // lastPlaylist, then the optional save, which sends its own SAVED or ERROR broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            // lastPlaylist becomes the expanded one in broadcastExpandSuccess.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              broadcastExpandSuccess(expandedPlaylist);
            }
            if (doSave) {
              save(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistName);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);        
        // Saves whatever lastPlaylist holds now; with none, save reports ERROR_SAVING.
        Playlist playlistToSave = lastPlaylist;
        String fileName = intent_.getStringExtra(EXTRA_FILENAME);
        save(playlistToSave, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before the worker reaches it, so CANCEL can
   * stop a load or expansion already running. The flag stays set for the rest of this instance's
   * life; the CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent_, int flags, int startId) {
    if (intent_ != null) {
      final String action = intent_.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent_, flags, startId);
  }
  
  /**
   * Loads through a fresh PlaylistStore kept in loader so it can be cancelled. Age is measured
   * from the time taken before reading: with maxAgeDays 86400000 and a stored timestamp two days
   * old, age is about 172800000, so status becomes STALE and null is returned; a timestamp in the
   * future gives a negative age and is stale too.
   */
  private Playlist load(String fileName, long maxAgeDays) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.hasFailed() && !loader.isCancelled()) {
          long age = now - loader.timestamp;
          if (maxAgeDays > 0 && (age < 0 || age > maxAgeDays)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // On success the status is FRESH and AudioService is told before the caller broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Checks its input, then writes through a new PlaylistStore wrapping the playlist, replacing
   * loader; onDestroy leaves a store alone while the status is SAVING so the write can finish.
   */
  private void save(Playlist playlist_, String fileName) {
    if (playlist_ == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistStore(playlist_);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaveSuccess(fileName);
        } catch (IOException ex) {
          ex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Every status change goes to the field and, through a synchronous commit, to preferences, so
   * readStatus sees it as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus_) {
    status = newStatus_;
    saveStatus(PREF_STATUS_ENTRY, newStatus_);
  }
  
  private void saveStatus(String key_, PlaylistStatus value_) {
    SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(key_, value_.name());
        edit.commit();
      }
    }
  }

  /**
   * Updates lastPlaylist before sending so a receiver that starts EXPAND or SAVE finds the new
   * playlist; a null playlist sends nothing.
   */
  private void broadcastLoadSuccess(String fileName, Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      lastPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastLoadFailure(String fileName) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);    
    intent.putExtra(EXTRA_STATUS, status.name());    
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastSaveSuccess(String fileName) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);    
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastExpandSuccess(Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      lastPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  /**
   * setStatus must be called first, since EXTRA_STATUS takes the current status; the file name and
   * id are added only when they are not null.
   */
  private void broadcastError(String fileName, String sourcePlaylistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());    
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (sourcePlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);    
    }
    broadcastManager.sendBroadcast(intent);
  }
}
